package org.welvavio.mobile.model;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.service.OpenMapOptionsService;

/**
 * Which map the app shows: a saved map (SAVED, with its id), an unsaved draft with objects on it
 * (DRAFT) or an empty unsaved map (CLEAN). The state is kept in the DAO's settings, so the app
 * reopens it at the next start: the open map's id, the page's last view and the draft's objects.
 * Switching and closing give a new instance; only saving the draft changes the mode in place.
 */
public class OpenMapOptions {
	public enum DraftMode { CLEAN, DRAFT, SAVED }

	static final String MAP_ID = "open_map.id";
	static final String VIEW = "open_map.view";
	static final String DRAFT = "open_map.draft";

	/** The state before the startup map is loaded. */
	public static final OpenMapOptions initial = new OpenMapOptions(DraftMode.CLEAN, null);

	private volatile DraftMode draftMode;
	private final String id;

	private OpenMapOptions(DraftMode draftMode, String id) {
		this.draftMode = draftMode;
		this.id = id;
	}

	public DraftMode getDraftMode() {
		return draftMode;
	}

	/** The open map's id, or null when no saved map is open. */
	public String getId() {
		return id;
	}

	/** The local page that shows this map. */
	public String getUrl() {
		return draftMode == DraftMode.SAVED ? "/m/" + id : "/map.html";
	}

	/**
	 * Opens saved map id in place of what was open (an unsaved draft is dropped).
	 */
	public OpenMapOptions switchToMap(String id, SQLiteDAO dao, MetricReporting metrics) {
		metrics.log("Switch to map " + id);
		clearAccount(dao);
		dao.putSetting(MAP_ID, id);
		return new OpenMapOptions(DraftMode.SAVED, id);
	}

	/**
	 * Closes the map, dropping its view and any draft: the result is an empty unsaved map.
	 */
	public OpenMapOptions processClose(SQLiteDAO dao) {
		clearAccount(dao);
		return new OpenMapOptions(DraftMode.CLEAN, null);
	}

	/** Keeps the page's view (center, zoom, layers) to restore when the map is shown again. */
	public void saveViewConfig(String json, SQLiteDAO dao) {
		dao.putSetting(VIEW, json);
	}

	public String getViewConfig(ICommonDAO dao) {
		return dao.getSetting(VIEW);
	}

	/**
	 * Keeps the objects of an unsaved map; the map is a DRAFT while it has any. A saved map keeps
	 * its objects in the map itself, so this does nothing then.
	 */
	public void saveDraftState(String json, SQLiteDAO dao) {
		if (draftMode == DraftMode.SAVED) return;
		dao.putSetting(DRAFT, json);
		draftMode = hasObjects(json) ? DraftMode.DRAFT : DraftMode.CLEAN;
	}

	/** The unsaved map's objects, or null. */
	public String getDraftState(ICommonDAO dao) {
		return draftMode == DraftMode.SAVED ? null : dao.getSetting(DRAFT);
	}

	/**
	 * A state with a non-empty "features" list, or any other non-empty object.
	 */
	private static boolean hasObjects(String json) {
		if (json == null) return false;
		IJSONObject state = RuntimeProperties.getJSONProvider().getJSONObject(json);
		IJSONArray features = state.getJSONArray("features");
		return features != null ? features.size() > 0 : !state.keySet().isEmpty();
	}

	/**
	 * The map to show at start: the map open when the app last ran, unless it has been deleted
	 * since, else the draft. When the last start did not finish loading its map (the opening flag
	 * is still set), the app starts on an empty map instead of trying the same map again.
	 */
	public static OpenMapOptions getStartupMap(SQLiteDAO dao, MetricReporting metrics) {
		if ("1".equals(dao.getSetting(OpenMapOptionsService.IS_OPENING_MAP))) {
			metrics.log("Previous start did not finish opening its map");
			dao.putSetting(OpenMapOptionsService.IS_OPENING_MAP, null);
			dao.putSetting(DRAFT, null);
			dao.putSetting(VIEW, null);
			return new OpenMapOptions(DraftMode.CLEAN, null);
		}
		String id = dao.getSetting(MAP_ID);
		if (id != null) {
			if (dao.getAccountObject(CollaborativeMap.class, id) != null) {
				return new OpenMapOptions(DraftMode.SAVED, id);
			}
			metrics.log("Open map " + id + " no longer exists");
			dao.putSetting(MAP_ID, null);
			dao.putSetting(VIEW, null);
		}
		return new OpenMapOptions(hasObjects(dao.getSetting(DRAFT)) ? DraftMode.DRAFT : DraftMode.CLEAN, null);
	}

	/** Forgets the open map, its view and any draft (at sign-out). */
	public static void clearAccount(SQLiteDAO dao) {
		dao.putSetting(MAP_ID, null);
		dao.putSetting(VIEW, null);
		dao.putSetting(DRAFT, null);
	}
}
