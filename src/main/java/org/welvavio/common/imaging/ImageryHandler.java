package org.welvavio.common.imaging;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.mapping.LayerProvider;
import org.welvavio.base.mapping.MapSource;
import org.welvavio.base.mapping.MaxZoomTreeProvider;
import org.welvavio.base.mapping.TileProvider;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.AdminService;
import org.welvavio.common.dispatch.CTRequest;
import org.welvavio.common.dispatch.CTResponse;
import org.welvavio.common.dispatch.ServletCTRequest;
import org.welvavio.common.request.BaseRequestHandler;
import org.welvavio.compatibility.CacheProvider;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.DrawableImage;
import org.welvavio.compatibility.ImageProvider;

/**
 * Map tiles, marker icons and SVG images, for the app's own routes (CTRequest) and the older
 * servlets. A tile's type is "composite" (the layers parameter lists the layers, as
 * LayerManager.getLayersFromStr reads them), "imagery" (custom imagery named by layers),
 * "geoimage" (the tile provider's geoimage source, the image named by layers) or a map source's
 * alias (layers, when given, is the source's variant).
 */
@Singleton
public class ImageryHandler extends BaseRequestHandler {
	protected TileProvider tileProvider;
	protected IconProvider iconProvider;
	protected LayerProvider layerProvider;
	protected ImageProvider imageProvider;
	protected SVGProvider svgProvider;
	protected AdminService adminService;
	protected MaxZoomTreeProvider maxZoomTreeProvider;
	protected CacheProvider cacheProvider;

	@Inject
	public ImageryHandler(TileProvider tileProvider, IconProvider iconProvider, LayerProvider layerProvider, ImageProvider imageProvider,
			SVGProvider svgProvider, AdminService adminService, MaxZoomTreeProvider maxZoomTreeProvider, CacheProvider cacheProvider) {
		this.tileProvider = tileProvider;
		this.iconProvider = iconProvider;
		this.layerProvider = layerProvider;
		this.imageProvider = imageProvider;
		this.svgProvider = svgProvider;
		this.adminService = adminService;
		this.maxZoomTreeProvider = maxZoomTreeProvider;
		this.cacheProvider = cacheProvider;
	}

	public ImageryHandler(ComponentMap map) {
		this(map.get(TileProvider.class), map.get(IconProvider.class), map.get(LayerProvider.class), map.get(ImageProvider.class),
				new SVGProvider(map.get(ImageProvider.class)), map.get(AdminService.class), map.get(MaxZoomTreeProvider.class),
				map.get(CacheProvider.class));
	}

	/** The graph's tile provider, for the app's component map (MobileApp). */
	public TileProvider getTileProvider() {
		return tileProvider;
	}

	public LayerProvider getLayerProvider() {
		return layerProvider;
	}

	public MaxZoomTreeProvider getMaxZoomTreeProvider() {
		return maxZoomTreeProvider;
	}

	public AdminService getAdminService() {
		return adminService;
	}

	/**
	 * A tile of a layer, or null where there is none.
	 *
	 * @param request the request asking for it; custom imagery is fetched by its URL
	 */
	public TileImage getTile(CTRequest request, String type, String layers, boolean dark, int z, int x, int y, float multiplier, boolean hidpi) throws IOException {
		if ("composite".equals(type)) {
			return layers == null ? null : layerProvider.getCombinedTile(layers, dark, z, x, y, multiplier, hidpi);
		}
		if ("imagery".equals(type)) {
			String blur = request.getParameter("blur");
			return layers == null ? null : getCustomImageryTile(request, layers, x, y, z, blur == null ? 0 : Float.parseFloat(blur), "true".equals(request.getParameter("hillshade")));
		}
		if ("geoimage".equals(type)) {
			MapSource geoImage = new MapSource();
			geoImage.setAlias(type);
			return layers == null ? null : tileProvider.getTile(geoImage, layers, dark, z, x, y, multiplier, hidpi);
		}
		MapSource source = RuntimeProperties.getMapSourceByAlias(type);
		return source == null ? null : getMapSourceTile(source, layers, dark, z, x, y, multiplier, hidpi);
	}

