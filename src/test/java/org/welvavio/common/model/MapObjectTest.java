/*
 * Checks that map objects survive a GeoJSON round trip and that ClientState sorts parsed features
 * by class. LocatorGroup, Shape and DownstreamBackendMediaObject are each written with toGeoJSON
 * and read into a new instance, comparing fields; the Shape test also pins the order in which
 * fromGeoJSON reads geometry and properties. The ClientState test builds a state from a feature
 * collection, serialises it into a second state, then merges and removes, checking the list kept
 * for each class.
 */
package org.welvavio.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.welvavio.base.gpx.WayType;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

public class MapObjectTest {

	private static IJSONObject json(String text) {
		return RuntimeProperties.getJSONProvider().getJSONObject(text);
	}

	@Test
	public void mapObjectRoundTrip() {
		LocatorGroup group = new LocatorGroup();
		// The GeoJSON key title fills the label and stroke fills the color, as the getters on the
		// copy show.
		group.fromGeoJSON(json("{\"id\":\"G1\",\"properties\":{\"class\":\"LocatorGroup\",\"code\":\"K6ABC\",\"title\":\"T1\",\"stroke\":\"#FF0000\",\"timeout\":30,\"trackLength\":500,\"hideAfter\":60}}"));
		IJSONObject written = group.toGeoJSON();
		// The class name is written back under properties.class.
		assertEquals("LocatorGroup", written.getJSONObject("properties").getString("class"));

		LocatorGroup copy = new LocatorGroup();
		copy.fromGeoJSON(written);
		assertEquals("G1", copy.getId());
		assertEquals("K6ABC", copy.getCode());
		assertEquals("T1", copy.getLabel());
		assertEquals("#FF0000", copy.getColor());
		assertEquals(Integer.valueOf(30), copy.getTimeout());
		assertEquals(Integer.valueOf(500), copy.getTrackLength());
		assertEquals(Integer.valueOf(60), copy.getHideAfter());
	}

	@Test
	public void geometryMapObjectRoundTripReadsGeometryBeforeProperties() {
		Shape shape = new Shape();
		shape.fromGeoJSON(json("{\"id\":\"S1\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[-120,38],[-119,39]]},"
				+ "\"properties\":{\"class\":\"Shape\",\"title\":\"Trail\",\"folderId\":\"F1\",\"gpstype\":\"ROUTE\",\"stroke-opacity\":0.5}}"));
		// gpstype lands on the way because the geometry was read first.
		assertEquals(WayType.ROUTE, shape.getWay().getGpstype());

		Shape copy = new Shape();
		// The copy gets id, label, folder and both points of the way back.
		copy.fromGeoJSON(shape.toGeoJSON(0L));
		assertEquals("S1", copy.getId());
		assertEquals("Trail", copy.getLabel());
		assertEquals("F1", copy.getFolderId());
		// stroke-opacity 0.5 in GeoJSON reads back as 50 from getStrokeOpacity, so the model holds
		// it scaled by 100.
		assertEquals(Float.valueOf(50f), copy.getStrokeOpacity());
		assertEquals(2, copy.getWay().getLatLngCoordinates().length);
	}

	@Test
	public void clientStateGroupsByClassAndRemovesInstances() {
		// Four features: one with geometry but no class, a Folder, a UserAccount and a Clue linked
		// to assignment A1.
		ClientState state = new ClientState(json("{\"type\":\"FeatureCollection\",\"features\":["
				+ "{\"id\":\"S1\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[0,0],[1,1]]},\"properties\":{\"title\":\"no class\"}},"
				+ "{\"id\":\"F1\",\"properties\":{\"class\":\"Folder\",\"title\":\"Teams\"}},"
				+ "{\"id\":\"X1\",\"properties\":{\"class\":\"UserAccount\"}},"
				+ "{\"id\":\"C1\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[1,2]},\"properties\":{\"class\":\"Clue\",\"description\":\"jacket\",\"assignmentId\":\"A1\"}}]}"));
		// The classless feature is counted as a Shape, and the UserAccount feature leaves its
		// class list empty.
		assertEquals(1, state.get("Shape").size());
		assertEquals("Teams", ((Folder) state.get("Folder").get(0)).getLabel());
		assertTrue(state.get("UserAccount").isEmpty());
		Clue clue = (Clue) state.get("Clue").get(0);
		assertEquals("A1", clue.getAssignmentId());

		ClientState other = new ClientState(state.toGeoJSON());
		// The re-serialised state holds 3 features: Shape, Folder and Clue.
		assertEquals(3, other.toGeoJSON().getJSONArray("features").size());
		state.addAll(other);
		// addAll appends the other state's Clue, a separate instance, so the Clue list has two.
		assertEquals(2, state.get("Clue").size());
		// Both clues have id C1, yet only one goes, and the one left is not the instance passed
		// in.
		state.remove("Clue", Collections.<MapObject>singletonList(clue));
		assertEquals(1, state.get("Clue").size());
		assertTrue(state.get("Clue").get(0) != clue);
	}

	@Test
	public void mediaObjectRoundTripKeepsSyncStateAndNormalisesFormat() {
		DownstreamBackendMediaObject media = new DownstreamBackendMediaObject();
		media.setId("B1");
		media.setCreator("A1");
		// The format is set in upper case; the copy reads back jpg and the MIME type image/jpeg.
		media.setFormat("JPG");
		media.setLat(38.5);
		media.setHeading(270);
		media.setEXIFCreated(1000L);
		media.setMediaIsReady(true);
		media.setState(DownstreamBackendMediaObject.State.PENDING_BINARY);

		DownstreamBackendMediaObject copy = new DownstreamBackendMediaObject();
		copy.fromGeoJSON(media.toGeoJSON());
		assertEquals("B1", copy.getId());
		assertEquals("A1", copy.getCreator());
		assertEquals("jpg", copy.getFormat());
		assertEquals("image/jpeg", copy.getMimeType());
		assertEquals(Double.valueOf(38.5), copy.getLat());
		// Only latitude was set, so longitude reads back null.
		assertNull(copy.getLng());
		assertEquals(Integer.valueOf(270), copy.getHeading());
		assertEquals(Long.valueOf(1000L), copy.getEXIFCreated());
		assertTrue(copy.mediaIsReady());
		assertEquals(DownstreamBackendMediaObject.State.PENDING_BINARY, copy.getState());
	}
}
