/*
 * Builds the request routes as the program does over an in-memory SQLite database, then drives
 * them with GET requests written as JSON. The RequestDispatcher, image providers, ElevationHandler
 * and LazyComponentInitializer are wired in routes. Each test sends a URL with parameters through
 * get and reads the response either as a JSON result or as a decoded pixel matrix. The Terrain
 * subclass serves the cone's generated elevation tiles, returns other layers' tiles from the
 * stored map, and otherwise records a fetch and answers with a solid blue JPEG. Tests can
 * therefore tell a device tile from a server tile by its colour and by the fetched list.
 */
package org.welvavio.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvavio.base.geometry.CTPoint;
import org.welvavio.base.geometry.WebMercator;
import org.welvavio.base.gpx.GPXProvider;
import org.welvavio.base.mapping.ConeTerrain;
import org.welvavio.base.mapping.LayerProvider;
import org.welvavio.base.mapping.MapSource;
import org.welvavio.base.mapping.SolarInfoProvider;
import org.welvavio.base.mapping.ViewshedProvider;
import org.welvavio.base.sightline.SightlineProvider;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.DownstreamAdminService;
import org.welvavio.common.admin.ServerInfo;
import org.welvavio.common.concurrent.ExecutorProviderImpl;
import org.welvavio.common.dao.HashMapUpdatedCache;
import org.welvavio.common.dem.ElevationHandler;
import org.welvavio.common.dispatch.CTResponse;
import org.welvavio.common.dispatch.RequestDispatcher;
import org.welvavio.common.imaging.IconProvider;
import org.welvavio.common.imaging.MobileImageryHandler;
import org.welvavio.common.imaging.SVGProvider;
import org.welvavio.common.imaging.TileImage;
import org.welvavio.compatibility.BMImageProvider;
import org.welvavio.compatibility.CPResourceProvider;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.MemoryCacheProvider;
import org.welvavio.compatibility.MobileWebRequest;
import org.welvavio.compatibility.MobileWebSession;
import org.welvavio.compatibility.NOPStatsd;
import org.welvavio.compatibility.PixelMatrix;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.compatibility.SQLiteJDBCSource;
import org.welvavio.compatibility.SimpleJSPRenderer;

/**
 * The tile, icon, SVG, sunlight, viewshed and elevation routes, registered as the program does,
 * over generated elevation tiles of a lone cone and Bitmap images.
 */
@RunWith(RobolectricTestRunner.class)
public class LazyComponentInitializerTest {
	/**
	 * Colours are alpha, red, green, blue in 0 to 255, the order PixelMatrix.clear takes and
	 * getPixel returns. Index 0 is therefore alpha, which the icon and viewshed checks read as
	 * "drawn" (255) or "transparent" (0).
	 */
	private static final int[] RED = {255, 255, 0, 0};
	private static final int[] BLUE = {255, 0, 0, 255};

	/**
	 * Device tiles keyed as "alias z/x/y" with no scale suffix. A test puts one here before
	 * requesting it, so the route finds it without going to the server.
	 */
	private final Map<String, TileImage> stored = new HashMap<>();
	private final List<String> fetched = new ArrayList<>();
	/**
	 * One session for every request of a test, so anything the dispatcher keeps in the session
	 * carries from one get to the next.
	 */
	private final MobileWebSession session = new MobileWebSession();
	private RequestDispatcher dispatcher;
	/**
	 * Kept so the GPX test can hand the same elevation source to GPXProvider.
	 */
	private ElevationHandler elevation;
	/**
	 * Shared by Terrain, which encodes server tiles, and by image, which decodes response bodies.
	 */
	private BMImageProvider images;

	/** The cone's elevation tiles; other layers' tiles are stored here or fetched from the server. */
	private class Terrain extends ConeTerrain {
		@Override
		public TileImage getTile(MapSource source, String cfg, boolean dark, int z, int x, int y, float multiplier, boolean hidpi, Integer maxZoom) {
			// The "udem" layer is the cone's elevation data, so it goes to ConeTerrain and never
			// shows up in fetched.
			if ("udem".equals(source.getAlias())) return super.getTile(source, cfg, dark, z, x, y, multiplier, hidpi, maxZoom);
			fetched.add(source.getAlias() + " " + z + "/" + x + "/" + y + (hidpi ? "@2x" : ""));
			// the server sends JPEG
			return images.getTile(images.getDrawable(solid(hidpi ? 512 : 256, BLUE)).write("jpeg"));
		}

		@Override
		public TileImage getLocallyStoredTile(MapSource source, String cfg, int z, int x, int y, int scale, boolean hidpi, String url) {
			// The lookup key has no "@2x", unlike the entries in fetched, so a stored tile is
			// found by position only.
			return stored.get(source.getAlias() + " " + z + "/" + x + "/" + y);
		}
	}

