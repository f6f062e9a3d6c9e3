// Stand-in for the backend's map imagery (part of BackendStandIn): tiles, elevation tiles and max
// zoom trees, computed from a made-up terrain rather than served from data. Elevation is a smooth
// function of position; "udem" tiles carry it in the app's DEM encoding (alpha and red: signed
// 16-bit feet, green: slope in degrees, blue: aspect / 1.5), other layers are shaded relief with
// 200 ft contours.
package org.welvavio.standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.welvavio.base.geometry.WebMercator;
import org.welvavio.base.mapping.MapSource;
import org.welvavio.base.util.RuntimeProperties;

class StandInImagery {
	private static final double EARTH_RADIUS = 6378137;

	private final Map<String, byte[]> zoomTrees = new ConcurrentHashMap<>();

	/** Terrain height in feet. */
	static double elevationFeet(double lat, double lng) {
		return 5000 + 3000 * Math.sin(Math.toRadians(lat * 1500)) * Math.cos(Math.toRadians(lng * 1200)) + 500 * Math.sin(Math.toRadians((lat * 0.8 + lng) * 8000));
	}

	/** The zoom of a layer's finest tiles. */
	static int maxZoom(String alias) {
		MapSource source = RuntimeProperties.getMapSourceByAlias(alias);
		return source == null ? -1 : WebMercator.Zoom(source.getMaxResolution());
	}

	/**
	 * A 256 pixel PNG tile in Google numbering, or null for a layer there is none of or a tile
	 * beyond its finest zoom.
	 */
	byte[] tile(String alias, int z, int x, int y) throws IOException {
		if (z > maxZoom(alias) || x < 0 || y < 0 || x >= 1 << z || y >= 1 << z) return null;
		boolean dem = "udem".equals(alias);
		BufferedImage image = new BufferedImage(256, 256, dem ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		double metersPerPixel = 2 * Math.PI * EARTH_RADIUS / (256.0 * (1 << z));
		for (int py = 0; py < 256; py++) {
			double lat = lat(z, y * 256 + py + 0.5);
			double groundPixel = metersPerPixel * Math.cos(Math.toRadians(lat));
			for (int px = 0; px < 256; px++) {
				double lng = lng(z, x * 256 + px + 0.5);
				double here = elevationFeet(lat, lng);
				double dLat = Math.toDegrees(groundPixel / EARTH_RADIUS);
				double dLng = dLat / Math.cos(Math.toRadians(lat));
				double east = (elevationFeet(lat, lng + dLng) - here) * 0.3048 / groundPixel;
				double north = (elevationFeet(lat + dLat, lng) - here) * 0.3048 / groundPixel;
				double slope = Math.toDegrees(Math.atan(Math.hypot(east, north)));
				// the way the ground faces: downhill, clockwise from north
				double aspect = (Math.toDegrees(Math.atan2(-east, -north)) + 360) % 360;
				int rgb;
				if (dem) {
					int feet = (int) Math.round(here) & 0xffff;
					rgb = (feet >> 8) << 24 | (feet & 0xff) << 16 | (int) Math.round(slope) << 8 | (int) Math.round(aspect / 1.5) % 240;
				} else {
					int shade = (int) Math.max(60, Math.min(250, 200 - slope * 3 + Math.cos(Math.toRadians(aspect - 315)) * slope * 2));
					boolean contour = Math.floor(here / 200) != Math.floor(elevationFeet(lat + dLat, lng) / 200);
					rgb = contour ? 0x8b5a2b : (shade * 9 / 10) << 16 | shade << 8 | (shade * 8 / 10);
				}
				image.setRGB(px, py, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * The max zoom tree of a layer as an SQLite file (see SqliteMaxZoomTreeProvider): one row
	 * saying the layer has its finest zoom everywhere.
	 */
	byte[] zoomTree(String alias) throws IOException {
		int max = maxZoom(alias);
		if (max < 0) return null;
		byte[] cached = zoomTrees.get(alias);
		if (cached != null) return cached;
		File file = File.createTempFile("zoomtree-" + alias, ".sqlite");
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath())) {
			try (Statement create = db.createStatement()) {
				create.execute("CREATE TABLE tiles (zoom_level INTEGER NOT NULL, tile_column INTEGER NOT NULL, tile_row INTEGER NOT NULL,"
						+ " max_zoom INTEGER NOT NULL, PRIMARY KEY (zoom_level, tile_column, tile_row))");
			}
			try (PreparedStatement insert = db.prepareStatement("INSERT INTO tiles VALUES (0, 0, 0, ?)")) {
				insert.setInt(1, max);
				insert.execute();
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		file.delete();
		zoomTrees.put(alias, bytes);
		return bytes;
	}

	/**
	 * The offline files covering an area: one per layer and whole-degree cell, named
	 * LAYER-RESm-LAT-LNG-1.mbtiles, with its size in megabytes estimated from its tile count.
	 *
	 * @param bounds west, south, east, north
	 */
	static Map<String, Integer> offlineFiles(double[] bounds, Iterable<String> layers) {
		Map<String, Integer> files = new java.util.LinkedHashMap<>();
		for (String alias : layers) {
			int z = maxZoom(alias);
			if (z < 0) continue;
			int resolution = (int) Math.max(1, Math.round(WebMercator.Resolution(z)));
			for (int lat = (int) Math.floor(bounds[1]); lat < Math.ceil(bounds[3]); lat++) {
				for (int lng = (int) Math.floor(bounds[0]); lng < Math.ceil(bounds[2]); lng++) {
					double columns = (1 << z) / 360.0;
					double rows = (y(z, lat) - y(z, lat + 1)) / 256.0;
					int megabytes = (int) Math.max(1, Math.ceil(columns * rows * 15 / 1024));
					files.put(alias + "-" + resolution + "m-" + lat + "-" + lng + "-1.mbtiles", megabytes);
				}
			}
		}
		return files;
	}

	private static double lat(int z, double pixelY) {
		double n = Math.PI - 2 * Math.PI * pixelY / (256.0 * (1 << z));
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	private static double lng(int z, double pixelX) {
		return pixelX / (256.0 * (1 << z)) * 360 - 180;
	}

	/** The pixel row of a latitude. */
	private static double y(int z, double lat) {
		double r = Math.toRadians(lat);
		return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * 256 * (1 << z);
	}
}
