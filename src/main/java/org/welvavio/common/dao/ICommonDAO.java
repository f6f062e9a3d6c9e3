/*
 * This interface declares the storage the shared code uses: string settings, objects and relations
 * tied to accounts, map objects looked up by map id, and generic GeoJSON-serializable objects.
 * Typed lookups take the wanted class and return that type, so callers need no casts.
 */
package org.welvavio.common.dao;

import java.util.List;

import org.welvavio.base.json.IGeoJSONSerializable;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.LocatorGroup;
import org.welvavio.common.model.MapObject;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserAccountMapRel;

/**
 * The store as the shared request and service code sees it.
 */
public interface ICommonDAO {
	void open();

	void close();

	/**
	 * DAOSettings treats a null result from this method as a missing key.
	 */
	String getSetting(String key);

	String getSetting(String key, String defaultValue);

	void putSetting(String key, String value);

	/**
	 * ServerInfo treats a null result as meaning no account is signed in.
	 */
	UserAccount getOfflineAccount();

	UserAccount getAccountById(String id);

	<T extends AccountObject> T getAccountObject(Class<T> type, String id);

	void saveAccountObject(AccountObject object);

	void saveAccountObject(AccountObject object, boolean touch);

	void deleteAccountObject(AccountObject object);

	<T extends IGeoJSONSerializable> T getAccountRel(Class<T> type, String id);

	<T extends IGeoJSONSerializable> List<T> getAccountRels(Class<T> type);

	void saveAccountRel(UserAccountMapRel rel);

	void deleteAccountRel(UserAccountMapRel rel);

	<T extends MapObject> T getMapObject(Class<T> type, String id);

	<T extends MapObject> T getMapObject(String mapId, Class<T> type, String id, String className);

	<T extends MapObject> List<T> getMapObjects(Class<T> type, String mapId);

	<T extends MapObject> List<T> getMapObjectsSince(Class<T> type, String mapId, long since);

	List<String> getMapObjectIds(Class<? extends MapObject> type, String mapId);

	void saveMapObject(MapObject object);

	void deleteMapObject(MapObject object);

	/**
	 * Here since is a boxed Long, unlike the long in getMapObjectsSince, so callers may pass null.
	 * How null is read is left to the implementation.
	 */
	boolean hasMapObjectsDeletedSince(String mapId, Long since);

	boolean hasMapObjectsDeletedSince(Long since);

	boolean hasMapObjectsUpdatedSince(Long since);

	List<LocatorGroup> getLocationSubscriptions(String callsign);

	<T extends IGeoJSONSerializable> T getGenericObject(Class<T> type, String id);

	void saveGenericObject(IGeoJSONSerializable object);

	void saveBackendMediaObject(IGeoJSONSerializable object);
}