	/** A tile of one map source, as the tile provider has it. */
	protected TileImage getMapSourceTile(MapSource source, String cfg, boolean dark, int z, int x, int y, float multiplier, boolean hidpi) throws IOException {
		return tileProvider.getTile(source, cfg, dark, z, x, y, multiplier, hidpi);
	}

	/**
	 * A tile of imagery an account added; none here, where no such imagery is rendered.
	 *
	 * @param blur how much to soften the imagery
	 * @param hillshade whether to shade it with the terrain
	 */
	protected TileImage getCustomImageryTile(CTRequest request, String imageryId, int x, int y, int z, float blur, boolean hillshade) throws IOException {
		return null;
	}

	/**
	 * Answers /tile/{type}/{z}/{x}/{y}.png, where y may end in "@2x" for a high-density tile;
	 * "layers" (or "layer") and "ctdarkmode" are parameters.
	 */
	public CTResponse handleTileRequest(CTRequest request, Map<String, String> uriVariables) throws IOException {
		String yinfo = uriVariables.get("y").replace(".png", "");
		boolean hidpi = yinfo.endsWith("@2x");
		int y = Integer.parseInt(hidpi ? yinfo.substring(0, yinfo.length() - 3) : yinfo);
		String layers = request.getParameter("layers") != null ? request.getParameter("layers") : request.getParameter("layer");
		boolean dark = "true".equals(request.getParameter("ctdarkmode"));
		TileImage tile = getTile(request, uriVariables.get("type"), layers, dark, Integer.parseInt(uriVariables.get("z")), Integer.parseInt(uriVariables.get("x")), y, 1F, hidpi);
		return tile == null ? new CTResponse(404, "No tile") : image(tile.write());
	}

	/** Answers /icon.png?cfg=..., at scale 2 for /icon@2x.png. */
	public CTResponse handleIconRequest(CTRequest request, int scale) {
		byte[] icon = iconProvider.getIcon(request.getParameter("cfg"), scale);
		return icon == null ? new CTResponse(404, "No icon") : image(icon);
	}

	/** Answers /resource/imagery/svg.png?path=...&color=...&weight=... */
	public CTResponse handleSVGPathRequest(CTRequest request) {
		DrawableImage image = svgProvider.getPathImage(request.getParameter("path"), request.getParameter("color"), Integer.parseInt(request.getParameter("weight")));
		return image == null ? new CTResponse(404, "Empty path") : image(write(image));
	}

	/** Answers /resource/imagery/svgpath.png?pattern=... */
	public CTResponse handleSVGPatternRequest(CTRequest request) {
		return image(write(svgProvider.getPatternImage(request.getParameter("pattern"))));
	}

	public void handleTileRequest(HttpServletRequest req, HttpServletResponse resp, String type, String layers, boolean dark, int z, int x, int y, float multiplier, boolean hidpi) throws IOException {
		sendImage(resp, getTile(new ServletCTRequest(req), type, layers, dark, z, x, y, multiplier, hidpi));
	}

	public void handleIconRequest(HttpServletResponse resp, String cfg, int scale) {
		sendByteArray(resp, iconProvider.getIcon(cfg, scale), lifetime(), "image/png");
	}

	public void handleSVGPatternRequest(HttpServletResponse resp, String pattern) {
		sendImage(resp, svgProvider.getPatternImage(pattern));
	}

	public void handleSVGPathRequest(HttpServletResponse resp, String path, String color, int weight) {
		sendImage(resp, svgProvider.getPathImage(path, color, weight));
	}

	private static byte[] write(DrawableImage image) {
		byte[] png = image.write("png");
		image.dispose();
		return png;
	}

	/** An image response; a tile keeps the bytes it came as, which may be JPEG. */
	private static CTResponse image(byte[] bytes) {
		boolean jpeg = bytes.length > 1 && (bytes[0] & 0xff) == 0xFF && (bytes[1] & 0xff) == 0xD8;
		CTResponse response = CTResponse.fromResource(bytes, jpeg ? "image/jpeg" : "image/png");
		response.setHeader("Cache-Control", "max-age=" + lifetime() + ", public");
		return response;
	}

	/** How long browsers may keep an image, in seconds, as sendImage has it. */
	private static long lifetime() {
		return RuntimeProperties.isUpstream() ? 432000 : 30;
	}

}
