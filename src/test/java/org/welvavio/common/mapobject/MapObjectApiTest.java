/*
 * Drives the map API v1 routes end to end through the dispatcher built by MapRoutesFixture, where
 * M1 belongs to the acting account and M2 is another account's map shared by URL. Each test posts
 * GeoJSON features, then reads them back with GET …/since/<timestamp>, feeding the timestamp of
 * one reply into the next read so that only later changes come back. The short sleeps put each
 * later write strictly after that timestamp. Write routes on M2 are expected to answer 403, and
 * unknown objects or classes 400. The locator test skips HTTP, feeds fixes to the LocatorGroup
 * service directly, then checks both the DAO and a since reply.
 */
package org.welvavio.common.mapobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.welvavio.base.model.Waypoint;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.model.Locator;
import org.welvavio.common.model.Marker;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.location.LocatorGroupService;

/**
 * The map API v1 routes: objects created, read since a time, updated and deleted, with the map's
 * permission checked and assignment children linked.
 */
public class MapObjectApiTest extends MapRoutesFixture {

	@Test
	public void markersAndShapesAreCreatedReadSinceUpdatedAndDeleted() throws Exception {
		// Both objects are created on M1, the writable map; each reply carries the new server id,
		// and every later call uses it.
		IJSONObject marker = api("POST", "/api/v1/map/M1/Marker", POINT);
		IJSONObject shape = api("POST", "/api/v1/map/M1/Shape", LINE);
		String markerId = marker.getString("id");
		assertEquals("Camp", marker.getJSONObject("properties").getString("title"));

		// Since 0 returns the whole map, so both features just created are in state.features.
		IJSONObject all = api("GET", "/api/v1/map/M1/since/0", null);
		assertEquals(2, all.getJSONObject("state").getJSONArray("features").size());
		// This reply's timestamp is the cut-off for the next since read; the 5 ms sleep makes the
		// update below land strictly after it.
		long seen = all.getLong("timestamp");
		Thread.sleep(5);

		// The update is a fresh parse of POINT with the id set and the title changed, posted to
		// the /Marker/<id> route of the same map.
		IJSONObject update = RuntimeProperties.getJSONProvider().getJSONObject(POINT);
		update.put("id", markerId);
		update.getJSONObject("properties").put("title", "Base camp");
		api("POST", "/api/v1/map/M1/Marker/" + markerId, update.toString());
		// Only the changed marker comes back since seen, and with no delete in that window the
		// reply has no ids member at all.
		IJSONObject changed = api("GET", "/api/v1/map/M1/since/" + seen, null);
		assertEquals(List.of("Base camp"), titles(changed.getJSONObject("state")));
		assertFalse(changed.has("ids", true));
		assertEquals("Base camp", api("GET", "/api/v1/map/M1/Marker/" + markerId, null).getJSONObject("properties").getString("title"));
		// LINE's second point is [-120.01, 38.02] in GeoJSON longitude-first order, so index 0
		// reads the unchanged longitude of the stored shape.
		assertEquals(-120.01, api("GET", "/api/v1/map/M1/Shape/" + shape.getString("id"), null).getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(1).getDouble(0), 1e-9);

		// A new cut-off and another sleep, so the since read below sees only the delete.
		seen = changed.getLong("timestamp");
		Thread.sleep(5);
		api("DELETE", "/api/v1/map/M1/Shape/" + shape.getString("id"), null);
		// after a delete the reply lists every remaining id, so the client can drop the others
		IJSONObject afterDelete = api("GET", "/api/v1/map/M1/since/" + seen, null);
		// Once a delete happened after the cut-off, ids lists the surviving id of every class: the
		// marker under Marker and an empty array under Shape.
		assertEquals(List.of(markerId), afterDelete.getJSONObject("ids").getJSONArray("Marker").toList());
		assertEquals(0, afterDelete.getJSONObject("ids").getJSONArray("Shape").size());
		// request is used instead of api here because api would fail on anything but 200; the
		// deleted shape answers 400 to both a read and a second delete.
		assertEquals(400, request("GET", "/api/v1/map/M1/Shape/" + shape.getString("id"), (String) null).getStatus());
		assertEquals(400, request("DELETE", "/api/v1/map/M1/Shape/" + shape.getString("id"), (String) null).getStatus());
		// the objects of one map are not reached through another
		assertEquals(400, request("GET", "/api/v1/map/M2/Marker/" + markerId, (String) null).getStatus());
	}

