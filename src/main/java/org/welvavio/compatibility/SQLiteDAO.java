/*
 * Stores the app's settings, accounts, account objects, account relations, map objects and generic
 * objects in SQLite through ISQLiteSource, each row holding the object's GeoJSON text plus the
 * columns it is queried by. A read makes an instance by reflection, fills it from that JSON and
 * then sets the row's columns over it, and it may run further queries to link accounts, maps and
 * groups. Saves and deletes of account and map objects also update UpdatedCache, which
 * hasMapObjectsDeletedSince checks before it queries. The tables come from MIGRATIONS, so
 * runMigrations must run before the other queries.
 */
package org.welvavio.compatibility;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.base.json.IGeoJSONSerializable;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.acctobject.AccountObjectManager;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.dao.UpdatedCache;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.Icon;
import org.welvavio.common.model.LocatorGroup;
import org.welvavio.common.model.MapObject;
import org.welvavio.common.model.PDFLink;
import org.welvavio.common.model.ShortLink;
import org.welvavio.common.model.TrackableAccessUrl;
import org.welvavio.common.model.TrackableDevice;
import org.welvavio.common.model.TrackableFeed;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserAccountGroupRel;
import org.welvavio.common.model.UserAccountMapRel;
import org.welvavio.common.model.UserCredential;
import org.welvavio.common.model.UserFolder;
import org.welvavio.common.model.UserGeoImage;
import org.welvavio.common.model.UserLayer;
import org.welvavio.common.model.UserTrack;
import org.welvavio.common.request.RequestProperties;

/**
 * The app's local store, on SQLite. Every object is kept as its GeoJSON text, beside the columns
 * it is looked up by; a class is stored under its simple name, and a summary class (UserTrackSummary)
 * reads the rows of the class it summarises (UserTrack), without their geometry. Deleted map
 * objects leave a row in map_object_deleted for the "deleted since" checks.
 */
@Singleton
public class SQLiteDAO implements ICommonDAO {
	/**
	 * storedName strips this ending, so UserTrackSummary reads and writes the UserTrack rows.
	 */
	private static final String SUMMARY_SUFFIX = "Summary";

	/** The schema, one list of statements per version; a migration runs the ones past the stored version. */
	private static final String[][] MIGRATIONS = {
		{
			"CREATE TABLE IF NOT EXISTS settings (key TEXT PRIMARY KEY, value TEXT)",
			"CREATE TABLE IF NOT EXISTS user_account (id TEXT PRIMARY KEY, name TEXT, auth_id TEXT, auth_key TEXT,"
					+ " admin INTEGER, is_offline INTEGER NOT NULL DEFAULT 0, json TEXT NOT NULL)",
			"CREATE TABLE IF NOT EXISTS account_object (class TEXT NOT NULL, id TEXT NOT NULL, account_id TEXT,"
					+ " state TEXT, updated INTEGER, json TEXT NOT NULL, PRIMARY KEY (class, id))",
			"CREATE INDEX IF NOT EXISTS account_object_account ON account_object (class, account_id)",
			"CREATE INDEX IF NOT EXISTS account_object_state ON account_object (class, state)",
			"CREATE TABLE IF NOT EXISTS account_rel (class TEXT NOT NULL, id TEXT NOT NULL, account_id TEXT,"
					+ " json TEXT NOT NULL, PRIMARY KEY (class, id))",
			"CREATE TABLE IF NOT EXISTS map_object (class TEXT NOT NULL, id TEXT NOT NULL, map_id TEXT,"
					+ " timestamp INTEGER, json TEXT NOT NULL, PRIMARY KEY (class, id))",
			"CREATE INDEX IF NOT EXISTS map_object_map ON map_object (map_id, timestamp)",
			"CREATE TABLE IF NOT EXISTS map_object_deleted (class TEXT NOT NULL, id TEXT NOT NULL, map_id TEXT,"
					+ " deleted INTEGER, PRIMARY KEY (class, id))",
			"CREATE TABLE IF NOT EXISTS generic_object (class TEXT NOT NULL, id TEXT NOT NULL, updated INTEGER,"
					+ " json TEXT NOT NULL, PRIMARY KEY (class, id))",
		},
	};

	/**
	 * Volatile, so a thread calling getInstance sees the DAO the constructor last stored.
	 */
	private static volatile SQLiteDAO instance;

