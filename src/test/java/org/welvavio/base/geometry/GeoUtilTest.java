/*
 * Round-trips points, lines and polygons through WKB and GeoJSON with GeoUtil, compares
 * coordinates exactly, and checks polygon areas against ranges.
 */
package org.welvavio.base.geometry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeoUtilTest {
	/**
	 * Each vertex carries four values, longitude and latitude first, so the round trips also check
	 * that the two extra values survive.
	 */
	private final double[][] line = { {-120.5, 38.25, 1500, 1000}, {-120.25, 38.5, 1600, 2000} };
	/**
	 * The ring closes by repeating its first vertex; its three distinct corners make a triangle of
	 * half a square degree.
	 */
	private final double[][] ring = { {-120, 38}, {-119, 38}, {-119, 39}, {-120, 38} };

	@Test
	public void wkbRoundTrip() {
		// A delta of 0 means the decoded coordinates must equal the originals exactly.
		CTPoint point = (CTPoint) GeoUtil.fromWKB(new CTPoint(-120.5, 38.25, 1500, 1000).toWKB());
		assertArrayEquals(new double[] {-120.5, 38.25, 1500, 1000}, point.getCoordinates(), 0);

		CTLineString back = (CTLineString) GeoUtil.fromWKB(new CTLineString(line).toWKB());
		assertArrayEquals(line[1], back.getCoordinates()[1], 0);

		CTPolygon polygon = (CTPolygon) GeoUtil.fromWKB(new CTPolygon(ring).toWKB());
		assertArrayEquals(ring[2], polygon.getExteriorRing()[2], 0);
	}

	@Test
	public void geoJsonRoundTrip() {
		CTLineString back = (CTLineString) GeoUtil.fromGeoJSON(new CTLineString(line).toGeoJSON());
		assertEquals(2, back.getCoordinates().length);
		assertArrayEquals(line[0], back.getCoordinates()[0], 0);

		CTPolygon polygon = (CTPolygon) GeoUtil.fromGeoJSON(new CTPolygon(ring).toGeoJSON());
		assertArrayEquals(ring[1], polygon.getExteriorRing()[1], 0);
		// a half-degree-square triangle near 38.5N: about 4.8 km2
		double area = polygon.area();
		assertTrue(String.valueOf(area), area > 4.7e9 && area < 4.9e9);
		// the same triangle across the equator
		area = new CTPolygon(new double[][] { {-120, -0.5}, {-119, -0.5}, {-119, 0.5}, {-120, -0.5} }).area();
		assertTrue(String.valueOf(area), area > 6.0e9 && area < 6.3e9);
	}
}