	@Before
	public void routes() {
		// A fresh in-memory database for each test, because @Before runs before every test method.
		SQLiteDAO dao = new SQLiteDAO(SQLiteJDBCSource.getInMemoryDatabase(), new HashMapUpdatedCache());
		DownstreamAdminService admin = new DownstreamAdminService(dao, new UserDataService(dao));
		CPResourceProvider resources = new CPResourceProvider();
		dispatcher = new RequestDispatcher(admin, resources, new NOPStatsd(),
				new SimpleJSPRenderer(resources, new ServerInfo(dao, DownstreamFeatureFlagService_Factory.newInstance(dao))));
		// One Terrain is handed to both LayerProvider and MobileImageryHandler, so each tile path
		// sees the same stored and fetched collections.
		Terrain tiles = new Terrain();
		images = new BMImageProvider();
		MemoryCacheProvider cache = new MemoryCacheProvider();
		LayerProvider layers = new LayerProvider(images, tiles, cache, null);
		SVGProvider svg = new SVGProvider(images);
		IconProvider icons = new IconProvider(images, svg, resources, dao, null, cache, null);
		MobileImageryHandler imagery = new MobileImageryHandler(tiles, icons, layers, images, svg, admin, null, cache, dao, new ExecutorProviderImpl());
		SolarInfoProvider solar = new SolarInfoProvider(images);
		elevation = new ElevationHandler(cache, solar, new SightlineProvider(resources, images), dispatcher);
		// The initializer is built and then dropped. Its construction alone must put the routes on
		// the dispatcher that get uses.
		new LazyComponentInitializer(dispatcher, tiles, solar, new ViewshedProvider(images), layers, imagery, elevation);
	}

	/**
	 * parameters are name, value pairs in turn. For example, get("/icon.png", "cfg", "clue") sends
	 * params {"cfg":"clue"}. An odd count makes parameters[i + 1] throw.
	 */
	private CTResponse get(String url, String... parameters) {
		IJSONObject request = RuntimeProperties.getJSONProvider().getJSONObject();
		request.put("method", "GET");
		request.put("url", url);
		IJSONObject params = RuntimeProperties.getJSONProvider().getJSONObject();
		for (int i = 0; i < parameters.length; i += 2) params.put(parameters[i], parameters[i + 1]);
		request.put("params", params);
		return dispatcher.dispatch(MobileWebRequest.fromJSON(request, session));
	}

	/**
	 * Asserts 200 first, so a refused request fails on its status rather than on parsing. The body
	 * is decoded as UTF-8 and only its "result" member is returned.
	 */
	private static IJSONObject result(CTResponse response) {
		assertEquals(200, response.getStatus());
		return RuntimeProperties.getJSONProvider().getJSONObject(new String(response.getContents(), StandardCharsets.UTF_8)).getJSONObject("result");
	}

	/**
	 * Requires an image content type, then decodes the bytes with the same provider that encoded
	 * the server tiles.
	 */
	private PixelMatrix image(CTResponse response) {
		assertEquals(200, response.getStatus());
		assertTrue(response.getContentType().startsWith("image/"));
		return new TileImage(images, response.getContents()).getMatrix();
	}

	/**
	 * The matrix is filled with one colour, so any pixel of the tile can be checked against argb.
	 */
	private static TileImage solid(int size, int[] argb) {
		PixelMatrix matrix = new PixelMatrix(size, size);
		matrix.clear(argb);
		return new TileImage(null, matrix);
	}

	@Test
	public void tileComesFromTheDeviceElseFromTheTileServer() {
		// The key matches the route below: alias, zoom 12, column 2130, row 1450.
		stored.put("mapnik 12/2130/1450", solid(256, RED));
		PixelMatrix local = image(get("/tile/mapnik/12/2130/1450.png"));
		assertArrayEquals(RED, local.getPixel(100, 100));
		assertTrue(fetched.isEmpty());

		// Row 1451 has nothing stored, so the route falls through to Terrain.getTile with hidpi
		// set, which asks for a 512-pixel tile.
		CTResponse fetchedTile = get("/tile/mapnik/12/2130/1451@2x.png");
		assertEquals("image/jpeg", fetchedTile.getContentType());
		PixelMatrix remote = image(fetchedTile);
		assertEquals(512, remote.getWidth());
		int[] blue = remote.getPixel(300, 300);
		// JPEG is lossy, so the blue is checked within a tolerance (alpha 255, red under 10, blue
		// over 245) rather than matched exactly.
		assertTrue(blue[0] == 255 && blue[1] < 10 && blue[3] > 245);
		assertEquals("[mapnik 12/2130/1451@2x]", fetched.toString());

		// A layer alias the routes do not know gives 404 instead of a fetch.
		assertEquals(404, get("/tile/nosuchlayer/12/2130/1450.png").getStatus());
	}