	/** Set once the object graph is built (DownstreamLazyComponentInitializer, MiniServer). */
	public AccountObjectManager accountObjectManager;

	/**
	 * Not final, because setSource and setUpdatedCache can replace what the constructor received.
	 */
	private ISQLiteSource source;
	private UpdatedCache updatedCache;
	/**
	 * A one-element array per thread lets open and close change the count in place without calling
	 * set on the ThreadLocal.
	 */
	private final ThreadLocal<int[]> openDepth = ThreadLocal.withInitial(() -> new int[1]);

	@Inject
	public SQLiteDAO(ISQLiteSource source, UpdatedCache updatedCache) {
		this.source = source;
		this.updatedCache = updatedCache;
		// Each construction overwrites the shared instance, so getInstance answers the newest DAO.
		instance = this;
	}

	/** The DAO made last. */
	public static SQLiteDAO getInstance() {
		return instance;
	}

	@Inject
	public void setSource(ISQLiteSource source) {
		this.source = source;
	}

	@Inject
	public void setUpdatedCache(UpdatedCache updatedCache) {
		this.updatedCache = updatedCache;
	}

	/**
	 * Starts a unit of work on this thread; units nest, each open matched by a close.
	 */
	@Override
	public void open() {
		// Only the per-thread counter moves; no transaction is begun.
		openDepth.get()[0]++;
	}

	@Override
	public void close() {
		int[] depth = openDepth.get();
		// The count never drops below zero, so a close without a matching open is ignored.
		if (depth[0] > 0) depth[0]--;
	}

	/** Runs reads that must see one state of the database; no write may happen inside. */
	public void combinedQuery(Runnable runnable) {
		source.combinedQuery(runnable);
	}

	/**
	 * Migrator is an inner class, so it works on this DAO's source.
	 */
	public Migrator createMigrator() {
		return new Migrator();
	}

	/**
	 * Brings the schema up to date; the version reached is kept in SQLite's user_version.
	 */
	public class Migrator {
		/**
		 * @param listener told each version reached, or null
		 */
		public void runMigrations(IntConsumer listener) {
			String[][] rows = source.query("PRAGMA user_version", null);
			// A fresh database reports version 0, and an empty result is also read as 0.
			int version = rows.length == 0 ? 0 : Integer.parseInt(rows[0][0]);
			// Each pass applies one schema version: a stored 0 with one entry in MIGRATIONS runs
			// MIGRATIONS[0] and records 1, while a stored 1 or higher runs nothing.
			for (int step = version; step < MIGRATIONS.length; step++) {
				final int next = step + 1;
				final String[] statements = MIGRATIONS[step];
				// A version's statements and its version bump commit together, so a failed step
				// leaves the old version in place to retry, and the IF NOT EXISTS clauses let a
				// rerun pass over what already exists.
				source.executeInTransaction(() -> {
					for (String statement : statements) source.execute(statement, null);
					source.execute("PRAGMA user_version = " + next, null);
				});
				// The listener hears of a version only after its transaction has returned.
				if (listener != null) listener.accept(next);
			}
		}
	}

	// Settings

	@Override
	public String getSetting(String key) {
		String[][] rows = source.query("SELECT value FROM settings WHERE key = ?", new String[] {key});
		// No row gives null; putSetting never stores NULL, so null means the key is absent.
		return rows.length == 0 ? null : rows[0][0];
	}

	@Override
	public String getSetting(String key, String defaultValue) {
		String value = getSetting(key);
		return value == null ? defaultValue : value;
	}

	/**
	 * @param value null removes the setting
	 */
	@Override
	public void putSetting(String key, String value) {
		if (value == null) {
			source.execute("DELETE FROM settings WHERE key = ?", new String[] {key});
		} else {
			// key is the primary key, so this either inserts or overwrites.
			source.execute("INSERT OR REPLACE INTO settings (key, value) VALUES (?, ?)", new String[] {key, value});
		}
	}

	public void clearSettings() {
		source.execute("DELETE FROM settings", null);
	}

	// Accounts

	/** The account this device is signed in as, or null. */
	@Override
	public UserAccount getOfflineAccount() {
		// saveAccount with offline clears every other row's flag, and LIMIT 1 returns the first
		// flagged row.
		return readAccount(source.query("SELECT id, name, auth_id, auth_key, admin, json FROM user_account WHERE is_offline = 1 LIMIT 1", null));
	}

