/*
 * Keeps track of which map is open in the app, its saved view and draft state, and turns map
 * features into export files. The current state lives in one OpenMapOptions value; switching,
 * closing and loading the startup map replace it with the value returned by OpenMapOptions, while
 * view and draft saves write through it to the DAO. View saves are limited to one per second,
 * except the hash write made after a switch or close. getCurrentMapState and exportMapObjects read
 * the open map's record to report or name it, and getCurrentMapState closes the map if that record
 * is gone.
 */
package org.welvavio.mobile.service;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.acctobject.CollaborativeMapService;
import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.common.mapobject.ExportFile;
import org.welvavio.common.mapobject.ImporterExporter;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.FeatureGroup;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.model.OpenMapOptions;

@Singleton
public class OpenMapOptionsService extends BaseService {
  /**
   * Settings key that setMapOpenFlag sets to "1" and clearMapOpenFlag sets to null.
   */
  public static String IS_OPENING_MAP = "is_opening_map";

  CollaborativeMapService collaborativeMapService;
  ImporterExporter importerExporter;
  /**
   * Starts at 0, so the first saveViewConfig call always passes the throttle.
   */
  long lastViewSaveTime;
  /**
   * Replaced, not changed in place, by switchToMap, closeCurrentMap and getStartupMap.
   */
  OpenMapOptions openMapOptions = OpenMapOptions.initial;

  @Inject
  public OpenMapOptionsService(SQLiteDAO dao, MetricReporting metrics, CollaborativeMapService collaborativeMapService, ImporterExporter importerExporter) {
    super(dao, metrics);
    this.collaborativeMapService = collaborativeMapService;
    this.importerExporter = importerExporter;
  }

  public String saveViewConfig(IJSONObject viewdata) {
    long now = System.currentTimeMillis();
    // save the view at most once per second
    if (now - 1000 > lastViewSaveTime) {
      lastViewSaveTime = now;
      openMapOptions.saveViewConfig(viewdata == null ? null : viewdata.toString(), dao);
    }
    return openMapOptions.getUrl();
  }

  public String saveDraftConfig(IJSONObject data) {
    openMapOptions.saveDraftState(data == null ? null : data.toString(), dao);
    return openMapOptions.getUrl();
  }

  public OpenMapOptions getOpenMapOptions() {
    return openMapOptions;
  }

  public IJSONObject mapNeedsCleanup() {
    IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
    // True for every draft mode other than CLEAN.
    result.put("needsCleanup", !(openMapOptions.getDraftMode() == OpenMapOptions.DraftMode.CLEAN));
    return result;
  }

  public void switchToMap(String id, String hash) {
    openMapOptions = openMapOptions.switchToMap(id, dao, metrics);
    // Runs after the switch so the hash is stored against the newly opened map.
    maybeUpdateMapHash(hash);
  }

  public void switchToMap(String id) {
    switchToMap(id, null);
  }

  public boolean closeMapIfDeleted() {
    boolean deleted = false;
    // Only a saved map with an id can be missing from the DAO; other modes report false without a
    // lookup.
    if (getOpenMapOptions().getDraftMode() == OpenMapOptions.DraftMode.SAVED && getOpenMapOptions().getId() != null) {
      dao.open();
      if (dao.getAccountObject(CollaborativeMap.class, getOpenMapOptions().getId()) == null) {
        // Runs while the DAO is still open, before the close below.
        closeCurrentMap();
        deleted = true;
      }
      dao.close();
    }
    return deleted;
  }

  public void closeCurrentMap(String hash) {
    openMapOptions = openMapOptions.processClose(dao);
    maybeUpdateMapHash(hash);
  }

  public void closeCurrentMap() {
    closeCurrentMap(null);
  }

  public void setMapOpenFlag() {
    dao.open();
    dao.putSetting(IS_OPENING_MAP, "1");
    dao.close();
  }

  public void clearMapOpenFlag() {
    dao.open();
    dao.putSetting(IS_OPENING_MAP, null);
    dao.close();
  }

  private void maybeUpdateMapHash(String hash) {
    if (hash != null) {
      IJSONObject viewdata = RuntimeProperties.getJSONProvider().getJSONObject();
      viewdata.put("hash", hash);
      // This bypasses the throttled save, so the hash is always stored for the map.
      openMapOptions.saveViewConfig(viewdata.toString(), dao);
    }
  }

  public void getStartupMap() {
    openMapOptions = OpenMapOptions.getStartupMap(dao, metrics);
  }

  public IJSONObject getCurrentMapState() throws HandlerStatusException {
    return wrapBody(() -> {
      IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
      result.put("draftMode", getOpenMapOptions().getDraftMode());
      if (getOpenMapOptions().getDraftMode() == OpenMapOptions.DraftMode.SAVED) {
        CollaborativeMap map = dao.getAccountObject(CollaborativeMap.class, getOpenMapOptions().getId());
        if (map != null) {
          result.put("mapId", map.getId());
          result.put("mapTitle", map.getTitle());
          if (dao.getOfflineAccount() != null) {
            result.put("accountId", map.getAccountId());
          }
        } else {
          // The saved map's record is gone, so the map is closed and draftMode is read again to
          // report the state after closing.
          closeCurrentMap();
          result.put("draftMode", getOpenMapOptions().getDraftMode());
        }
      }
      return result;
    });
  }

  public ExportFile exportMapObjects(String json, String type, String template) throws HandlerStatusException {
    return wrapBody(() -> {
      IJSONObject data = RuntimeProperties.getJSONProvider().getJSONObject(json);
      IJSONArray features = data.getJSONArray("features");
      String title = null;
      int titleCount = 0;
      for (int i = 0; i < features.size(); i++) {
        IJSONObject featureProps = features.getJSONObject(i).getJSONObject("properties");
        // Media objects are not counted as titled features.
        if (!"MapMediaObject".equals(featureProps.getString("class"))) {
          title = featureProps.getString("title", "");
          titleCount++;
        }
      }
      CollaborativeMap map = getOpenMapOptions().getDraftMode() == OpenMapOptions.DraftMode.SAVED && getOpenMapOptions().getId() != null
          ? this.collaborativeMapService.get(getOpenMapOptions().getId()) : null;
      // A non-empty title on the open saved map takes priority over any feature title.
      if (map != null && map.getTitle() != null && !map.getTitle().isEmpty()) {
        title = map.getTitle();
      } else {
        // A feature title is used only when exactly one non-media feature exists and its title is
        // not blank. For example, two such features give titleCount 2 and the name "Map Items".
        if (title == null || title.trim().isEmpty() || titleCount != 1)
          title = "Map Items";
      }
      ExportFile result = importerExporter.export(type, title, data, template, FeatureGroup.get(dao.getOfflineAccount()).isPro());
      // A null data field means the conversion failed, and this is reported as status 500.
      if (result.data == null) {
        throw new HandlerStatusException(500, "Failure in conversion to " + type);
      }
      return result;
    });
  }
}
