/*
 * Loads Way and Waypoint objects from GeoJSON and checks coordinate order, appended points,
 * waypoints, distance and output.
 */
package org.welvavio.base.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welvavio.base.util.RuntimeProperties;

public class WayTest {

	@Test
	public void lineGeoJsonSwapsToLatLngAndBack() {
		Way way = new Way();
		way.fromGeoJSON(RuntimeProperties.getJSONProvider().getJSONObject(
				"{\"type\":\"LineString\",\"coordinates\":[[-120.5,38.25,1500],[-120.25,38.5]]}"));
		// GeoJSON puts longitude first; getLatLngCoordinates puts latitude first and keeps the
		// third value.
		assertArrayEquals(new double[] {38.25, -120.5, 1500}, way.getLatLngCoordinates()[0], 0);
		// append takes latitude first; the test reads its 5000 back as the third waypoint's time.
		way.append(38.75, -120, 0, 5000L, 0L);
		assertEquals(3, way.makeWaypoints().size());
		assertEquals(Long.valueOf(5000), way.makeWaypoints().get(2).getTime());
		// The second point had only two values, and output writes it back with just those two.
		assertEquals("[-120.25,38.5]", way.toGeoJSON().getJSONArray("coordinates").getJSONArray(1).toString());
	}

	@Test
	public void polygonKeepsItsRing() {
		Way way = new Way();
		way.fromGeoJSON(RuntimeProperties.getJSONProvider().getJSONObject(
				"{\"type\":\"Polygon\",\"coordinates\":[[[-120,38],[-119,38],[-119,39],[-120,38]]]}"));
		assertTrue(way.isPolygon());
		// The ring keeps its repeated closing vertex, so four coordinates come back for three
		// corners.
		assertEquals(4, way.getLatLngCoordinates().length);
		assertEquals("Polygon", way.toGeoJSON().getString("type"));
		assertEquals(4, way.toGeoJSON().getJSONArray("coordinates").getJSONArray(0).size());
	}

	@Test
	public void waypointDistanceAndGeoJson() {
		Waypoint a = new Waypoint();
		a.fromGeoJSON(RuntimeProperties.getJSONProvider().getJSONObject("{\"type\":\"Point\",\"coordinates\":[0,0]}"));
		Waypoint b = new Waypoint();
		b.fromGeoJSON(RuntimeProperties.getJSONProvider().getJSONObject("{\"type\":\"Point\",\"coordinates\":[0,1,250,7]}"));
		// one degree of latitude on the app's sphere
		assertEquals(111319.5, a.distanceFrom(b), 1);
		assertEquals("[0,1,250,7]", b.toGeoJSON().getJSONArray("coordinates").toString());
		assertEquals(0, b.distanceFrom(b.clone()), 0);
	}
}