	@Override
	public UserAccount getAccountById(String id) {
		return readAccount(source.query("SELECT id, name, auth_id, auth_key, admin, json FROM user_account WHERE id = ?", new String[] {id}));
	}

	/**
	 * @param offline whether this is the account the device is signed in as (there is one)
	 */
	public void saveAccount(UserAccount account, boolean offline) {
		// One transaction moves the flag atomically: saving B as offline while A holds the flag
		// sets A's is_offline to 0 and writes B with 1.
		source.executeInTransaction(() -> {
			if (offline) source.execute("UPDATE user_account SET is_offline = 0 WHERE id <> ?", new String[] {account.getId()});
			// admin and is_offline are stored as "1" or "0"; the other columns come straight from
			// the account.
			source.execute("INSERT OR REPLACE INTO user_account (id, name, auth_id, auth_key, admin, is_offline, json) VALUES (?, ?, ?, ?, ?, ?, ?)",
					new String[] {account.getId(), account.getName(), account.getAuthId(), account.getAuthKey(),
							account.isAdmin() ? "1" : "0", offline ? "1" : "0", account.toGeoJSON(true).toString()});
		});
	}

	/**
	 * Removes the account with everything it owns on this device.
	 */
	public void deleteAccount(UserAccount account) {
		String[] id = {account.getId()};
		// Objects and relations are deleted before the account row, all in one transaction, so
		// none of them is left without the others.
		source.executeInTransaction(() -> {
			source.execute("DELETE FROM account_object WHERE account_id = ?", id);
			source.execute("DELETE FROM account_rel WHERE account_id = ?", id);
			source.execute("DELETE FROM user_account WHERE id = ?", id);
		});
	}

	private UserAccount readAccount(String[][] rows) {
		if (rows.length == 0) return null;
		String[] row = rows[0];
		UserAccount account = new UserAccount();
		// The JSON fills the account first and the columns are set after it, so the column values
		// win; row indexes follow the SELECT: id, name, auth_id, auth_key, admin, json.
		account.fromGeoJSON(RuntimeProperties.getJSONProvider().getJSONObject(row[5]));
		account.setId(row[0]);
		account.setName(row[1]);
		account.setAuthId(row[2]);
		account.setAuthKey(row[3]);
		// Only the text "1" makes an administrator; "0" or null do not.
		account.setAdministrator("1".equals(row[4]));
		// Each collection waits for its first use and then reads with this account as owner, so
		// the objects link back to this instance without reading the account again.
		account.setTenants(lazy(CollaborativeMap.class, account));
		account.setPdfs(lazy(PDFLink.class, account));
		account.setLayers(lazy(UserLayer.class, account));
		account.setIcons(lazy(Icon.class, account));
		account.setShortLinks(lazy(ShortLink.class, account));
		account.setCredentials(lazy(UserCredential.class, account));
		account.setTracks(lazy(UserTrack.class, account));
		account.setGeoImages(lazy(UserGeoImage.class, account));
		account.setFolders(lazy(UserFolder.class, account));
		account.setTrackableDevices(lazy(TrackableDevice.class, account));
		account.setTrackableFeeds(lazy(TrackableFeed.class, account));
		account.setTrackableUrls(lazy(TrackableAccessUrl.class, account));
		// Relations load lazily in the same way, through getAccountRels.
		account.setMapRels(new SQLiteDAOLazyCollection<UserAccountMapRel>() {
			@Override
			protected void initialize() {
				internal = getAccountRels(UserAccountMapRel.class, account);
			}
		});
		account.setGroupRels(new SQLiteDAOLazyCollection<UserAccountGroupRel>() {
			@Override
			protected void initialize() {
				internal = getAccountRels(UserAccountGroupRel.class, account);
			}
		});
		return account;
	}

	/** The account's objects of a class, read when first used. */
	private <T extends AccountObject> List<T> lazy(Class<T> type, UserAccount account) {
		return new SQLiteDAOLazyCollection<T>() {
			@Override
			protected void initialize() {
				// initialize fills internal with the account's rows of this class.
				internal = getAccountObjects(type, account);
			}
		};
	}

	// Account objects

