package org.welvavio.common.mapobject;

import java.util.Date;

import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.MapAuthorization;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.MapObject;
import org.welvavio.common.model.Permission;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONObject;

/**
 * The map objects of the current request's map (RequestProperties' tenant), for the older
 * ComponentMap wiring. It works through the services registered so far, whenever they were built.
 */
public class DataManager {

	private final DownstreamMapObjectService maps;

	public DataManager(ComponentMap map) {
		maps = new DownstreamMapObjectService(map.get(ICommonDAO.class), MapObjectService.registry);
	}

	public ClientState fromDB() {
		return maps.load(RequestProperties.getTenant(), null);
	}

	/** The objects saved after the time. */
	public ClientState fromDB(Date since) {
		return maps.loadSince(RequestProperties.getTenant(), since.getTime());
	}

	public ClientState fromJSON(IJSONObject json) {
		return new ClientState(json);
	}

	public ClientState fromGeoJSON(IJSONObject geojson) {
		return new ClientState(geojson);
	}

	public IJSONObject toGeoJSON(ClientState state) {
		return state.toGeoJSON();
	}

	public IJSONObject toGeoJSON(ClientState state, Long since) {
		return state.toGeoJSON(since);
	}

	/** The ids of the map's objects, by class name. */
	public IJSONObject getIDs() {
		IJSONObject ids = RuntimeProperties.getJSONProvider().getJSONObject();
		for (String className : MapObjectService.getClassNames()) {
			ids.put(className, RuntimeProperties.getJSONProvider().getJSONArray());
		}
		for (Pair<String, String> id : maps.loadAllIds(RequestProperties.getTenant())) {
			if (!ids.has(id.getSecond(), true)) ids.put(id.getSecond(), RuntimeProperties.getJSONProvider().getJSONArray());
			ids.getJSONArray(id.getSecond()).add(id.getFirst());
		}
		return ids;
	}

	/**
	 * Saves the state on the map, with the request's permission. With purge, folder ids naming no
	 * folder of the state are cleared first.
	 */
	public void toDB(ClientState state, boolean purge) {
		MapAuthorization authorization = new MapAuthorization(RequestProperties.getTenant(), RequestProperties.getTenantPermission());
		if (authorization.getMapId() == null || authorization.getPermission() < Permission.UPDATE.getLevel()) return;
		maps.storeAll(authorization.getMapId(), state, purge);
	}

	/** Deletes every object of the map; the caller checks the permission. */
	public void removeAllFromDB() {
		String mapId = RequestProperties.getTenant();
		for (MapObjectService<?> service : maps.family()) {
			for (MapObject object : service.dao.getMapObjects(service.clazz, mapId)) {
				service.dao.deleteMapObject(object);
			}
		}
	}

	public MapObjectService<?> getService(String className) {
		return maps.getService(className);
	}

	/**
	 * Removes from receiver every object that sender duplicates; returns how many.
	 */
	public int dedupe(ClientState receiver, ClientState sender) {
		return maps.dedupe(receiver, sender);
	}
}
