/*
 * Starts one local backend for the whole class and, for each test, a TestDevice in a fresh
 * temporary folder signed in against it, then drives the account and relation API routes. Tests
 * create and list folders, share a map from one device to another by access code, and check that
 * requests without an account, or for another account's objects, are refused. The upstream server
 * setting is global, so each device sets it to the backend's URL and stopBackend clears it before
 * stopping.
 */
package org.welvavio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.TestDevice;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserAccountMapRel;
import org.welvavio.common.model.UserFolder;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.standin.BackendStandIn;

/**
 * The account and bookmark routes through the RequestDispatcher of a signed-in device, with the
 * backend stand-in behind it.
 */
public class AccountRoutesTest {
	/**
	 * Shared by every test in the class; started once before them all and stopped after.
	 */
	static BackendStandIn backend;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = new BackendStandIn(0).start();
	}

	@AfterClass
	public static void stopBackend() throws Exception {
		RuntimeProperties.setUpstreamServer(null);
		backend.stop();
	}

	private TestDevice signedIn(String name) throws Exception {
		// Set first, so both the new device and its sign-in use the backend's URL.
		RuntimeProperties.setUpstreamServer(backend.getUrl());
		TestDevice device = new TestDevice(folder.newFolder(name));
		device.signIn(backend.getUrl() + "/app/activate/mobile");
		return device;
	}

	@Test
	public void accountObjectsAreCreatedAndListed() throws Exception {
		TestDevice device = signedIn("a");
		String aid = device.dao.getOfflineAccount().getId();
		String id = device.api("POST", "/api/v1/acct/" + aid + "/UserFolder", "{\"properties\":{\"title\":\"Trips\"}}").getString("id");
		// A newly created object is PENDING in the local dao, yet the listing, the single read and
		// the account read already return it.
		assertEquals(AccountObject.State.PENDING, device.dao.getAccountObject(UserFolder.class, id).getState());
		assertEquals(List.of("Trips"), titles(device.api("GET", "/api/v1/acct/" + aid + "/UserFolder", null)));
		assertEquals("Trips", device.api("GET", "/api/v1/acct/" + aid + "/UserFolder/" + id, null).getJSONObject("properties").getString("title"));
		assertEquals(List.of("Trips"), titles(device.api("GET", "/api/v1/acct/" + aid, null).getJSONObject("objects")));
	}

	@Test
	public void mapsAreBookmarkedWithTheAccessTheyGiveAndNoMore() throws Exception {
		TestDevice owner = signedIn("owner");
		String ownerId = owner.dao.getOfflineAccount().getId();
		String made = owner.api("POST", "/api/v1/acct/" + ownerId + "/CollaborativeMap", "{\"properties\":{\"title\":\"Shared\",\"sharing\":\"URL\"}}").getString("id");
		String mapId = owner.api.pushPendingMap(owner.dao.getAccountObject(CollaborativeMap.class, made)).getId();
		// The code is generated with permission 16, the level authUser reports after the code is
		// used.
		String code = owner.handler.handleGenerateAccessCode(mapId, 16).getSecond().getString("id");

		TestDevice device = signedIn("reader");
		UserAccount me = device.dao.getOfflineAccount();
		IJSONObject rel = device.api("POST", "/api/v1/rel/UserAccountMapRel", "{\"properties\":{\"mapId\":\"" + mapId + "\"}}");
		// Bookmarking without a code grants permission 10, which lets the device read the map but
		// not delete it: the delete below gets 403 and the map remains.
		assertEquals(10, (int) rel.getJSONObject("properties").getInteger("permission"));
		CollaborativeMap map = device.dao.getAccountObject(CollaborativeMap.class, mapId);
		assertEquals("Shared", map.getTitle());
		assertEquals(10, map.authUser(device.dao.getOfflineAccount()));
		// reading gives no right to delete
		assertEquals(403, device.request("DELETE", "/api/v1/acct/" + ownerId + "/CollaborativeMap/" + mapId, null).getStatus());
		assertNotNull(device.dao.getAccountObject(CollaborativeMap.class, mapId));

		// the access code, as the app's bookmark dialog sends it
		Pair<String, IJSONObject> withCode = device.handler.handleBookmarkMapRequest("", mapId, null, code, me);
		assertNull(withCode.getFirst());
		assertEquals(16, device.dao.getAccountObject(CollaborativeMap.class, mapId).authUser(device.dao.getOfflineAccount()));
		assertEquals(1, device.dao.getAccountRels(UserAccountMapRel.class).size());
		// A wrong code returns this error message as the pair's first element.
		assertEquals("No permissions or map not found", device.handler.handleBookmarkMapRequest("", mapId, null, "WRONG", me).getFirst());
	}

	@Test
	public void requestsWithoutAnAccountAreRefused() throws Exception {
		RuntimeProperties.setUpstreamServer(backend.getUrl());
		TestDevice device = new TestDevice(folder.newFolder("none"));
		// Without a signed-in account, reads answer 401 while the folder create answers 404.
		assertEquals(401, device.request("GET", "/api/v1/acct/A1", null).getStatus());
		assertEquals(404, device.request("POST", "/api/v1/acct/A1/UserFolder", "{\"properties\":{\"title\":\"Trips\"}}").getStatus());
		assertEquals(401, device.request("GET", "/api/v1/acct/A1/UserFolder", null).getStatus());
		// an object left by another account is not handed out
		UserFolder left = new UserFolder();
		left.setId("F1");
		left.setAccountId("A1");
		device.dao.saveAccountObject(left);
		// A folder stored locally under account A1 is refused with 403 to this device, which has
		// no account.
		assertEquals(403, device.request("GET", "/api/v1/acct/A1/UserFolder/F1", null).getStatus());
		UserAccount other = new UserAccount();
		other.setId("A1");
		device.dao.saveAccount(other, false);
		UserAccountMapRel bookmark = new UserAccountMapRel();
		bookmark.setId("R1");
		bookmark.setAccount(other);
		device.dao.saveAccountRel(bookmark);
		// Even with the account and its bookmark saved locally, the device is still not signed in,
		// and the relation read gets 401.
		assertEquals(401, device.request("GET", "/api/v1/rel/UserAccountMapRel/R1", null).getStatus());
	}

	/**
	 * Collects the title of each feature in a FeatureCollection, in the order the array holds
	 * them.
	 */
	private static List<String> titles(IJSONObject featureCollection) {
		List<String> titles = new ArrayList<>();
		IJSONArray features = featureCollection.getJSONArray("features");
		for (int i = 0; i < features.size(); i++) titles.add(features.getJSONObject(i).getJSONObject("properties").getString("title"));
		return titles;
	}
}