	@Override
	public <T extends AccountObject> T getAccountObject(Class<T> type, String id) {
		// storedName maps a summary class onto the rows of its full class.
		List<T> objects = readAccountObjects(type, "SELECT account_id, state, json FROM account_object WHERE class = ? AND id = ?",
				new String[] {storedName(type), id}, null);
		// class and id form the primary key, so at most one row can match.
		return objects.isEmpty() ? null : objects.get(0);
	}

	/** Every stored object of the class. */
	public <T extends AccountObject> List<T> getAccountObjects(Class<T> type) {
		// With no owner given, each row's account is read by id, one extra query per row.
		return readAccountObjects(type, "SELECT account_id, state, json FROM account_object WHERE class = ?", new String[] {storedName(type)}, null);
	}

	public <T extends AccountObject> List<T> getAccountObjects(Class<T> type, UserAccount account) {
		// Passing the account as owner skips the per-row account lookup.
		return readAccountObjects(type, "SELECT account_id, state, json FROM account_object WHERE class = ? AND account_id = ?",
				new String[] {storedName(type), account.getId()}, account);
	}

	public <T extends AccountObject> List<T> getAccountObjectsByState(Class<T> type, AccountObject.State state) {
		// Matches the enum name that saveAccountObject writes.
		return readAccountObjects(type, "SELECT account_id, state, json FROM account_object WHERE class = ? AND state = ?",
				new String[] {storedName(type), state.name()}, null);
	}

	@Override
	public void saveAccountObject(AccountObject object) {
		saveAccountObject(object, true);
	}

	/**
	 * @param touch whether the object's updated time becomes now
	 */
	@Override
	public void saveAccountObject(AccountObject object, boolean touch) {
		// Set before the row is built, so the updated column, the JSON and the cache entry all
		// carry the same time.
		if (touch) object.setUpdated(System.currentTimeMillis());
		// getState must not be null, because its name is bound as the state column.
		source.execute("INSERT OR REPLACE INTO account_object (class, id, account_id, state, updated, json) VALUES (?, ?, ?, ?, ?, ?)",
				new String[] {storedName(object.getClass()), object.getId(), object.getAccountId(), object.getState().name(),
						String.valueOf(object.getUpdated()), object.toGeoJSON(true).toString()});
		// Objects with no account leave UpdatedCache untouched.
		if (object.getAccountId() != null) updatedCache.setUpdated(object.getAccountId(), object.getClass(), object.getUpdated());
	}

	public void deleteAccountObject(AccountObject object) {
		source.execute("DELETE FROM account_object WHERE class = ? AND id = ?", new String[] {storedName(object.getClass()), object.getId()});
		// The deletion is recorded at the current time, not at the object's own updated time.
		if (object.getAccountId() != null) updatedCache.setDeleted(object.getAccountId(), System.currentTimeMillis());
	}

	/**
	 * @param owner the account the objects belong to, or null to read each one's account
	 */
	private <T extends AccountObject> List<T> readAccountObjects(Class<T> type, String sql, String[] params, UserAccount owner) {
		List<T> objects = new ArrayList<>();
		for (String[] row : source.query(sql, params)) {
			T object = newInstance(type);
			// Row order follows the SELECT: account_id, state, json; the state column then
			// overrides whatever the JSON held.
			object.fromGeoJSON(RuntimeProperties.getJSONProvider().getJSONObject(row[2]));
			// valueOf throws on any name that is not a State constant.
			object.setState(AccountObject.State.valueOf(row[1]));
			// owner wins; otherwise the account is read by id, and a null account_id leaves the
			// object unlinked.
			UserAccount account = owner != null ? owner : row[0] == null ? null : getAccountById(row[0]);
			if (account != null) object.setAccount(account);
			objects.add(object);
		}
		return objects;
	}

	// Account relations

	@Override
	public <T extends IGeoJSONSerializable> T getAccountRel(Class<T> type, String id) {
		List<T> rels = readAccountRels(type, "SELECT account_id, json FROM account_rel WHERE class = ? AND id = ?", new String[] {storedName(type), id}, null);
		return rels.isEmpty() ? null : rels.get(0);
	}

	@Override
	public <T extends IGeoJSONSerializable> List<T> getAccountRels(Class<T> type) {
		return readAccountRels(type, "SELECT account_id, json FROM account_rel WHERE class = ?", new String[] {storedName(type)}, null);
	}

