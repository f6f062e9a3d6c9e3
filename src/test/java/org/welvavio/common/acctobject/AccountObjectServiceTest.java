/*
 * Builds an AccountObjectManager the way the generated Dagger factories wire it, over a strict
 * in-memory SQLite database, and tests the per-type services it returns. Every service factory
 * receives the manager through one DelegateFactory, which gets its real factory only after all
 * services are declared; this breaks the cycle between the manager and its services. Setup saves
 * three accounts and makes READER a type-10 member and OWNER a type-40 member of TEAM. Tests then
 * create, update, move and delete objects as these accounts and check which actions are refused
 * and with what status.
 */
package org.welvavio.common.acctobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.inject.Provider;

import org.junit.Before;
import org.junit.Test;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.AccountClientJsonSerializer;
import org.welvavio.common.dao.HashMapUpdatedCache;
import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserAccountGroupRel;
import org.welvavio.common.model.UserCredential;
import org.welvavio.common.model.UserFolder;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.compatibility.SQLiteJDBCSource;

import dagger.internal.DelegateFactory;

public class AccountObjectServiceTest {
	private SQLiteDAO dao;
	private AccountObjectManager manager;

	@Before
	public void graph() {
		SQLiteJDBCSource source = SQLiteJDBCSource.getInMemoryDatabase();
		source.setStrictMode(true);
		dao = new SQLiteDAO(source, new HashMapUpdatedCache());
		// wired as the Dagger components wire it: the services get the manager through a delegate
		DelegateFactory<AccountObjectManager> m = new DelegateFactory<>();
		HashMapUpdatedCache cache = new HashMapUpdatedCache();
		Provider<AccountObjectManager.Dependencies> deps = AccountObjectManager_Dependencies_Factory.create(() -> dao, () -> cache,
				UserLayerService_Factory.create(() -> dao, m), CollaborativeMapService_Factory.create(() -> dao, m),
				IconService_Factory.create(() -> dao, m), PDFLinkService_Factory.create(() -> dao, m),
				ShortLinkService_Factory.create(() -> dao, m), TrackableDeviceService_Factory.create(() -> dao, m),
				TrackableFeedService_Factory.create(() -> dao, m), TrackableAccessUrlService_Factory.create(() -> dao, m),
				UserCredentialService_Factory.create(() -> dao, m), UserGeoImageService_Factory.create(() -> dao, m),
				UserTrackService_Factory.create(() -> dao, m), UserFolderService_Factory.create(() -> dao, m));
		// The delegate must be set before m.get(). A DelegateFactory with no delegate throws when
		// asked for its value.
		DelegateFactory.setDelegate(m, AccountObjectManager_Factory.create(deps));
		manager = m.get();
		account("OWNER", false);
		account("TEAM", false);
		account("READER", false);
		// READER joins with type 10 and OWNER with type 40. The serializer test reads 40 back as
		// OWNER's permission in TEAM.
		rel("READER", "TEAM", 10);
		rel("OWNER", "TEAM", 40);
	}

	/**
	 * Builds the account from GeoJSON with alias equal to the id and the guest flag, then sets its
	 * name to the id in lower case and saves it.
	 */
	private UserAccount account(String id, boolean guest) {
		UserAccount a = new UserAccount();
		a.fromGeoJSON(RuntimeProperties.getJSONProvider().getJSONObject("{\"id\":\"" + id + "\",\"properties\":{\"alias\":\"" + id + "\",\"guest\":" + guest + "}}"));
		a.setName(id.toLowerCase());
		dao.saveAccount(a, false);
		return a;
	}

	private void rel(String member, String group, int type) {
		UserAccountGroupRel rel = new UserAccountGroupRel();
		// The id is "member-group", for example "READER-TEAM", so each pairing gets its own row.
		rel.setId(member + "-" + group);
		rel.setAccountId(member);
		rel.setReferenceAccountId(group);
		rel.setType(type);
		dao.saveAccountRel(rel);
	}

	private static IJSONObject feature(String json) {
		return RuntimeProperties.getJSONProvider().getJSONObject(json);
	}

	/** The account routes' sequence (DownstreamRequestHandler): create from GeoJSON, read, update, delete. */
	@Test
	public void ownerCreatesUpdatesAndDeletesAMapAndAFolder() throws Exception {
		UserAccount owner = dao.getAccountById("OWNER");
		for (String type : new String[] {"CollaborativeMap", "UserFolder"}) {
			AccountObjectService<AccountObject, AccountObject> service = manager.getService(type);
			// create returns a blank object of the service's own type, so one loop covers maps and
			// folders.
			AccountObject o = service.create();
			o.fromGeoJSON(feature("{\"properties\":{\"title\":\"First\"}}"));
			o.setState(AccountObject.State.PENDING);
			// The owner acts as the user and also as the account that will hold the object.
			service.createAsUser(o, owner, owner);
			// A created object gets an id exactly getCodeSize characters long.
			assertEquals(service.getCodeSize(), o.getId().length());
			assertEquals("First", service.get(o.getId()).getTitle());
			assertEquals(AccountObject.State.PENDING, service.get(o.getId()).getState());
			assertEquals(1, service.getCollection(dao.getAccountById("OWNER")).size());

			AccountObject stored = service.get(o.getId());
			// The update body repeats accountId OWNER along with the new title.
			stored.fromGeoJSON(feature("{\"properties\":{\"title\":\"Second\",\"accountId\":\"OWNER\"}}"));
			service.updateAsUser(stored, owner);
			assertEquals("Second", service.get(o.getId()).getTitle());

			assertTrue(service.deleteAsUser(stored, owner));
			assertNull(service.get(o.getId()));
			assertTrue(service.getCollection(dao.getAccountById("OWNER")).isEmpty());
			// The object is already gone, so a second delete returns false instead of throwing.
			assertFalse(service.deleteAsUser(stored, owner));
		}
		// A type name with no registered service gives null.
		assertNull(manager.getService("EmailAddress"));
	}

