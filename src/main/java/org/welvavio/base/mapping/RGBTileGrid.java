package org.welvavio.base.mapping;

import java.io.IOException;

import org.welvavio.base.geometry.WMPoint;
import org.welvavio.base.geometry.WebMercator;

/**
 * The colour of a map layer anywhere, read from its tiles (RGBTile).
 */
public class RGBTileGrid {
	private final MapSource source;
	private final String pattern;

	public RGBTileGrid(MapSource source, String pattern) {
		this.source = source;
		this.pattern = pattern;
	}

	public String getAlias() {
		return source.getAlias();
	}

	/**
	 * @return {alpha, red, green, blue} of the pixel holding the point at the zoom; all 0 where
	 *         the layer has no tile
	 */
	public int[] resample(int zoom, WMPoint point) {
		double[] pixels = WebMercator.MetersToPixels(point, zoom);
		int px = (int) Math.floor(pixels[0]);
		int py = (int) Math.floor(pixels[1]);
		try {
			RGBTile tile = RGBTile.getTMS(source, pattern, zoom, px >> 8, py >> 8);
			return tile == null ? new int[4] : tile.read(px & 0xff, 255 - (py & 0xff));
		} catch (IOException e) {
			return new int[4];
		}
	}
}