	public <T extends IGeoJSONSerializable> List<T> getAccountRels(Class<T> type, UserAccount account) {
		return readAccountRels(type, "SELECT account_id, json FROM account_rel WHERE class = ? AND account_id = ?",
				new String[] {storedName(type), account.getId()}, account);
	}

	@Override
	public void saveAccountRel(UserAccountMapRel rel) {
		// Both kinds of relation share account_rel, and the class column keeps them apart.
		saveRel(rel, rel.getId(), rel.getAccountId());
	}

	public void saveAccountRel(UserAccountGroupRel rel) {
		saveRel(rel, rel.getId(), rel.getAccountId());
	}

	@Override
	public void deleteAccountRel(UserAccountMapRel rel) {
		source.execute("DELETE FROM account_rel WHERE class = ? AND id = ?", new String[] {storedName(rel.getClass()), rel.getId()});
	}

	private void saveRel(IGeoJSONSerializable rel, String id, String accountId) {
		// Relations are written with toGeoJSON(), not the toGeoJSON(true) used for accounts and
		// account objects.
		source.execute("INSERT OR REPLACE INTO account_rel (class, id, account_id, json) VALUES (?, ?, ?, ?)",
				new String[] {storedName(rel.getClass()), id, accountId, rel.toGeoJSON().toString()});
	}

	/**
	 * Links each relation to its account, a bookmark to its map and a group membership to the
	 * group's account.
	 */
	private <T extends IGeoJSONSerializable> List<T> readAccountRels(Class<T> type, String sql, String[] params, UserAccount owner) {
		List<T> rels = new ArrayList<>();
		for (String[] row : source.query(sql, params)) {
			T rel = newInstance(type);
			// Row order follows the SELECT: account_id, then json.
			rel.fromGeoJSON(RuntimeProperties.getJSONProvider().getJSONObject(row[1]));
			UserAccount account = owner != null ? owner : row[0] == null ? null : getAccountById(row[0]);
			if (rel instanceof UserAccountMapRel) {
				UserAccountMapRel mapRel = (UserAccountMapRel) rel;
				if (account != null) mapRel.setAccount(account);
				// The bookmarked map is read from account_object as a CollaborativeMap; a map not
				// stored here gives null.
				if (mapRel.getMapId() != null) mapRel.setMap(getAccountObject(CollaborativeMap.class, mapRel.getMapId()));
			} else if (rel instanceof UserAccountGroupRel) {
				UserAccountGroupRel groupRel = (UserAccountGroupRel) rel;
				if (account != null) groupRel.setAccount(account);
				// A group is created when the JSON held none, so the reference account has
				// somewhere to go.
				if (groupRel.getGroup() == null) groupRel.setGroup(new UserAccountGroupRel.Group());
				// One account query runs for each membership that names a reference account.
				if (groupRel.getReferenceAccountId() != null) groupRel.getGroup().setReferenceAccount(getAccountById(groupRel.getReferenceAccountId()));
			}
			rels.add(rel);
		}
		return rels;
	}

	// Map objects

	@Override
	public <T extends MapObject> T getMapObject(Class<T> type, String id) {
		List<T> objects = readMapObjects(type, "SELECT map_id, timestamp, json FROM map_object WHERE class = ? AND id = ?", new String[] {storedName(type), id});
		return objects.isEmpty() ? null : objects.get(0);
	}

	/**
	 * @param className the stored class name, for classes stored under another name
	 */
	@Override
	public <T extends MapObject> T getMapObject(String mapId, Class<T> type, String id, String className) {
		// className is bound as given, bypassing storedName, so rows stored under another class
		// name can be read into type.
		List<T> objects = readMapObjects(type, "SELECT map_id, timestamp, json FROM map_object WHERE class = ? AND id = ? AND map_id = ?",
				new String[] {className, id, mapId});
		return objects.isEmpty() ? null : objects.get(0);
	}

	@Override
	public <T extends MapObject> List<T> getMapObjects(Class<T> type, String mapId) {
		return readMapObjects(type, "SELECT map_id, timestamp, json FROM map_object WHERE class = ? AND map_id = ?", new String[] {storedName(type), mapId});
	}

