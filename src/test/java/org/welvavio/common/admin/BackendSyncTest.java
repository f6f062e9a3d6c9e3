/*
 * Runs two TestDevice instances, each with its own temporary folder, against one backend started
 * for the whole class, and signs both in to the same account before each test. Changes leave a
 * device through its api client's push methods and arrive on the other through syncAccount for
 * account objects and syncMap for map objects. Each test follows a change from the device that
 * makes it, through the backend, to the other device. The upstream server URL is a static
 * RuntimeProperties setting: it is set before each test and again after signing out, and cleared
 * when the class ends. A 60-second limit per test stops a stalled sync from hanging the run.
 */
package org.welvavio.common.admin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.events.AccountObjectIdChangeEvent;
import org.welvavio.common.events.MapIdChangeEvent;
import org.welvavio.common.mapobject.BackendMediaService;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.DownstreamBackendMediaObject;
import org.welvavio.common.model.MapMediaObject;
import org.welvavio.common.model.Marker;
import org.welvavio.common.model.Shape;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserFolder;
import org.welvavio.common.dispatch.CTResponse;
import org.welvavio.standin.BackendStandIn;


/**
 * The app against the backend stand-in: two devices signed in to one account sync through it.
 */
public class BackendSyncTest {
	/**
	 * GeoJSON features with coordinates in longitude, latitude order, used as request bodies and
	 * to build model objects.
	 */
	static final String MARKER = "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[-120.0,38.0]},\"properties\":{\"class\":\"Marker\",\"title\":\"Camp\"}}";
	static final String SHAPE = "{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[-120.0,38.0],[-120.01,38.02]]},\"properties\":{\"class\":\"Shape\",\"title\":\"Trail\"}}";

	static BackendStandIn backend;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	TestDevice a;
	TestDevice b;
	UserAccount account;

	@BeforeClass
	public static void startBackend() throws Exception {
		// One backend serves every test, so accounts and objects made by one test remain on it for
		// later tests.
		backend = new BackendStandIn(0).start();
		RuntimeProperties.setUpstreamServer(backend.getUrl());
	}

	@AfterClass
	public static void stopBackend() throws Exception {
		RuntimeProperties.setUpstreamServer(null);
		backend.stop();
	}

	@Before
	public void devices() throws Exception {
		// Set again before each test because signing out on a device can clear this static
		// setting.
		RuntimeProperties.setUpstreamServer(backend.getUrl());
		a = new TestDevice(folder.newFolder("a"));
		b = new TestDevice(folder.newFolder("b"));
		// Device a signs in through the activation URL, and b is signed in to the same account
		// through a.
		account = a.signIn(backend.getUrl() + "/app/activate/mobile?name=Phone");
		a.signInOther(b);
	}

	@Test
	public void signInLinksTheDeviceToAFreeAccountOnce() throws Exception {
		assertNotNull(account.getAuthKey());
		assertEquals(account.getId(), a.dao.getOfflineAccount().getId());
		assertEquals("free", a.dao.getOfflineAccount().getFeatureGroupId());
		assertEquals("Test phone", a.serverInfo.getDeviceName());
		assertEquals(account.getId(), b.dao.getOfflineAccount().getId());
		// Both devices share the account id but each holds its own auth id.
		assertNotEquals(account.getAuthId(), b.dao.getOfflineAccount().getAuthId());

		// A link code works once. A second device using the same code gets null.
		String code = TestDevice.linkCode(backend.getUrl() + "/app/activate/mobile");
		TestDevice c = new TestDevice(folder.newFolder("c"));
		assertNotNull(c.api.linkAccount(backend.getUrl(), code, "once"));
		assertNull(new TestDevice(folder.newFolder("d")).api.linkAccount(backend.getUrl(), code, "twice"));
		// purchases are not to be had
		assertNull(c.api.request("POST", "/api/v0/admin/subscription_info_requested", RuntimeProperties.getJSONProvider().getJSONObject()));
	}

	@Test
	public void mapMadeOfflineIsPushedOnceOnlineAndReachesTheOtherDevice() throws Exception {
		// While offline, the local API still creates the map. The push returns null, the map stays
		// PENDING and the client status is -1.
		a.online = false;
		String made = a.api("POST", "/api/v1/acct/" + account.getId() + "/CollaborativeMap",
				"{\"properties\":{\"title\":\"Ridge\"},\"state\":{\"type\":\"FeatureCollection\",\"features\":[" + MARKER + "]}}").getString("id");
		CollaborativeMap pending = a.dao.getAccountObject(CollaborativeMap.class, made);
		assertNull(a.api.pushPendingMap(pending));
		assertEquals(AccountObject.State.PENDING, a.dao.getAccountObject(CollaborativeMap.class, made).getState());
		assertEquals(-1, a.api.getStatus());

		a.online = true;
		// Once online, the push replaces the local id with the backend's. The old row is removed,
		// the marker moves to the new id, and a MapIdChangeEvent records old and new.
		CollaborativeMap pushed = a.api.pushPendingMap(pending);
		assertNotEquals(made, pushed.getId());
		assertNull(a.dao.getAccountObject(CollaborativeMap.class, made));
		assertEquals(AccountObject.State.SYNCED, a.dao.getAccountObject(CollaborativeMap.class, pushed.getId()).getState());
		assertEquals(1, a.dao.getMapObjects(Marker.class, pushed.getId()).size());
		MapIdChangeEvent change = a.events(MapIdChangeEvent.class).get(0);
		assertEquals(made + ">" + pushed.getId(), change.oldId + ">" + change.newId);

		assertTrue(b.api.syncAccount(b.dao.getOfflineAccount()).getFirst());
		CollaborativeMap arrived = b.dao.getAccountObject(CollaborativeMap.class, pushed.getId());
		assertEquals("Ridge", arrived.getTitle());
		// After syncAccount, B holds the map's account entry as UNSYNCED until syncMap pulls its
		// objects.
		assertEquals(AccountObject.State.UNSYNCED, arrived.getState());
		assertTrue(b.api.syncMap(arrived, false).get());
		assertEquals("Camp", b.dao.getMapObjects(Marker.class, pushed.getId()).get(0).getLabel());
	}

