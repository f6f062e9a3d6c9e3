/*
 * Exercises SQLiteDAO over a fresh in-memory SQLite source in strict mode. Before each test one
 * account, A1, is saved with the flag true, and the tests read it back as the offline account;
 * they then save, read, update and delete maps, tracks, bookmark relations and markers through the
 * DAO's lookups. Map objects carry a tenant, the map id, and a timestamp, which the since query
 * compares strictly. Deletes are noted per tenant, so hasMapObjectsDeletedSince can report them
 * afterwards.
 */
package org.welvavio.compatibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dao.HashMapUpdatedCache;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.Marker;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserAccountMapRel;
import org.welvavio.common.model.UserTrack;
import org.welvavio.common.model.UserTrackSummary;

public class SQLiteDAOTest {
	private SQLiteJDBCSource source;
	private SQLiteDAO dao;
	private UserAccount account;

	@Before
	public void store() {
		source = SQLiteJDBCSource.getInMemoryDatabase();
		source.setStrictMode(true);
		dao = new SQLiteDAO(source, new HashMapUpdatedCache());
		account = new UserAccount();
		// The email comes from the GeoJSON properties while name and auth key are set directly;
		// all three come back from getOfflineAccount.
		account.fromGeoJSON(RuntimeProperties.getJSONProvider().getJSONObject("{\"id\":\"A1\",\"properties\":{\"email\":\"a@example.org\"}}"));
		account.setName("alice");
		account.setAuthKey("secret");
		dao.saveAccount(account, true);
	}

	@Test
	public void migrationsRunTwiceAndSettingsPersist() {
		// Running the migrations again on the already set up database leaves user_version at 1.
		dao.createMigrator().runMigrations(null);
		assertEquals("1", source.query("PRAGMA user_version", null)[0][0]);
		dao.putSetting("visible_tracks", "[]");
		assertEquals("[]", dao.getSetting("visible_tracks", "x"));
		// Putting null removes the setting, so the default x comes back.
		dao.putSetting("visible_tracks", null);
		assertEquals("x", dao.getSetting("visible_tracks", "x"));
	}

	@Test
	public void offlineAccountAndItsObjects() {
		UserAccount offline = dao.getOfflineAccount();
		assertEquals("A1", offline.getId());
		assertEquals("alice", offline.getName());
		assertEquals("secret", offline.getAuthKey());
		assertEquals("a@example.org", offline.getEmail());

		CollaborativeMap map = new CollaborativeMap();
		map.setId("M1");
		map.setTitle("Trailhead");
		// Saved as PENDING under the offline account, the map then counts as its one tenant and
		// shows up in the PENDING query.
		map.setAccount(offline);
		map.setState(AccountObject.State.PENDING);
		dao.saveAccountObject(map);
		UserTrack track = new UserTrack();
		track.fromGeoJSON(RuntimeProperties.getJSONProvider().getJSONObject(
				"{\"id\":\"T1\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[1,2],[3,4]]},\"properties\":{\"title\":\"Walk\",\"accountId\":\"A1\"}}"));
		dao.saveAccountObject(track);

		assertEquals("Trailhead", dao.getAccountObject(CollaborativeMap.class, "M1").getTitle());
		assertEquals(1, dao.getOfflineAccount().getTenants().size());
		assertEquals(1, dao.getAccountObjectsByState(CollaborativeMap.class, AccountObject.State.PENDING).size());
		assertEquals(2, dao.getAccountObject(UserTrack.class, "T1").getWay().getLatLngCoordinates().length);
		// The summary is read from the stored track and carries its title.
		UserTrackSummary summary = dao.getAccountObjects(UserTrackSummary.class, offline).get(0);
		assertEquals("Walk", summary.getTitle());
		assertNotNull(dao.getGenericObject(CollaborativeMap.class, "M1"));

		map.setTitle("Summit");
		map.setState(AccountObject.State.SYNCED);
		// Saving again as SYNCED with a new title updates the same row and drops it from the
		// PENDING query.
		dao.saveAccountObject(map);
		assertEquals("Summit", dao.getAccountObject(CollaborativeMap.class, "M1").getTitle());
		assertTrue(dao.getAccountObjectsByState(CollaborativeMap.class, AccountObject.State.PENDING).isEmpty());
		dao.deleteAccountObject(map);
		assertNull(dao.getAccountObject(CollaborativeMap.class, "M1"));

		// Deleting the account also removes its track T1.
		dao.deleteAccount(offline);
		assertNull(dao.getOfflineAccount());
		assertNull(dao.getAccountObject(UserTrack.class, "T1"));
	}

	@Test
	public void bookmarksLinkTheirMap() {
		CollaborativeMap map = new CollaborativeMap();
		map.setId("M2");
		map.setAccount(account);
		dao.saveAccountObject(map);
		UserAccountMapRel rel = new UserAccountMapRel();
		rel.setId("R1");
		rel.setAccount(account);
		rel.setMapId("M2");
		rel.setType(10);
		dao.saveAccountRel(rel);

		// Reading the relation back loads its map through mapId, and the relation shows among the
		// offline account's map rels.
		UserAccountMapRel back = dao.getAccountRel(UserAccountMapRel.class, "R1");
		assertEquals("M2", back.getMap().getId());
		assertEquals("A1", back.getAccountId());
		assertEquals(1, dao.getOfflineAccount().getMapRels().size());
		dao.deleteAccountRel(back);
		assertTrue(dao.getAccountRels(UserAccountMapRel.class).isEmpty());
	}

	@Test
	public void mapObjectsSinceAndDeleted() throws Exception {
		Marker marker = new Marker();
		marker.fromGeoJSON(RuntimeProperties.getJSONProvider().getJSONObject(
				"{\"id\":\"K1\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[-120,38]},\"properties\":{\"class\":\"Marker\",\"title\":\"Camp\"}}"));
		// No map M3 is saved, yet the marker is stored and found under tenant M3.
		marker.setTenant("M3");
		marker.setTimestamp(1000L);
		dao.saveMapObject(marker);

		assertEquals("Camp", dao.getMapObject(Marker.class, "K1").getLabel());
		assertEquals(1, dao.getMapObjects(Marker.class, "M3").size());
		// The since query is strict: timestamp 1000 comes back for 999 but not for 1000.
		assertEquals(1, dao.getMapObjectsSince(Marker.class, "M3", 999).size());
		assertTrue(dao.getMapObjectsSince(Marker.class, "M3", 1000).isEmpty());
		// Nothing has been deleted, so even since 0 answers false.
		assertFalse(dao.hasMapObjectsDeletedSince("M3", 0L));

		// Taken 1 ms back so that a delete in the same millisecond still lies after it.
		long before = System.currentTimeMillis() - 1;
		dao.deleteMapObject(marker);
		assertNull(dao.getMapObject(Marker.class, "K1"));
		assertTrue(dao.hasMapObjectsDeletedSince("M3", before));
		Thread.sleep(2);
		// After 2 ms the delete lies before the current time; another tenant never sees it at all.
		assertFalse(dao.hasMapObjectsDeletedSince("M3", System.currentTimeMillis()));
		assertFalse(dao.hasMapObjectsDeletedSince("other", 0L));
	}
}
