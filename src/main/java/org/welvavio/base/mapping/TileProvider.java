package org.welvavio.base.mapping;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.imaging.TileImage;
import org.welvavio.compatibility.PixelMatrix;

/**
 * Where map tiles come from. The program makes one; the data tiles (DEMTile, RGBTile) reach it
 * through getInstance(). Rows are Google rows.
 */
public abstract class TileProvider {
	private static TileProvider instance;

	private final Map<String, ITileSource> tileSources = new ConcurrentHashMap<>();

	protected TileProvider() {
		instance = this;
	}

	/** The most recently made tile provider. */
	public static TileProvider getInstance() {
		return instance;
	}

	/**
	 * The URL of a tile on the layer's own server.
	 *
	 * @param scale 2 or more asks for a high-resolution tile where the layer has one
	 */
	public static String getExternalURL(MapSource source, String cfg, int z, int x, int y, int scale, boolean retina) throws IOException {
		return LayerManager.getExternalURL(source, cfg, z, x, y, retina || scale > 1);
	}

	/** Serves the tiles of a named kind of layer from another part of the program. */
	public void addTileSource(String name, ITileSource source) {
		tileSources.put(name, source);
	}

	protected ITileSource getTileSource(String name) {
		return tileSources.get(name);
	}

	/**
	 * A tile of a layer.
	 *
	 * @param cfg the layer's variant, or null
	 * @param dark whether the night form is wanted
	 * @param multiplier the strength of the layer's shading
	 * @param maxZoom the deepest zoom to fetch before enlarging, or null for the layer's own
	 * @return the tile, or null where there is none
	 */
	public abstract TileImage getTile(MapSource source, String cfg, boolean dark, int z, int x, int y, float multiplier, boolean hidpi, Integer maxZoom) throws IOException;

	/**
	 * A tile only from what is stored on this device, url naming the tile it would be fetched as.
	 */
	public abstract TileImage getLocallyStoredTile(MapSource source, String cfg, int z, int x, int y, int scale, boolean hidpi, String url) throws IOException;

	/**
	 * @param permanent whether the URL stays valid, so the answer may be kept
	 */
	public abstract byte[] getRemoteImageBytes(String url, int retries, boolean permanent, boolean quiet) throws IOException;

	public TileImage getTile(MapSource source, String cfg, boolean dark, int z, int x, int y, float multiplier, boolean hidpi) throws IOException {
		return getTile(source, cfg, dark, z, x, y, multiplier, hidpi, null);
	}

	public TileImage getTile(MapSource source, String cfg, boolean dark, int z, int x, int y, boolean hidpi) throws IOException {
		return getTile(source, cfg, dark, z, x, y, 1f, hidpi, null);
	}

	public TileImage getTile(MapSource source, String cfg, int z, int x, int y, float multiplier, boolean hidpi) throws IOException {
		return getTile(source, cfg, false, z, x, y, multiplier, hidpi, null);
	}

	public TileImage getTile(MapSource source, String cfg, int z, int x, int y, boolean hidpi) throws IOException {
		return getTile(source, cfg, false, z, x, y, 1f, hidpi, null);
	}

	public TileImage getTile(String alias, String cfg, int z, int x, int y, boolean hidpi) throws IOException {
		MapSource source = RuntimeProperties.getMapSourceByAlias(alias);
		return source == null ? null : getTile(source, cfg, z, x, y, hidpi);
	}

	/**
	 * The night form of a tile: colours inverted, transparency kept.
	 */
	public TileImage nightify(TileImage tile) {
		if (tile == null) return null;
		PixelMatrix source = tile.getMatrix();
		PixelMatrix night = new PixelMatrix(source.getWidth(), source.getHeight());
		int[] argb = new int[4];
		for (int y = 0; y < source.getHeight(); y++) {
			for (int x = 0; x < source.getWidth(); x++) {
				source.getPixel(x, y, argb);
				night.setPixel(x, y, argb[0], 255 - argb[1], 255 - argb[2], 255 - argb[3]);
			}
		}
		return new TileImage(null, night);
	}

	/**
	 * The part of a tile under one of its descendants zoomDelta levels deeper, enlarged to the
	 * tile's size.
	 *
	 * @param offsetX the descendant's column within the tile, 0 .. 2^zoomDelta - 1
	 * @param offsetY the descendant's row within the tile
	 */
	public TileImage zoom(TileImage tile, int zoomDelta, int offsetX, int offsetY) {
		if (tile == null || zoomDelta == 0) return tile;
		PixelMatrix source = tile.getMatrix();
		int size = source.getWidth();
		int parts = 1 << zoomDelta;
		PixelMatrix zoomed = new PixelMatrix(size, size);
		int[] argb = new int[4];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				source.getPixel(offsetX * size / parts + x / parts, offsetY * size / parts + y / parts, argb);
				zoomed.setPixel(x, y, argb);
			}
		}
		return new TileImage(null, zoomed);
	}
}