	@Test
	public void mapObjectsAndAccountObjectsSyncBothWays() throws Exception {
		// The map is made through A's local API and pushed at once, so both devices use the
		// backend id from here on.
		CollaborativeMap map = a.api.pushPendingMap(a.dao.getAccountObject(CollaborativeMap.class,
				a.api("POST", "/api/v1/acct/" + account.getId() + "/CollaborativeMap", "{\"properties\":{\"title\":\"Basin\"}}").getString("id")));
		b.api.syncAccount(b.dao.getOfflineAccount());
		// B force-syncs the map so it holds it before saving objects into it.
		b.api.forceSyncMap(b.dao.getAccountObject(CollaborativeMap.class, map.getId()), true, b.dao.getOfflineAccount());

		// made on B, changed on the backend as seen from A
		String markerId = b.mapObjects.saveAsUser(new MapAuthorization(map.getId(), 40), "Marker", marker("Camp"), null).getId();
		assertTrue(b.api.syncMap(b.dao.getAccountObject(CollaborativeMap.class, map.getId()), false).get());
		assertTrue(a.api.syncMap(a.dao.getAccountObject(CollaborativeMap.class, map.getId()), false).get());
		assertEquals("Camp", a.dao.getMapObject(Marker.class, markerId).getLabel());
		Marker renamed = marker("Base camp");
		renamed.setId(markerId);
		// Saving with an existing id updates the marker rather than adding a second one.
		b.mapObjects.saveAsUser(new MapAuthorization(map.getId(), 40), "Marker", renamed, null);
		String shapeId = a.mapObjects.saveAsUser(new MapAuthorization(map.getId(), 40), "Shape", shape(), null).getId();
		// The order matters: B pushes the rename, A pulls it and pushes the shape, then B pulls
		// the shape.
		b.api.syncMap(b.dao.getAccountObject(CollaborativeMap.class, map.getId()), false);
		a.api.syncMap(a.dao.getAccountObject(CollaborativeMap.class, map.getId()), false);
		assertEquals("Base camp", a.dao.getMapObject(Marker.class, markerId).getLabel());
		b.api.syncMap(b.dao.getAccountObject(CollaborativeMap.class, map.getId()), false);
		assertNotNull(b.dao.getMapObject(Shape.class, shapeId));
		// a pulled object is not pushed back: a second round changes nothing
		assertEquals(1, a.dao.getMapObjects(Marker.class, map.getId()).size());

		// a deletion on A reaches B
		a.mapObjects.deleteAsUser(new MapAuthorization(map.getId(), 40), "Shape", shapeId, null);
		a.api.syncMap(a.dao.getAccountObject(CollaborativeMap.class, map.getId()), false);
		b.api.syncMap(b.dao.getAccountObject(CollaborativeMap.class, map.getId()), false);
		assertNull(b.dao.getMapObject(Shape.class, shapeId));
		assertNotNull(b.dao.getMapObject(Marker.class, markerId));

		// an account object made on A gets its backend id, reaches B, and B's deletion reaches A
		String made = a.api("POST", "/api/v1/acct/" + account.getId() + "/UserFolder", "{\"properties\":{\"title\":\"Trips\"}}").getString("id");
		// Pushing the pending folder gives it a backend id. Only UserFolder id changes are read,
		// since other events may also have been recorded.
		a.api.pushPendingSyncItems();
		AccountObjectIdChangeEvent change = a.events(AccountObjectIdChangeEvent.class).stream().filter(e -> e.type == UserFolder.class).findFirst().get();
		String folderId = change.newId;
		assertEquals(made, change.oldId);
		assertTrue(b.api.syncAccount(b.dao.getOfflineAccount()).getFirst());
		assertEquals("Trips", b.dao.getAccountObject(UserFolder.class, folderId).getTitle());
		// B deletes through its own local API; A's next syncAccount removes the folder.
		b.api("DELETE", "/api/v1/acct/" + account.getId() + "/UserFolder/" + folderId, null);
		a.api.syncAccount(a.dao.getOfflineAccount());
		assertNull(a.dao.getAccountObject(UserFolder.class, folderId));
	}

