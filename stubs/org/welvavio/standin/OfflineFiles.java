// Stand-in for the backend's offline files (part of BackendStandIn): the MBTiles files the app
// downloads (map layers by whole-degree cell, as the stand-in's tile query names them, and
// geoimages), the signed URLs it fetches them by, and geoimage tiles. Everything is generated from
// the request: each file holds plain one-colour PNG tiles covering its area at zooms 8 to 12.
//  - GET /api/v1/acct/{aid}/mbtiles/sign json {key}: {url, expires} for the caller's account
//  - GET /api/v1/geoimage/{id}: the geoimage's title and download size (its file's bytes, also
//    given to the account's map sheets, UserGeoImage, that name it as backendImageId)
//  - GET /files/{key}?expires=&sig= (OfflineFilesServlet): the file
//  - GET /geoimage/{id}/{z}/{x}/{y}.png (OfflineFilesServlet): a geoimage tile
// Install it on a stand-in with OfflineFiles.install(backend).
package org.welvavio.standin;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

/**
 * File keys are "{layer}/{name}": a layer's file is "{layer}-{res}m-{lat}-{lng}-1.mbtiles" for the
 * whole-degree cell whose south-west corner is lat, lng; a geoimage's is
 * "geoimage/geoimage-{id}.mbtiles".
 */
public class OfflineFiles {
	static final int MIN_ZOOM = 8;
	static final int MAX_ZOOM = 12;
	/** How long a signed URL stays good. */
	static final long URL_LIFETIME_SECONDS = 60 * 60;
	private static final Pattern LAYER_FILE = Pattern.compile("[A-Za-z0-9_]+/([A-Za-z0-9_]+)-\\d+m-(-?\\d+)-(-?\\d+)-1\\.mbtiles");
	private static final Pattern GEOIMAGE_FILE = Pattern.compile("geoimage/geoimage-([A-Za-z0-9]+)\\.mbtiles");

	/** A geoimage: its title and west, south, east, north bounds. */
	static class GeoImage {
		final String id;
		final String title;
		final double[] bbox;

		GeoImage(String id, String title, double[] bbox) {
			this.id = id;
			this.title = title;
			this.bbox = bbox;
		}
	}

	private final byte[] secret = new byte[32];
	private final Map<String, GeoImage> geoImages = new ConcurrentHashMap<String, GeoImage>();
	private final AtomicInteger failures = new AtomicInteger();
	private volatile boolean held;

	OfflineFiles() {
		new SecureRandom().nextBytes(secret);
	}

	/** Adds these routes to the stand-in. */
	public static OfflineFiles install(BackendStandIn backend) {
		OfflineFiles files = new OfflineFiles();
		OfflineFilesServlet servlet = new OfflineFilesServlet(files);
		backend.offlineFiles = files;
		backend.addServlet("/files/*", servlet);
		backend.addServlet("/geoimage/*", servlet);
		backend.addApiRoute(files::answer);
		return files;
	}

	/** Adds a geoimage covering the bounds (west, south, east, north); returns its id. */
	public String addGeoImage(String title, double[] bbox) {
		String id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
		geoImages.put(id, new GeoImage(id, title, bbox.clone()));
		return id;
	}

	/** The next n file downloads answer 503, as when the file store is briefly unreachable. */
	public void failNextDownloads(int n) {
		failures.set(n);
	}

	/** While held, file downloads wait before sending anything, as on a stalled connection. */
	public synchronized void holdDownloads(boolean hold) {
		held = hold;
		notifyAll();
	}

