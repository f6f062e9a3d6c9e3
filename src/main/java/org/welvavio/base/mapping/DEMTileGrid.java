package org.welvavio.base.mapping;

import java.io.IOException;

import org.welvavio.base.geometry.GeoUtil;
import org.welvavio.base.geometry.WMPoint;
import org.welvavio.base.geometry.WebMercator;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.LogFactory;

/**
 * Elevation anywhere, read from the elevation layer's tiles (DEMTile). Where no tile can be had
 * the ground reads as 0. Resolutions are metres per pixel, turned into the zoom to read at, never
 * deeper than the elevation layer goes.
 */
public class DEMTileGrid {
	private static final ILogger logger = LogFactory.getLogger(DEMTileGrid.class);

	public enum Units {
		METERS, FEET
	}

	public DEMTile getTMS(int z, int x, int y) throws IOException {
		return DEMTile.getTMS(z, x, y);
	}

	/**
	 * The pixel holding the point, without interpolation.
	 *
	 * @return {elevation, slope in degrees, aspect in degrees}
	 */
	public double[] read(double resolution, WMPoint point, Units units) {
		return pixel(zoomFor(resolution), point, units);
	}

	/**
	 * @return {elevation between the four nearest pixels, slope and aspect of the pixel holding
	 *         the point}
	 */
	public double[] interpolate(double resolution, WMPoint point, Units units) {
		return interpolate(zoomFor(resolution), point.getCoordinates(), units);
	}

	/**
	 * @param meters {x, y} in Web Mercator metres
	 * @return {elevation between the four nearest pixels, slope and aspect of the pixel holding
	 *         the point}
	 */
	public double[] interpolate(int zoom, double[] meters, Units units) {
		zoom = Math.min(zoom, maxZoom());
		double[] pixels = WebMercator.MetersToPixels(new WMPoint(meters), zoom);
		// pixel centres sit half a pixel in
		double x = pixels[0] - 0.5;
		double y = pixels[1] - 0.5;
		int x0 = (int) Math.floor(x);
		int y0 = (int) Math.floor(y);
		double dx = x - x0;
		double dy = y - y0;
		double feet = (1 - dx) * (1 - dy) * elevation(zoom, x0, y0) + dx * (1 - dy) * elevation(zoom, x0 + 1, y0)
				+ (1 - dx) * dy * elevation(zoom, x0, y0 + 1) + dx * dy * elevation(zoom, x0 + 1, y0 + 1);
		double[] value = pixel(zoom, new WMPoint(meters), units);
		value[0] = units == Units.FEET ? feet : feet / GeoUtil.FEET_PER_METER;
		return value;
	}

	/**
	 * @return {{elevation, rise per metre of the ground's slope}}
	 */
	public double[][] interpolateStep(int zoom, WMPoint point, Units units) {
		double[] value = interpolate(zoom, point.getCoordinates(), units);
		return new double[][] {{value[0], Math.tan(Math.toRadians(Math.min(value[1], 89)))}};
	}

	private double[] pixel(int zoom, WMPoint point, Units units) {
		double[] pixels = WebMercator.MetersToPixels(point, zoom);
		int px = (int) Math.floor(pixels[0]);
		int py = (int) Math.floor(pixels[1]);
		DEMTile tile = tile(zoom, px >> 8, py >> 8);
		if (tile == null) return new double[3];
		int[] value = units == Units.FEET ? tile.readFeet(px & 0xff, 255 - (py & 0xff)) : tile.readMeters(px & 0xff, 255 - (py & 0xff));
		return new double[] {value[0], value[1], value[2]};
	}

	/** Elevation in feet of a TMS pixel counted from the south-west of the world. */
	private double elevation(int zoom, int px, int py) {
		DEMTile tile = tile(zoom, px >> 8, py >> 8);
		return tile == null ? 0 : tile.getElevationFeet(px & 0xff, 255 - (py & 0xff));
	}

	private DEMTile tile(int zoom, int tx, int ty) {
		try {
			return getTMS(zoom, WebMercator.wrapTileIndex(tx, zoom), ty);
		} catch (IOException e) {
			logger.w("Elevation tile " + zoom + "/" + tx + "/" + ty + " unavailable", e);
			return null;
		}
	}

	private int zoomFor(double resolution) {
		return Math.min(WebMercator.Zoom(resolution), maxZoom());
	}

	private int maxZoom() {
		MapSource source = RuntimeProperties.getMapSourceByAlias("udem");
		return source == null ? 14 : WebMercator.Zoom(source.getMaxResolution());
	}
}