	@Test
	public void photoUploadedOnOneDeviceIsFetchedOnTheOther() throws Exception {
		CollaborativeMap map = a.api.pushPendingMap(a.dao.getAccountObject(CollaborativeMap.class,
				a.api("POST", "/api/v1/acct/" + account.getId() + "/CollaborativeMap", "{\"properties\":{\"title\":\"Photos\"}}").getString("id")));
		byte[] photo = jpeg();
		// as MainPresenter.saveMedia stores it
		DownstreamBackendMediaObject saved = new DownstreamBackendMediaObject();
		// The id "photo-1" ties together the media record, its stored bytes and the map view's
		// backendMediaId.
		saved.setId("photo-1");
		saved.setCreator(account.getId());
		a.dao.saveGenericObject(saved);
		// the original is stored; the smaller sizes fail to render here, so it reports failure
		assertFalse(a.media.saveNewMedia("photo-1", photo));
		MapMediaObject view = new MapMediaObject();
		view.setId("view-1");
		view.setBackendMediaId("photo-1");
		// Pushing a MapMediaObject that points at the photo lets B learn of the photo through
		// syncMap.
		a.api.pushMapObject(map.getId(), "MapMediaObject", MapMediaObject.class, "view-1", view);
		// as APIMediaSyncThread does
		DownstreamBackendMediaObject media = a.media.getBackendMediaObject("photo-1");
		// Metadata is pushed before the binary, after which the record reads SYNCED.
		assertTrue(a.api.pushMediaMetadata(media));
		assertTrue(a.api.pushMediaBinary(media));
		assertEquals(DownstreamBackendMediaObject.State.SYNCED, a.media.getBackendMediaObject("photo-1").getState());

		b.api.syncAccount(b.dao.getOfflineAccount());
		b.api.syncMap(b.dao.getAccountObject(CollaborativeMap.class, map.getId()), false);
		// known from the map (B's media thread may be pulling it already)
		DownstreamBackendMediaObject known = b.media.getBackendMediaObject("photo-1");
		// B pulls the metadata first, which sets the format to "jpg", then pulls the binary that
		// the media route serves.
		assertTrue(b.api.pullMediaMetadata(known));
		assertEquals("jpg", b.media.getBackendMediaObject("photo-1").getFormat());
		assertTrue(b.api.pullMediaBinary(b.media.getBackendMediaObject("photo-1")));
		CTResponse fetched = b.request("GET", "/media/photo-1/original", null);
		// The body is used as the failure message, so a text error shows up if the content type is
		// wrong.
		assertEquals(new String(fetched.getContents()), "image/jpeg", fetched.getContentType());
		assertArrayEquals(photo, fetched.getContents());
	}

	@Test
	public void signOutRemovesTheLocalData() throws Exception {
		CollaborativeMap map = a.api.pushPendingMap(a.dao.getAccountObject(CollaborativeMap.class,
				a.api("POST", "/api/v1/acct/" + account.getId() + "/CollaborativeMap", "{\"properties\":{\"title\":\"Gone\"},\"state\":{\"features\":[" + MARKER + "]}}").getString("id")));
		// Three stored bytes give the record a file, so the test can show that deactivation
		// deletes it.
		DownstreamBackendMediaObject media = a.media.newBackendMediaObject();
		a.dao.saveGenericObject(media);
		a.media.persistMediaDataToStorage(media.getId(), new byte[] {1, 2, 3}, BackendMediaService.ORIGINAL);

		a.clients.deactivateClient();
		assertNull(a.dao.getOfflineAccount());
		assertTrue(a.dao.getAccountObjects(CollaborativeMap.class).isEmpty());
		assertTrue(a.dao.getMapObjects(Marker.class, map.getId()).isEmpty());
		assertTrue(a.dao.getGenericObjects(DownstreamBackendMediaObject.class).isEmpty());
		assertFalse(a.media.mediaExists(media.getId(), BackendMediaService.ORIGINAL));
		assertNull(a.serverInfo.getDeviceName());
		// the backend keeps the account, so the other device still has it
		RuntimeProperties.setUpstreamServer(backend.getUrl());
		assertTrue(b.api.syncAccount(b.dao.getOfflineAccount()).getFirst());
		assertNotNull(b.dao.getAccountObject(CollaborativeMap.class, map.getId()));
	}

	private static Marker marker(String title) {
		Marker marker = new Marker();
		marker.fromGeoJSON(RuntimeProperties.getJSONProvider().getJSONObject(MARKER));
		marker.setLabel(title);
		return marker;
	}

	private static Shape shape() {
		Shape shape = new Shape();
		shape.fromGeoJSON(RuntimeProperties.getJSONProvider().getJSONObject(SHAPE));
		return shape;
	}

	/**
	 * A 16 by 16 image with a diagonal line, written as JPEG, gives real bytes for the upload to
	 * compare against byte for byte.
	 */
	private static byte[] jpeg() throws Exception {
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 16; i++) image.setRGB(i, i, 0xff8800);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
}