	@Test
	public void iconIsTheSymbolsShapeInTheMarkersColour() {
		// cfg is a comma list that starts with the symbol and then the colour. "@2x" gives 48
		// pixels, so (24, 24) is the centre and (1, 1) is a transparent corner outside the symbol.
		PixelMatrix point = image(get("/icon@2x.png", "cfg", "point,00FF00"));
		assertEquals(48, point.getWidth());
		assertArrayEquals(new int[] {255, 0, 255, 0}, point.getPixel(24, 24));
		assertEquals(0, point.getPixel(1, 1)[0]);
		// without a colour the placeholder keeps its own; an unknown symbol draws as a point
		assertArrayEquals(new int[] {255, 255, 165, 0}, image(get("/icon.png", "cfg", "clue")).getPixel(12, 12));
		// Empty fields between the commas leave the colour and rotation unset.
		assertArrayEquals(RED, image(get("/icon.png", "cfg", "nosuchsymbol,,,2")).getPixel(24, 24));
		// turned over, the triangle's point is at the bottom
		assertEquals(255, image(get("/icon.png", "cfg", "triangle")).getPixel(5, 18)[0]);
		PixelMatrix turned = image(get("/icon.png", "cfg", "triangle,,180"));
		assertEquals(0, turned.getPixel(5, 18)[0]);
		assertEquals(255, turned.getPixel(12, 5)[0]);
		// A "media:" symbol refers to stored media, and none exists in this database, so the route
		// answers 404.
		assertEquals(404, get("/icon.png", "cfg", "media:m1").getStatus());
	}

	@Test
	public void svgPathAndPatternImages() {
		// A 20-unit horizontal path with stroke weight 4 renders 26 pixels wide. (13, 3) lies on
		// the red stroke.
		PixelMatrix path = image(get("/resource/imagery/svg.png", "path", "M0 0 L20 0", "color", "FF0000", "weight", "4"));
		assertEquals(26, path.getWidth());
		assertArrayEquals(RED, path.getPixel(13, 3));
		// (4, 4) falls on a dash and (10, 4) in the gap after it, so alpha 255 then 0 shows the
		// pattern repeats.
		PixelMatrix dashes = image(get("/resource/imagery/svgpath.png", "pattern", "dash"));
		assertEquals(255, dashes.getPixel(4, 4)[0]);
		assertEquals(0, dashes.getPixel(10, 4)[0]);
	}

	@Test
	public void elevationStatisticsFromTheElevationTiles() {
		CTPoint flank = ConeTerrain.east(2000), plain = ConeTerrain.east(8000);
		// GeoJSON takes longitude before latitude. The line runs from the plain at 8000 m east to
		// the flank at 2000 m east: distance 6000, gain 0 to 600.
		String line = "{\"type\":\"LineString\",\"coordinates\":[[" + plain.getLng() + "," + plain.getLat() + "],[" + flank.getLng() + "," + flank.getLat() + "]]}";
		IJSONObject stats = result(get("/dem/pointstats", "json", line));
		IJSONArray points = stats.getJSONArray("points");
		assertEquals(0, points.getJSONArray(0).getDouble(2), 1);
		assertEquals(600, points.getJSONArray(1).getDouble(2), 5);
		assertEquals(600, stats.getDouble("gain"), 5);
		assertEquals(6000, stats.getDouble("distance"), 30);

		// The square spans 6000 m either side of the peak east to west and 0.05 degrees north and
		// south, so it holds both the summit (about 1000) and the plain (0).
		double west = ConeTerrain.east(-6000).getLng(), east = ConeTerrain.east(6000).getLng(), lat = ConeTerrain.PEAK.getLat();
		String square = "{\"type\":\"Polygon\",\"coordinates\":[[[" + west + "," + (lat - 0.05) + "],[" + east + "," + (lat - 0.05) + "],["
				+ east + "," + (lat + 0.05) + "],[" + west + "," + (lat + 0.05) + "]]]}";
		IJSONObject area = result(get("/dem/grossstats", "json", square));
		assertEquals(0, area.getDouble("min"), 1);
		assertEquals(1000, area.getDouble("max"), 30);
		// the cone's flanks face every way alike
		assertEquals(area.getJSONObject("aspect").getDouble("E"), area.getJSONObject("aspect").getDouble("W"), 0.01);

		// "{}" carries no geometry, and "north" cannot be read as lat,lng, so both requests are
		// rejected with 400.
		assertEquals(400, get("/dem/pointstats", "json", "{}").getStatus());
		assertEquals(400, get("/dem/sunpoint", "ll", "north").getStatus());
		// no summit list is served here
		assertEquals(502, get("/dem/visible", "ll", flank.getLat() + "," + flank.getLng(), "e", "2").getStatus());
	}

