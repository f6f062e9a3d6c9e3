package org.welvavio.base.mapping;

import java.io.IOException;

import org.welvavio.base.geometry.CTPoint;
import org.welvavio.base.geometry.WMPoint;
import org.welvavio.base.geometry.WebMercator;
import org.welvavio.common.imaging.TileImage;
import org.welvavio.compatibility.MemoryCacheProvider;
import org.welvavio.compatibility.PixelMatrix;

/**
 * A tile provider serving elevation tiles of a lone cone, 1000 m high and 5 km in radius, on a
 * plain at 0 m; the program's data tiles are pointed at it as LayerProvider does.
 */
public class ConeTerrain extends TileProvider {
	public static final CTPoint PEAK = new CTPoint(8.0, 46.5);
	static final double HEIGHT = 1000;
	static final double RADIUS = 5000;
	private static final WMPoint CENTER = WebMercator.LatLngToMeters(PEAK);

	public ConeTerrain() {
		new LayerProvider(null, this, new MemoryCacheProvider(), null);
	}

	/** A point the given ground distance east (negative: west) of the peak. */
	public static CTPoint east(double meters) {
		double scale = WebMercator.getScaleFactor(CENTER.getY());
		return WebMercator.MetersToLatLng(new WMPoint(new double[] {CENTER.getX() + meters / scale, CENTER.getY()}));
	}

	static double elevation(double[] meters) {
		double scale = WebMercator.getScaleFactor(CENTER.getY());
		double distance = Math.hypot(meters[0] - CENTER.getX(), meters[1] - CENTER.getY()) * scale;
		return Math.max(0, HEIGHT * (1 - distance / RADIUS));
	}

	@Override
	public TileImage getTile(MapSource source, String cfg, boolean dark, int z, int x, int y, float multiplier, boolean hidpi, Integer maxZoom) {
		PixelMatrix matrix = new PixelMatrix(256, 256);
		int tmsY = WebMercator.GoogleY(y, z);
		int slope = (int) Math.round(Math.toDegrees(Math.atan(HEIGHT / RADIUS)));
		for (int j = 0; j < 256; j++) {
			for (int i = 0; i < 256; i++) {
				double[] meters = WebMercator.PixelsToMeters(x * 256 + i + 0.5, tmsY * 256 + 255 - j + 0.5, z);
				int feet = (int) Math.round(elevation(meters) * 3.2808399);
				double east = meters[0] - CENTER.getX();
				double north = meters[1] - CENTER.getY();
				// the ground faces away from the peak
				int aspect = (int) ((Math.toDegrees(Math.atan2(east, north)) + 360) % 360);
				boolean onCone = feet > 0;
				matrix.setPixel(i, j, (feet >> 8) & 0xff, feet & 0xff, onCone ? slope : 0, onCone ? (int) (aspect / 1.5) : 0);
			}
		}
		return new TileImage(null, matrix);
	}

	@Override
	public TileImage getLocallyStoredTile(MapSource source, String cfg, int z, int x, int y, int scale, boolean hidpi, String url) {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] getRemoteImageBytes(String url, int retries, boolean permanent, boolean quiet) throws IOException {
		throw new IOException("offline");
	}
}