	/**
	 * Passes only if r throws HandlerStatusException with this status. A normal return fails the
	 * test, and any other exception propagates.
	 */
	private static void refused(int status, ThrowingRunnable r) {
		try {
			r.run();
			fail("expected " + status);
		} catch (HandlerStatusException e) {
			assertEquals(status, e.getStatus());
		}
	}

	/**
	 * Lets the lambdas call service methods that declare the checked HandlerStatusException.
	 */
	private interface ThrowingRunnable {
		void run() throws HandlerStatusException;
	}

	@Test
	public void aReaderIsRefusedAndMovesNeedAdminAccess() throws Exception {
		// getService returns AccountObjectService<AccountObject, AccountObject>, which cannot be
		// cast straight to a subclass with other type arguments. Going through the raw type allows
		// it.
		CollaborativeMapService maps = (CollaborativeMapService) (AccountObjectService) manager.getService("CollaborativeMap");
		UserFolderService folders = (UserFolderService) (AccountObjectService) manager.getService("UserFolder");
		UserAccount reader = dao.getAccountById("READER");
		UserAccount team = dao.getAccountById("TEAM");
		// The owner creates the map in TEAM's account, where READER is only a type-10 member.
		CollaborativeMap map = maps.createAsUser(new CollaborativeMap(), dao.getAccountById("OWNER"), team);

		CollaborativeMap seen = maps.get(map.getId());
		seen.setTitle("Changed");
		refused(403, () -> maps.createAsUser(new CollaborativeMap(), reader, team));
		refused(403, () -> folders.createAsUser(new UserFolder(), reader, team));
		refused(403, () -> maps.updateAsUser(seen, reader));
		refused(403, () -> maps.deleteAsUser(seen, reader));
		refused(403, () -> maps.changeOwnerAsUser(seen, reader, reader));
		// A null target account gives 404, not 403.
		refused(404, () -> maps.createAsUser(new CollaborativeMap(), reader, null));
		// The refused update left the stored map's title unset, even though seen was renamed.
		assertNull(maps.get(map.getId()).getTitle());
		assertEquals(1, maps.getCollection(dao.getAccountById("TEAM")).size());

		// a guest adds maps only through a team that lets it write
		UserAccount guest = account("GUEST", true);
		refused(403, () -> maps.createAsUser(new CollaborativeMap(), guest, guest));

		// the team's admin moves the map to its own account
		UserAccount owner = dao.getAccountById("OWNER");
		// OWNER's type-40 membership in TEAM lets it move the map out of the team into its own
		// account.
		maps.changeOwnerAsUser(seen, owner, owner);
		assertEquals("OWNER", maps.get(map.getId()).getAccountId());
		assertTrue(maps.getCollection(dao.getAccountById("TEAM")).isEmpty());
	}

	@Test
	public void accountJsonListsObjectsAndGroupsWithoutCredentials() throws Exception {
		UserAccount owner = dao.getAccountById("OWNER");
		manager.getService("UserFolder").createAsUser(new UserFolder(), owner, owner);
		UserCredential key = new UserCredential();
		key.setSecretKey("s3cret");
		// The secret key is saved through the service so the test can check that the account JSON
		// never carries it.
		manager.getService("UserCredential").createAsUser(key, owner, owner);
		maps().createAsUser(new CollaborativeMap(), owner, dao.getAccountById("TEAM"));

		IJSONObject json = new AccountClientJsonSerializer(dao).toJSON(dao.getAccountById("OWNER"));
		assertEquals("OWNER", json.getJSONObject("account").getString("id"));
		assertEquals(1, json.getJSONObject("objects").getJSONArray("features").size());
		// Only the folder appears under OWNER's own objects; the map sits under the team's group
		// entry.
		assertEquals("UserFolder", json.getJSONObject("objects").getJSONArray("features").getJSONObject(0).getJSONObject("properties").getString("class"));
		assertFalse(json.toString().contains("s3cret"));
		IJSONObject team = json.getJSONArray("groups").getJSONObject(0);
		assertEquals(40, (int) team.getInteger("permission"));
		assertNotNull(team.getJSONObject("objects").getJSONArray("features").getJSONObject(0).getString("id"));
	}

	private AccountObjectService<AccountObject, AccountObject> maps() {
		return manager.getService("CollaborativeMap");
	}
}
