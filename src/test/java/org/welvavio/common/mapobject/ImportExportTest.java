/*
 * Tests GPX and KML export by reading the exported text back to GeoJSON, KMZ import through the
 * map route with duplicate filtering, rejection of unreadable input, and the /rest/out export
 * route. POINT, LINE, mapObjects, api, request and titles come from MapRoutesFixture. summary
 * reduces a feature collection to a string so that whole results compare in a single assertion.
 */
package org.welvavio.common.mapobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.welvavio.base.gpx.GPXProvider;
import org.welvavio.base.util.Base64;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dem.ElevationHandler;
import org.welvavio.common.dispatch.CTResponse;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

/**
 * GPX, KML and KMZ export and import, through ImporterExporter and the map routes.
 */
public class ImportExportTest extends MapRoutesFixture {
	/**
	 * Holds the POINT feature first and the LINE feature second, in that order.
	 */
	static final String COLLECTION = "{\"type\":\"FeatureCollection\",\"features\":[" + POINT + "," + LINE + "]}";

	static IJSONObject json(String text) {
		return RuntimeProperties.getJSONProvider().getJSONObject(text);
	}

	/** Each feature's title and first point. */
	static String summary(IJSONObject featureCollection) {
		// Works for Point and LineString features, where the first position is the coordinates
		// array itself or coordinates[0]. For example, a Point titled Camp at -120,38 adds "Camp
		// -120.0,38.0 Point;".
		StringBuilder summary = new StringBuilder();
		IJSONArray features = featureCollection.getJSONArray("features");
		for (int i = 0; i < features.size(); i++) {
			IJSONObject feature = features.getJSONObject(i);
			IJSONArray coordinates = feature.getJSONObject("geometry").getJSONArray("coordinates");
			IJSONArray first = "Point".equals(feature.getJSONObject("geometry").getString("type")) ? coordinates : coordinates.getJSONArray(0);
			summary.append(feature.getJSONObject("properties").getString("title")).append(' ')
					.append(first.getDouble(0)).append(',').append(first.getDouble(1)).append(' ')
					.append(feature.getJSONObject("geometry").getString("type")).append(';');
		}
		return summary.toString();
	}

	@Test
	public void exportedGpxAndKmlReadBackToTheSameObjects() throws Exception {
		// The same provider writes the exports through ImporterExporter and reads them back with
		// toGeoJSON, which here accepts both GPX and KML text.
		GPXProvider gpx = new GPXProvider((ElevationHandler) null);
		ImporterExporter importerExporter = new ImporterExporter(mapObjects, gpx);
		String expected = "Camp -120.0,38.0 Point;Trail -120.0,38.0 LineString;";

		ExportFile gpxFile = importerExporter.export("GPX", "trip", json(COLLECTION), null, false);
		assertEquals("trip.gpx", gpxFile.filename);
		assertEquals(expected, summary(gpx.toGeoJSON(null, gpxFile.data)));
		// Passing "ROUTE" writes the line as a <rte> and not as a <trk>.
		ExportFile routes = importerExporter.export("GPX", "trip", json(COLLECTION), "ROUTE", false);
		assertTrue(routes.data.contains("<rte>") && !routes.data.contains("<trk>"));

		ExportFile kmlFile = importerExporter.export("KML", "trip", json(COLLECTION), null, false);
		assertEquals("application/vnd.google-earth.kml+xml", kmlFile.contentType);
		IJSONObject kml = gpx.toGeoJSON(null, kmlFile.data);
		assertEquals(expected, summary(kml));
		// Checks the line's second vertex, -120.01,38.02, to within 1e-9, so the KML round trip
		// keeps more than the first point.
		IJSONArray line = kml.getJSONArray("features").getJSONObject(1).getJSONObject("geometry").getJSONArray("coordinates");
		assertEquals(-120.01, line.getJSONArray(1).getDouble(0), 1e-9);
		assertEquals(38.02, line.getJSONArray(1).getDouble(1), 1e-9);
	}

