package org.welvavio.common.imaging;

import java.io.Serializable;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.base.Nullable;
import org.welvavio.base.util.Quadruplet;
import org.welvavio.base.util.URLRequestProvider;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.mapobject.BackendMediaService;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.compatibility.CacheProvider;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.LogFactory;
import org.welvavio.compatibility.PixelMatrix;
import org.welvavio.compatibility.ResourceProvider;

/**
 * Marker icons. An icon is named by its configuration "symbol,color,rotation,size" (trailing
 * parts left out when unset), e.g. "point,FF0000" or "media:abc123,,90,1.5".
 * <p>
 * A symbol names the SVG resource icons/SYMBOL.svg (unknown symbols draw as "point"); its root's
 * color attribute, which the shapes paint with as currentColor, is replaced by the icon's colour.
 * "media:ID" is the round thumbnail of a backend media item. Size 1 is 24 pixels at scale 1;
 * rotation turns the icon clockwise, in degrees.
 */
@Singleton
public class IconProvider {
	private static final ILogger logger = LogFactory.getLogger(IconProvider.class);
	private static final String DEFAULT_SYMBOL = "point";
	private static final int BASE_SIZE = 24;
	private static final int MAX_SIZE = 256;
	private static final String MEDIA_PREFIX = "media:";

	private final ImageProvider imageProvider;
	private final SVGProvider svgProvider;
	private final ResourceProvider resourceProvider;
	private final CacheProvider cacheProvider;
	private final BackendMediaService backendMediaService;

	@Inject
	public IconProvider(ImageProvider imageProvider, SVGProvider svgProvider, ResourceProvider resourceProvider, ICommonDAO dao,
			URLRequestProvider urlRequestProvider, CacheProvider cacheProvider, BackendMediaService backendMediaService) {
		this.imageProvider = imageProvider;
		this.svgProvider = svgProvider;
		this.resourceProvider = resourceProvider;
		// the icons drawn here need neither the DAO nor the URL fetcher
		this.cacheProvider = cacheProvider;
		this.backendMediaService = backendMediaService;
	}

	public IconProvider(ComponentMap map) {
		this(map.get(ImageProvider.class), new SVGProvider(map.get(ImageProvider.class)), map.get(ResourceProvider.class), map.get(ICommonDAO.class),
				map.get(URLRequestProvider.class), map.get(CacheProvider.class), map.get(BackendMediaService.class));
	}

	/**
	 * The icon as PNG bytes, or null when it can't be drawn.
	 *
	 * @param scale 2 for high-density screens
	 */
	public byte[] getIcon(String cfg, int scale) {
		String key = "icon-" + cfg + "@" + scale;
		Nullable<Serializable> cached = cacheProvider == null ? null : cacheProvider.get(key);
		if (cached != null) return (byte[]) cached.get();

		Quadruplet<String, String, Integer, Float> parts = deconstruct(cfg);
		String symbol = parts.getFirst() == null ? DEFAULT_SYMBOL : parts.getFirst();
		byte[] icon = symbol.startsWith(MEDIA_PREFIX) ? getMediaIcon(symbol.substring(MEDIA_PREFIX.length()))
				: getSymbolIcon(symbol, parts.getSecond(), parts.getThird(), parts.getFourth(), scale);
		if (cacheProvider != null) cacheProvider.set("icon", key, icon, 3600);
		return icon;
	}

	private byte[] getMediaIcon(String backendMediaId) {
		if (backendMediaService == null) return null;
		try {
			return backendMediaService.getOrComputeResizedMedia(backendMediaId, BackendMediaService.THUMBNAIL_CIRCLE);
		} catch (Exception e) {
			logger.w("No icon for media " + backendMediaId, e);
			return null;
		}
	}

	private byte[] getSymbolIcon(String symbol, String color, Integer rotation, Float size, int scale) {
		String svg = symbol.matches("[A-Za-z0-9_-]+") ? resourceProvider.getString("icons/" + symbol + ".svg") : null;
		if (svg == null) svg = resourceProvider.getString("icons/" + DEFAULT_SYMBOL + ".svg");
		if (color != null && color.replace("#", "").matches("[0-9A-Fa-f]{3}|[0-9A-Fa-f]{6}")) svg = svg.replaceFirst("\\scolor=\"[^\"]*\"", " color=\"#" + color.replace("#", "") + "\"");
		int pixels = Math.max(1, Math.min(MAX_SIZE, Math.round(BASE_SIZE * (size == null ? 1 : size) * scale)));
		PixelMatrix matrix = svgProvider.render(svg, pixels, pixels).getMatrix();
		if (rotation != null && rotation % 360 != 0) matrix = rotate(matrix, rotation);
		return imageProvider.getTile(matrix).write(false);
	}

	/** The image turned clockwise about its centre, on the same canvas. */
	private static PixelMatrix rotate(PixelMatrix matrix, int degrees) {
		int width = matrix.getWidth(), height = matrix.getHeight();
		PixelMatrix rotated = new PixelMatrix(width, height);
		double cos = Math.cos(Math.toRadians(degrees)), sin = Math.sin(Math.toRadians(degrees));
		double cx = (width - 1) / 2.0, cy = (height - 1) / 2.0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// where this pixel comes from, turning back
				double sx = cx + (x - cx) * cos + (y - cy) * sin;
				double sy = cy - (x - cx) * sin + (y - cy) * cos;
				if (sx < 0 || sy < 0 || sx > width - 1 || sy > height - 1) continue;
				rotated.setPixel(x, y, matrix.getPixel(sx, sy));
			}
		}
		return rotated;
	}

	public static String reconstruct(String symbol, String color, Integer rotation, Float size) {
		String[] parts = { symbol, color, rotation == null ? null : rotation.toString(), size == null ? null : size.toString() };
		int last = parts.length - 1;
		while (last >= 0 && parts[last] == null) last--;
		if (last < 0) return null;
		StringBuilder cfg = new StringBuilder();
		for (int i = 0; i <= last; i++) {
			if (i > 0) cfg.append(',');
			if (parts[i] != null) cfg.append(parts[i]);
		}
		return cfg.toString();
	}

	/**
	 * The parts of an icon configuration, also when given as an icon URL carrying it as its "cfg"
	 * parameter; unset parts are null.
	 */
	public static Quadruplet<String, String, Integer, Float> deconstruct(String url) {
		if (url == null || url.isEmpty()) return new Quadruplet<>(null, null, null, null);
		int cfg = url.indexOf("cfg=");
		if (cfg >= 0) {
			int end = url.indexOf('&', cfg);
			url = RequestUtil.decodeURIComponent(end < 0 ? url.substring(cfg + 4) : url.substring(cfg + 4, end));
		}
		String[] parts = url.split(",", -1);
		return new Quadruplet<>(part(parts, 0), part(parts, 1),
				part(parts, 2) == null ? null : Integer.valueOf(parts[2]),
				part(parts, 3) == null ? null : Float.valueOf(parts[3]));
	}

	private static String part(String[] parts, int index) {
		return index < parts.length && !parts[index].isEmpty() ? parts[index] : null;
	}
}