	/** The map's objects of the class changed after the time. */
	public <T extends MapObject> List<T> getMapObjectsSince(Class<T> type, String mapId, long since) {
		// Strictly later: with since at 1000, a timestamp of 1001 is included and 1000 is not. The
		// time is bound as text, and the column's INTEGER affinity makes SQLite compare it as a
		// number.
		return readMapObjects(type, "SELECT map_id, timestamp, json FROM map_object WHERE class = ? AND map_id = ? AND timestamp > ?",
				new String[] {storedName(type), mapId, String.valueOf(since)});
	}

	public <T extends MapObject> List<T> getAllMapObjects(Class<T> type) {
		return readMapObjects(type, "SELECT map_id, timestamp, json FROM map_object WHERE class = ?", new String[] {storedName(type)});
	}

	/** The ids of the map's objects of the class. */
	public List<String> getMapObjectIds(Class<? extends MapObject> type, String mapId) {
		List<String> ids = new ArrayList<>();
		// Only the id column is read, so no JSON is parsed.
		for (String[] row : source.query("SELECT id FROM map_object WHERE class = ? AND map_id = ?", new String[] {storedName(type), mapId})) ids.add(row[0]);
		return ids;
	}

	/**
	 * Stores the object under its map (tenant), at its timestamp, or now when it has none.
	 */
	public void saveMapObject(MapObject object) {
		// A missing timestamp is written back onto the object, so the caller sees the time it was
		// stored at.
		if (object.getTimestamp() == null) object.setTimestamp(System.currentTimeMillis());
		String type = storedName(object.getClass());
		source.executeInTransaction(() -> {
			// Clearing the deletion mark and writing the row in one transaction means a re-saved
			// object stops counting as deleted.
			source.execute("DELETE FROM map_object_deleted WHERE class = ? AND id = ?", new String[] {type, object.getId()});
			source.execute("INSERT OR REPLACE INTO map_object (class, id, map_id, timestamp, json) VALUES (?, ?, ?, ?, ?)",
					new String[] {type, object.getId(), object.getTenant(), String.valueOf(object.getTimestamp()), object.toGeoJSON().toString()});
		});
		// After the commit, the cache gets this class's updated time for the map.
		if (object.getTenant() != null) updatedCache.setUpdated(object.getTenant(), object.getClass(), object.getTimestamp());
	}

	public void deleteMapObject(MapObject object) {
		// Read once, so the deletion row and the cache get the same time.
		long now = System.currentTimeMillis();
		String type = storedName(object.getClass());
		source.executeInTransaction(() -> {
			source.execute("DELETE FROM map_object WHERE class = ? AND id = ?", new String[] {type, object.getId()});
			// INSERT OR REPLACE keeps one mark per object, moved to its latest deletion.
			source.execute("INSERT OR REPLACE INTO map_object_deleted (class, id, map_id, deleted) VALUES (?, ?, ?, ?)",
					new String[] {type, object.getId(), object.getTenant(), String.valueOf(now)});
		});
		if (object.getTenant() != null) updatedCache.setDeleted(object.getTenant(), now);
	}

	@Override
	public boolean hasMapObjectsDeletedSince(String mapId, Long since) {
		// the cache saw every delete made after its last one, so a later time has none
		if (since > updatedCache.getLastDeleted(mapId)) return false;
		// since must not be null, because it is unboxed for the cache check. The query is reached
		// only when since is not past the cache's last deletion: with the cache at 5000, since
		// 4000 queries and since 6000 has already answered false.
		return source.query("SELECT 1 FROM map_object_deleted WHERE map_id = ? AND deleted > ? LIMIT 1", new String[] {mapId, String.valueOf(since)}).length > 0;
	}

	/** For the map of the current request (RequestProperties' tenant). */
	@Override
	public boolean hasMapObjectsDeletedSince(Long since) {
		return hasMapObjectsDeletedSince(RequestProperties.getTenant(), since);
	}

	/** For the map of the current request (RequestProperties' tenant). */
	@Override
	public boolean hasMapObjectsUpdatedSince(Long since) {
		// A newer row of any class counts, and LIMIT 1 stops at the first one.
		return source.query("SELECT 1 FROM map_object WHERE map_id = ? AND timestamp > ? LIMIT 1",
				new String[] {RequestProperties.getTenant(), String.valueOf(since)}).length > 0;
	}