	@Test
	public void writesNeedWritePermission() {
		String markerId = api("POST", "/api/v1/map/M1/Marker", POINT).getString("id");
		IJSONObject moved = RuntimeProperties.getJSONProvider().getJSONObject(POINT);
		moved.put("id", markerId);

		// M2 is readable only
		assertEquals(0, api("GET", "/api/v1/map/M2/since/0", null).getJSONObject("state").getJSONArray("features").size());
		// Create, update and delete on M2 all answer 403, while a read of an M1 object through M2
		// answers 400 in the test above; the DAO counts then confirm nothing reached M2 and the M1
		// marker survived.
		assertEquals(403, request("POST", "/api/v1/map/M2/Marker", POINT).getStatus());
		assertEquals(403, request("POST", "/api/v1/map/M2/Marker/" + markerId, moved.toString()).getStatus());
		assertEquals(403, request("DELETE", "/api/v1/map/M2/Marker/" + markerId, (String) null).getStatus());
		assertEquals(0, dao.getMapObjects(Marker.class, "M2").size());
		assertEquals(1, dao.getMapObjects(Marker.class, "M1").size());
		// An unknown class name in the route is refused with 400 even on the writable map.
		assertEquals(400, request("POST", "/api/v1/map/M1/Nothing", POINT).getStatus());
	}

	@Test
	public void assignmentLinksItsCluesAndReleasesThemWhenDeleted() throws Exception {
		String assignmentId = api("POST", "/api/v1/map/M1/Assignment", "{\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[-120,38],[-120,38.01],[-120.01,38.01],[-120,38]]]},"
				+ "\"properties\":{\"class\":\"Assignment\",\"number\":\"101\",\"title\":\"101 A\"}}").getString("id");
		// A format template whose %s becomes the assignmentId, so the same clue body can name
		// either the real assignment or an id the map does not have.
		String clue = "{\"geometry\":{\"type\":\"Point\",\"coordinates\":[-120.005,38.005]},\"properties\":{\"class\":\"Clue\",\"description\":\"jacket\",\"assignmentId\":\"%s\"}}";
		String clueId = api("POST", "/api/v1/map/M1/Clue", String.format(clue, assignmentId)).getString("id");
		assertEquals(assignmentId, api("GET", "/api/v1/map/M1/Clue/" + clueId, null).getJSONObject("properties").getString("assignmentId"));
		// a clue naming no assignment of the map is saved without one
		assertNull(api("POST", "/api/v1/map/M1/Clue", String.format(clue, "gone")).getJSONObject("properties").getString("assignmentId"));

		// Taking the timestamp before the delete makes the next since read show only what the
		// delete changed.
		long seen = api("GET", "/api/v1/map/M1/since/0", null).getLong("timestamp");
		Thread.sleep(5);
		// Deleting the assignment also rewrites its clue: the since reply holds just that clue
		// with assignmentId cleared, and ids shows no Assignment left.
		api("DELETE", "/api/v1/map/M1/Assignment/" + assignmentId, null);
		IJSONObject changed = api("GET", "/api/v1/map/M1/since/" + seen, null);
		IJSONArray features = changed.getJSONObject("state").getJSONArray("features");
		assertEquals(1, features.size());
		assertEquals(clueId, features.getJSONObject(0).getString("id"));
		assertNull(features.getJSONObject(0).getJSONObject("properties").getString("assignmentId"));
		assertEquals(0, changed.getJSONObject("ids").getJSONArray("Assignment").size());
	}

	/**
	 * GeoJSON puts longitude before latitude, so the arguments are written in swapped order into
	 * the coordinates array.
	 */
	static Waypoint at(double lat, double lng) {
		Waypoint waypoint = new Waypoint();
		waypoint.fromGeoJSON(RuntimeProperties.getJSONProvider().getJSONObject("{\"type\":\"Point\",\"coordinates\":[" + lng + "," + lat + "]}"));
		return waypoint;
	}

	@Test
	public void locatorGroupAppendsFixesAndRestartsTheTrackAfterAJump() {
		api("POST", "/api/v1/map/M1/LocatorGroup", "{\"properties\":{\"class\":\"LocatorGroup\",\"code\":\"K6ABC\",\"title\":\"T1\"}}");
		// The service is looked up from the map object service so fixes can be fed without going
		// through a route.
		LocatorGroupService groups = (LocatorGroupService) mapObjects.getService("LocatorGroup");

		// Both device ids carry the group code K6ABC, one in lower case, and still update a single
		// locator labelled with the group title plus the suffix, T1-7, whose track grows to two
		// points.
		groups.updatePosition("K6ABC-7", at(38.0, -120.0));
		groups.updatePosition("k6abc-7", at(38.001, -120.0));
		List<Locator> locators = dao.getMapObjects(Locator.class, "M1");
		assertEquals(1, locators.size());
		assertEquals("T1-7", locators.get(0).getLabel());
		assertEquals(2, locators.get(0).getWay().getLatLngCoordinates().length);

		// 110 km away: the track starts again from the new fix
		groups.updatePosition("K6ABC-7", at(39.0, -120.0));
		// The reset track holds only the new fix, read in latitude-longitude order, so index 0 is
		// 39.0.
		double[][] track = dao.getMapObjects(Locator.class, "M1").get(0).getWay().getLatLngCoordinates();
		assertEquals(1, track.length);
		assertEquals(39.0, track[0][0], 1e-9);
		// The locator also appears in a since 0 reply under its label T1-7.
		assertTrue(api("GET", "/api/v1/map/M1/since/0", null).getJSONObject("state").toString().contains("T1-7"));
	}
}
