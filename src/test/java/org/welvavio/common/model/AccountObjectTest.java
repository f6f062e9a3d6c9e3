/*
 * Checks the GeoJSON conversions and helpers of account-level model objects: UserTrack,
 * UserAccountMapRel, CollaborativeMap access, and UserAccount feature flags and group rels. Round
 * trips write an object with toGeoJSON and read the result into a fresh instance with fromGeoJSON,
 * so one test covers both directions. The json helper parses text through the runtime JSON
 * provider, while track and account build minimal objects for the comparator and access tests.
 */
package org.welvavio.common.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.welvavio.base.model.Way;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

public class AccountObjectTest {

	private static IJSONObject json(String text) {
		return RuntimeProperties.getJSONProvider().getJSONObject(text);
	}

	@Test
	public void accountObjectRoundTripKeepsPropertiesAndGeometry() {
		UserTrack track = new UserTrack();
		track.fromGeoJSON(json("{\"type\":\"Feature\",\"id\":\"T1\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[-120,38],[-119.5,38.5]]},"
				+ "\"properties\":{\"accountId\":\"A1\",\"folderId\":\"F1\",\"title\":\"Ridge\",\"description\":\"d\",\"updated\":5,\"timestamp\":4}}"));

		UserTrack copy = new UserTrack();
		// With the flag true the geometry is written too, so the copy gets every property plus the
		// way; GeoJSON [-119.5, 38.5] reads back as latitude 38.5, longitude -119.5.
		copy.fromGeoJSON(track.toGeoJSON(true));
		assertEquals("T1", copy.getId());
		assertEquals("A1", copy.getAccountId());
		assertEquals("F1", copy.getFolderId());
		assertEquals("Ridge", copy.getTitle());
		assertEquals("d", copy.getDescription());
		assertEquals(5L, copy.getUpdated());
		assertEquals(4L, copy.getTimestamp());
		assertArrayEquals(new double[] {38.5, -119.5}, copy.getWay().getLatLngCoordinates()[1], 0);
		// Without the flag no geometry is written; a partial update keeps what it does not name.
		assertNull(track.toGeoJSON().getJSONObject("geometry"));
		// The patch names only the title, so id T1 and folder F1 from the earlier read survive.
		copy.fromGeoJSON(json("{\"properties\":{\"title\":\"New\"}}"));
		assertEquals("T1", copy.getId());
		assertEquals("F1", copy.getFolderId());
		assertEquals("New", copy.getTitle());
	}

	@Test
	public void updatedComparatorPutsNewestFirstThenTitle() {
		UserTrack a = track("a", 9L);
		UserTrack b = track("b", 5L);
		UserTrack unnamed = track(null, 5L);
		UserTrack never = track("z", null);
		List<UserTrack> tracks = new ArrayList<UserTrack>(Arrays.asList(never, unnamed, b, a));
		// Expected order: a (updated 9) first; then the two with updated 5, b ahead of the
		// untitled one the comparator is told to call Unnamed Track; last the track with no
		// updated time.
		Collections.sort(tracks, new AccountObject.UpdatedComparator("Unnamed Track"));
		assertEquals(Arrays.asList(a, b, unnamed, never), tracks);
	}

	private static UserTrack track(String title, Long updated) {
		UserTrack t = new UserTrack();
		t.setTitle(title);
		t.setUpdated(updated);
		t.setWay(new Way());
		return t;
	}

	@Test
	public void relationRoundTrip() {
		UserAccountMapRel rel = new UserAccountMapRel();
		rel.fromGeoJSON(json("{\"id\":\"R1\",\"properties\":{\"accountId\":\"A1\",\"mapId\":\"M1\",\"folderId\":\"F1\",\"permission\":16}}"));
		CollaborativeMap map = new CollaborativeMap();
		map.setTitle("Base camp");
		rel.setMap(map);

		// Writing adds the linked map's title to the properties, but reading that back does not
		// rebuild a map object, so getMap on the copy is null.
		IJSONObject written = rel.toGeoJSON();
		assertEquals("Base camp", written.getJSONObject("properties").getString("title"));
		UserAccountMapRel copy = new UserAccountMapRel();
		copy.fromGeoJSON(written);
		assertEquals("R1", copy.getId());
		assertEquals("A1", copy.getAccountId());
		assertEquals("M1", copy.getMapId());
		assertEquals("F1", copy.getFolderId());
		// The permission property comes back through getType.
		assertEquals(16, copy.getType());
		assertSame(null, copy.getMap());
	}

	@Test
	public void mapAccessComesFromSharingOwnerAndBookmarks() {
		CollaborativeMap map = new CollaborativeMap();
		map.setId("M1");
		map.setAccountId("OWNER");
		map.setSharing(CollaborativeMap.Sharing.SECRET);
		UserAccount stranger = account("X");
		// Under SECRET sharing a stranger with no relation gets 0, while the owner gets 40.
		assertEquals(0, map.authUser(stranger));
		assertEquals(40, map.authUser(account("OWNER")));
		UserAccountMapRel rel = new UserAccountMapRel();
		// The relation names m1 in lower case yet grants its type 12 on map M1, so matching the
		// map id ignores case.
		rel.setMapId("m1");
		rel.setType(12);
		stranger.getMapRels().add(rel);
		assertEquals(12, map.authUser(stranger));
		map.setSharing(CollaborativeMap.Sharing.URL);
		// Under URL sharing even a null user gets 10.
		assertEquals(10, map.authUser(null));
		assertEquals("Update but not delete", Permission.getAccessText(12));
	}

	@Test
	public void accountFlagsAndTeamFeatureGroup() {
		UserAccount ua = new UserAccount();
		ua.fromGeoJSON(json("{\"id\":\"A1\",\"properties\":{\"featureFlags\":[\"Photowaypoints\"]}}"));
		UserAccount copy = new UserAccount();
		copy.fromGeoJSON(ua.toGeoJSON());
		assertEquals(true, copy.isFeatureFlagEnabled("Photowaypoints"));
		assertEquals(false, copy.isFeatureFlagEnabled("Other"));

		UserAccountGroupRel rel = new UserAccountGroupRel();
		rel.fromGeoJSON(json("{\"id\":\"G\",\"properties\":{\"referenceAccountId\":\"TEAM\",\"type\":16,\"featuresId\":\"pro\"}}"));
		ua.addGroupRel(rel);
		// The group relation carries featuresId pro: getFeatureGroupID(false) ignores it and
		// answers free, while true picks it up.
		assertEquals("free", ua.getFeatureGroupID(false));
		assertEquals("pro", ua.getFeatureGroupID(true));
		assertEquals(true, FeatureGroup.get(ua).isPro());
		// FeatureGroup.get reports pro, yet features(false), which leaves the team group out, has
		// no offline data.
		assertEquals(false, ua.features(false).isOfflineData());
	}

	private static UserAccount account(String id) {
		UserAccount ua = new UserAccount();
		ua.setId(id);
		return ua;
	}
}