	static String kmz(String kml) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The zip is closed by try-with-resources before toByteArray runs, so the archive is
		// complete. Reading the bytes inside the block would give a truncated file.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("doc.kml"));
			zip.write(kml.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return Base64.encode(bytes.toByteArray());
	}

	/**
	 * Builds {"gpx":[...]}, where each entry is a whole file as a string: raw XML, or Base64 KMZ
	 * as made by kmz.
	 */
	static String importBody(String... files) {
		IJSONObject body = RuntimeProperties.getJSONProvider().getJSONObject();
		IJSONArray list = RuntimeProperties.getJSONProvider().getJSONArray();
		for (String file : files) list.add(file);
		body.put("gpx", list);
		return body.toString();
	}

	@Test
	public void kmzImportLeavesOutWhatTheMapHas() throws Exception {
		// POINT is placed on M1 first, so the imported Camp at the same spot counts as a
		// duplicate. Only Spring comes back, with dupes 1.
		api("POST", "/api/v1/map/M1/Marker", POINT);
		String kml = "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
				+ "<Placemark><name>Camp</name><Point><coordinates>-120.0,38.0,0</coordinates></Point></Placemark>"
				+ "<Placemark><name>Spring</name><Point><coordinates>-120.2,38.1,0</coordinates></Point></Placemark>"
				+ "</Document></kml>";

		IJSONObject imported = api("POST", "/api/v0/import/M1", importBody(kmz(kml)));
		assertEquals("Spring -120.2,38.1 Point;", summary(imported));
		assertEquals(Integer.valueOf(1), imported.getInteger("dupes"));
		// without a map nothing is left out
		assertEquals(List.of("Camp", "Spring"), titles(api("POST", "/api/v0/import", importBody(kmz(kml)))));
	}

	@Test
	public void unreadableFilesAreRejected() {
		// The route answers 200 with an error field in result, since api asserts a 200. Broken
		// XML, such as the unclosed name here, is reported in that field and not as an HTTP
		// status.
		String broken = api("POST", "/api/v0/import", importBody("<gpx><wpt lat=\"38\" lon=\"-120\"><name>Camp</wpt>")).getString("error");
		assertTrue(broken, broken.length() > 0);
		String html = api("POST", "/api/v0/import", importBody("<html><body/></html>")).getString("error");
		assertTrue(html, html.contains("not a GPX, KML or KMZ file"));
		try {
			// Called directly, the parser throws a status exception with 400 in place of the error
			// field.
			new ImporterExporter(mapObjects, new GPXProvider((ElevationHandler) null)).parseGpxKmlOrKmz(List.of("plain text".getBytes(StandardCharsets.UTF_8)));
			// This AssertionError is not a HandlerStatusException, so it escapes the catch and
			// fails the test whenever parsing succeeds.
			throw new AssertionError("read plain text");
		} catch (org.welvavio.common.dispatch.HandlerStatusException e) {
			assertEquals(400, e.getStatus());
		}
	}

	@Test
	public void restOutAnswersWithTheExportFile() {
		IJSONObject params = RuntimeProperties.getJSONProvider().getJSONObject();
		params.put("state", COLLECTION);
		params.put("format", "KML");
		params.put("filename", "my trip");
		// This request call takes a params object directly. It sends the collection as state,
		// along with the format and filename that decide the headers checked below.
		CTResponse response = request("POST", "/rest/out", params);
		assertEquals(200, response.getStatus());
		assertEquals("application/vnd.google-earth.kml+xml", response.getHeader("Content-Type"));
		assertTrue(response.getHeader("Content-Disposition").contains(".kml"));
		String body = new String(response.getContents(), StandardCharsets.UTF_8);
		assertTrue(body, body.contains("<kml") && body.contains("<name>Camp</name>") && body.contains("<name>Trail</name>"));
	}
}