	@Test
	public void sunPositionsAndTimesAtAPoint() {
		CTPoint peak = ConeTerrain.PEAK;
		// ll is "lat,lng", the form the sun route parses.
		IJSONObject sun = result(get("/dem/sunpoint", "ll", peak.getLat() + "," + peak.getLng(), "time", "1782000000000"));
		assertEquals(1000, sun.getDouble("elevation"), 20);
		assertTrue(sun.getJSONObject("sun").getLong("sunrise") < sun.getJSONObject("sun").getLong("sunset"));
		// the summit sees the sun whenever it is up
		assertEquals(182, sun.getJSONArray("exposure").size());
		// Row 90 of the exposure table has no zero entry, so the summit is lit throughout that
		// row.
		assertFalse(sun.getJSONArray("exposure").getJSONArray(90).toList().contains(0));
	}

	@Test
	public void viewshedAndSightlineFromThePlain() {
		// The observer goes into the viewshed q parameter as lat, "b", lng, "e20", the form these
		// routes read.
		String observer = ConeTerrain.east(8000).getLat() + "b" + ConeTerrain.east(8000).getLng() + "e20";
		assertTrue(seen(observer, ConeTerrain.east(200)));
		// 2000 m west lies behind the cone from an observer 8000 m east, so the peak hides it.
		assertFalse(seen(observer, ConeTerrain.east(-2000)));
		// deeper than the elevation tiles, the zoom-14 tile under the view is read
		assertTrue(seen(observer, ConeTerrain.east(200), 15));

		// the sightline panorama outlines the horizon in ink
		PixelMatrix panorama = image(get("/dem/viewtile/2/2/2.png", "location", ConeTerrain.east(8000).getLat() + "," + ConeTerrain.east(8000).getLng(), "alt", "20", "q", "1"));
		int ink = 0;
		// Green below 128 counts as ink. At least 256 such pixels means on average one per column,
		// enough for a horizon line across the tile.
		for (int x = 0; x < 256; x++) for (int y = 0; y < 256; y++) if (panorama.getPixel(x, y)[1] < 128) ink++;
		assertTrue(ink >= 256);

		CTPoint flank = ConeTerrain.east(2000);
		// Looking from the flank toward the peak, the hit lies on the near slope, between the
		// peak's longitude and the flank's.
		IJSONObject hit = result(get("/dem/viewid", "ll", flank.getLat() + "," + flank.getLng(), "e", "2", "lookat", "0,270"));
		assertTrue(hit.getBoolean("found"));
		assertTrue(hit.getDouble("lng") > ConeTerrain.PEAK.getLng() && hit.getDouble("lng") < flank.getLng());
	}

	/** Whether the viewshed tile holding the target shows it. */
	private boolean seen(String observer, CTPoint target) {
		return seen(observer, target, 12);
	}

	/**
	 * Finds the target's tile and its pixel within that tile at the given zoom, then requests that
	 * viewshed tile.
	 */
	private boolean seen(String observer, CTPoint target, int zoom) {
		// MetersToPixels gives global pixel coordinates at this zoom. Shifting right by 8 divides
		// by 256 to get the tile index, and GoogleY turns the bottom-up row into the top-down row
		// the route takes. For example, a pixel x of 1000.7 gives tile 3 and in-tile column 1000 &
		// 255 = 232.
		double[] pixel = WebMercator.MetersToPixels(WebMercator.LatLngToMeters(target), zoom);
		int tileX = (int) pixel[0] >> 8, tileY = WebMercator.GoogleY((int) pixel[1] >> 8, zoom);
		PixelMatrix tile = image(get("/viewshed/" + zoom + "/" + tileX + "/" + tileY + ".png", "q", observer));
		// The pixel y also counts from the bottom, so 255 minus it gives the image row. Alpha 255
		// means the viewshed marks the spot as seen.
		return tile.getPixel((int) pixel[0] & 0xff, 255 - ((int) pixel[1] & 0xff))[0] == 255;
	}

	@Test
	public void gpxExportCarriesElevations() {
		CTPoint flank = ConeTerrain.east(2000);
		IJSONObject track = RuntimeProperties.getJSONProvider().getJSONObject("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"title\":\"up\"},"
				+ "\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[" + ConeTerrain.PEAK.getLng() + "," + ConeTerrain.PEAK.getLat() + "],[" + flank.getLng() + "," + flank.getLat() + "]]}}]}");
		// The GPX must carry an elevation of 990 to 1009 for the peak, then 590 to 609 for the
		// flank 2000 m east, in that order.
		String gpx = new GPXProvider(elevation).toGPX("walk", track, false, true);
		assertTrue(gpx, gpx.matches("(?s).*<ele>(99\\d|100\\d)(\\.\\d)?</ele>.*<ele>(59\\d|60\\d)(\\.\\d)?</ele>.*"));
	}
}