	/** The locator groups whose code is the callsign, ignoring case. */
	@Override
	public List<LocatorGroup> getLocationSubscriptions(String callsign) {
		List<LocatorGroup> groups = new ArrayList<>();
		// Every stored LocatorGroup across all maps is loaded and then filtered in memory.
		for (LocatorGroup group : getAllMapObjects(LocatorGroup.class)) {
			// callsign must not be null, and a group with no code never matches.
			if (callsign.equalsIgnoreCase(group.getCode())) groups.add(group);
		}
		return groups;
	}

	private <T extends MapObject> List<T> readMapObjects(Class<T> type, String sql, String[] params) {
		List<T> objects = new ArrayList<>();
		for (String[] row : source.query(sql, params)) {
			T object = newInstance(type);
			object.fromGeoJSON(RuntimeProperties.getJSONProvider().getJSONObject(row[2]));
			// The columns override the JSON: row[0] is map_id, row[1] timestamp, row[2] json.
			object.setTenant(row[0]);
			// A NULL timestamp stays null rather than becoming 0.
			object.setTimestamp(row[1] == null ? null : Long.valueOf(row[1]));
			objects.add(object);
		}
		return objects;
	}

	// Generic objects

	/**
	 * An object kept by its id; account objects (maps, for one) come from their own table.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T extends IGeoJSONSerializable> T getGenericObject(Class<T> type, String id) {
		// Account object types are read from account_object, and isAssignableFrom has already
		// checked the cast.
		if (AccountObject.class.isAssignableFrom(type)) return (T) getAccountObject((Class<? extends AccountObject>) type, id);
		String[][] rows = source.query("SELECT json FROM generic_object WHERE class = ? AND id = ?", new String[] {storedName(type), id});
		// class and id form the primary key, so the first row is the only one.
		return rows.length == 0 ? null : readGeneric(type, rows[0][0]);
	}

	public <T extends IGeoJSONSerializable> List<T> getGenericObjects(Class<T> type) {
		List<T> objects = new ArrayList<>();
		for (String[] row : source.query("SELECT json FROM generic_object WHERE class = ?", new String[] {storedName(type)})) {
			objects.add(readGeneric(type, row[0]));
		}
		return objects;
	}

	/** Stores the object under the id its GeoJSON carries. */
	@Override
	public void saveGenericObject(IGeoJSONSerializable object) {
		// The id comes from the JSON's "id" key, and the column is NOT NULL, so SQLite rejects an
		// object whose JSON has no id.
		IJSONObject json = object.toGeoJSON();
		// updated records when the row was saved, not any time the object itself carries.
		source.execute("INSERT OR REPLACE INTO generic_object (class, id, updated, json) VALUES (?, ?, ?, ?)",
				new String[] {storedName(object.getClass()), json.getString("id"), String.valueOf(System.currentTimeMillis()), json.toString()});
	}

	public void deleteGenericObject(Class<? extends IGeoJSONSerializable> type, String id) {
		source.execute("DELETE FROM generic_object WHERE class = ? AND id = ?", new String[] {storedName(type), id});
	}

	@Override
	public void saveBackendMediaObject(IGeoJSONSerializable object) {
		// Media objects share generic_object with the other generic types.
		saveGenericObject(object);
	}

	private <T extends IGeoJSONSerializable> T readGeneric(Class<T> type, String json) {
		T object = newInstance(type);
		// Generic rows hold no columns beyond class and id, so the JSON alone fills the object.
		object.fromGeoJSON(RuntimeProperties.getJSONProvider().getJSONObject(json));
		return object;
	}

	private static String storedName(Class<?> type) {
		// getSimpleName drops the package and any enclosing class, so classes of the same name in
		// different packages share rows.
		String name = type.getSimpleName();
		// Only a trailing "Summary" is cut: UserTrackSummary gives UserTrack, and SummaryReport
		// stays as it is.
		return name.endsWith(SUMMARY_SUFFIX) ? name.substring(0, name.length() - SUMMARY_SUFFIX.length()) : name;
	}

	private static <T> T newInstance(Class<T> type) {
		try {
			// Every stored type needs an accessible no-argument constructor; otherwise an
			// IllegalStateException naming the class is thrown.
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Can't make a " + type.getName(), e);
		}
	}
}