	synchronized void waitWhileHeld() throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (held && System.currentTimeMillis() < end) wait(1000);
	}

	boolean takeFailure() {
		return failures.getAndUpdate(n -> Math.max(0, n - 1)) > 0;
	}

	/** The API routes: a signed URL for a file of the caller's account; a geoimage's details. */
	IJSONObject answer(HttpServletRequest request, BackendStandIn.Account caller, String method, String[] p, IJSONObject body) throws BackendStandIn.Refusal {
		if (!"GET".equals(method)) return null;
		if (p.length == 6 && p[2].equals("acct") && p[4].equals("mbtiles") && p[5].equals("sign")) {
			if (!caller.id.equals(p[3])) throw new BackendStandIn.Refusal(403, "Not your account");
			String key = body == null ? null : body.getString("key");
			if (key == null || bounds(key) == null) throw new BackendStandIn.Refusal(404, "No such file: " + key);
			long expires = System.currentTimeMillis() / 1000 + URL_LIFETIME_SECONDS;
			IJSONObject signed = RuntimeProperties.getJSONProvider().getJSONObject();
			signed.put("url", request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
					+ "/files/" + key + "?expires=" + expires + "&sig=" + signature(key, expires));
			signed.put("expires", expires);
			return signed;
		}
		if (p.length == 4 && p[2].equals("geoimage")) {
			GeoImage image = geoImages.get(p[3]);
			if (image == null) throw new BackendStandIn.Refusal(404, "No geoimage " + p[3]);
			IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
			properties.put("title", image.title);
			properties.put("downloadableSize", geoImageSize(image.id));
			IJSONObject feature = RuntimeProperties.getJSONProvider().getJSONObject();
			feature.put("type", "Feature");
			feature.put("id", image.id);
			feature.put("properties", properties);
			return feature;
		}
		return null;
	}

	/** The bytes of a geoimage's file as it is served, or null for an unknown geoimage. */
	Long geoImageSize(String id) {
		if (id == null || !geoImages.containsKey(id)) return null;
		try {
			File file = generate("geoimage/geoimage-" + id + ".mbtiles");
			long size = file.length();
			file.delete();
			return size;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	boolean verify(String key, String expires, String sig) {
		try {
			long e = Long.parseLong(expires);
			return e >= System.currentTimeMillis() / 1000 && signature(key, e).equals(sig);
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	/** The west, south, east, north bounds of the file a key names, or null for none. */
	private double[] bounds(String key) {
		Matcher layer = LAYER_FILE.matcher(key);
		if (layer.matches()) {
			double lat = Integer.parseInt(layer.group(2));
			double lng = Integer.parseInt(layer.group(3));
			return lat >= -85 && lat < 85 && lng >= -180 && lng < 180 ? new double[] {lng, lat, lng + 1, lat + 1} : null;
		}
		Matcher geoImage = GEOIMAGE_FILE.matcher(key);
		GeoImage image = geoImage.matches() ? geoImages.get(geoImage.group(1)) : null;
		return image == null ? null : image.bbox;
	}

	/**
	 * Writes the file a key names into a new temporary file.
	 *
	 * @return the file, or null when the key names no file
	 */
	File generate(String key) throws IOException {
		double[] bbox = bounds(key);
		if (bbox == null) return null;
		String name = key.substring(key.indexOf('/') + 1, key.length() - ".mbtiles".length());
		Map<String, String> metadata = new LinkedHashMap<String, String>();
		int[] color;
		Matcher geoImage = GEOIMAGE_FILE.matcher(key);
		if (geoImage.matches()) {
			metadata.put("group", name);
			metadata.put("name", geoImages.get(geoImage.group(1)).title);
			metadata.put("type", "overlay");
			color = color(geoImage.group(1));
		} else {
			Matcher layerFile = LAYER_FILE.matcher(key);
			layerFile.matches();
			String layer = layerFile.group(1);
			metadata.put("group", layer);
			metadata.put("name", layer);
			metadata.put("type", "baselayer");
			color = color(layer);
		}
		metadata.put("format", "png");
		metadata.put("bounds", bbox[0] + "," + bbox[1] + "," + bbox[2] + "," + bbox[3]);
		metadata.put("minzoom", Integer.toString(MIN_ZOOM));
		metadata.put("maxzoom", Integer.toString(MAX_ZOOM));
		File file = File.createTempFile("standin-", ".mbtiles");
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath())) {
			try (Statement statement = db.createStatement()) {
				statement.execute("CREATE TABLE metadata (name TEXT, value TEXT)");
				statement.execute("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
			}
			db.setAutoCommit(false);
			try (PreparedStatement meta = db.prepareStatement("INSERT INTO metadata (name, value) VALUES (?, ?)")) {
				for (Map.Entry<String, String> e : metadata.entrySet()) {
					meta.setString(1, e.getKey());
					meta.setString(2, e.getValue());
					meta.executeUpdate();
				}
			}
			byte[] png = png(color);
			try (PreparedStatement tile = db.prepareStatement("INSERT INTO tiles (zoom_level, tile_column, tile_row, tile_data) VALUES (?, ?, ?, ?)")) {
				for (int z = MIN_ZOOM; z <= MAX_ZOOM; z++) {
					for (int[] xy : tilesCovering(bbox, z)) {
						tile.setInt(1, z);
						tile.setInt(2, xy[0]);
						// rows count from the south in MBTiles
						tile.setInt(3, (1 << z) - 1 - xy[1]);
						tile.setBytes(4, png);
						tile.executeUpdate();
					}
				}
			}
			db.commit();
		} catch (SQLException e) {
			file.delete();
			throw new IOException(e);
		}
		return file;
	}

	/** A plain tile of a geoimage inside its bounds; null outside them or for an unknown image. */
	byte[] geoImageTile(String id, int z, int x, int y) {
		GeoImage image = geoImages.get(id);
		if (image == null) return null;
		for (int[] xy : tilesCovering(image.bbox, z)) {
			if (xy[0] == x && xy[1] == y) return png(color(id));
		}
		return null;
	}

	/** The Google x, y of the tiles at zoom z that overlap the bounds. */
	static List<int[]> tilesCovering(double[] bbox, int z) {
		List<int[]> tiles = new ArrayList<int[]>();
		int n = 1 << z;
		int x0 = (int) Math.floor((bbox[0] + 180) / 360 * n);
		int x1 = (int) Math.floor((Math.nextDown(bbox[2]) + 180) / 360 * n);
		int y0 = googleY(bbox[3], n);
		int y1 = googleY(Math.nextUp(bbox[1]), n);
		for (int x = x0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) tiles.add(new int[] {x, y});
		}
		return tiles;
	}

	private static int googleY(double lat, int n) {
		double r = Math.toRadians(lat);
		return (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n);
	}

	private String signature(String key, long expires) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret, "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal((key + "\n" + expires).getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			throw new IllegalStateException(e);
		}
	}

	/** An opaque colour made from the name, as red, green, blue. */
	static int[] color(String name) {
		int h = name.hashCode();
		return new int[] {64 + (h & 0x7f), 64 + ((h >> 8) & 0x7f), 64 + ((h >> 16) & 0x7f)};
	}

	private static byte[] png(int[] rgb) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageInfo info = new ImageInfo(256, 256, 8, false);
		PngWriter writer = new PngWriter(out, info);
		ImageLineInt line = new ImageLineInt(info);
		int[] scanline = line.getScanline();
		for (int i = 0; i < 256; i++) {
			scanline[i * 3] = rgb[0];
			scanline[i * 3 + 1] = rgb[1];
			scanline[i * 3 + 2] = rgb[2];
		}
		for (int row = 0; row < 256; row++) writer.writeRow(line);
		writer.end();
		return out.toByteArray();
	}
}
