/*
 * Connects the map settings screen to the stored display settings JSON and location settings. On
 * resume, getViewModel reads both from the settings provider and fills defaults for missing keys,
 * then shows the result and keeps it as pendingSettings. Updates from the view replace
 * pendingSettings wholesale from a JSON payload. Only on finish does applySettings write them
 * back, by overwriting keys in the current display JSON and setting the location values.
 * pendingSettings is the only state carried between these steps, so a finish with no prior resume
 * or update applies nothing.
 */
package org.welvavio.mobile.presenter;

import com.google.gson.Gson;

import io.reactivex.Scheduler;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.mobile.model.DropdownUtility;
import org.welvavio.mobile.model.MapSettingsData;

public class MapSettingsPresenter extends BasePresenter<MapSettingsPresenter.View> {

    public static class Actions extends BasePresenter.Actions {
        public static final String MAP_SETTINGS_UPDATE = "settings:update/map";
    }

    public interface View extends BaseView {
        /**
         * Called with populated settings. The view layer should display the settings to the user.
         */
        void update(MapSettingsData settings);
    }

    private SQLiteDAO dao;
    private MobileSettingsProvider settingsProvider;
    /**
     * Null until the first resume or update. After a resume it holds the values read back, so
     * finish re-applies them even when the user changed nothing.
     */
    private MapSettingsData pendingSettings;

    private MapSettingsPresenter(MobileApp app, View view, Scheduler mainThreadScheduler, ILogger log) {
        super(app, view, mainThreadScheduler, log);
        this.dao = app.injector.dao();
        this.settingsProvider = app.injector.mobileSettingsProvider();
    }

    public static MapSettingsPresenter create(MobileApp app, View view,
                                              Scheduler mainThreadScheduler, ILogFactory logFactory) {
        return new MapSettingsPresenter(app, view, mainThreadScheduler, logFactory.getLogger("MapSettingsP"));
    }

    @Override
    public void dispatchAction(String action, String payload, int code) {
        log.i("dispatchAction " + action + ": " + payload);
        switch (action) {
            case "resume": {
                pendingSettings = getViewModel();
                view.update(pendingSettings);
                break;
            }
            case Actions.MAP_SETTINGS_UPDATE: {
                // The payload must describe the whole settings object, because Gson builds a new
                // instance and nothing is carried over from the previous pendingSettings.
                pendingSettings = new Gson().fromJson(payload, MapSettingsData.class);
                break;
            }
            case "finish": {
                if (pendingSettings != null) {
                    // Settings are written before the base class handles finish.
                    applySettings();
                }
                super.dispatchAction(action, payload, code);
                break;
            }
            default: {
                super.dispatchAction(action, payload, code);
                break;
            }
        }
    }

    private void applySettings() {
        // Starts from the stored display JSON, so keys this screen does not manage are kept
        // unchanged.
        IJSONObject appDisplayProperties = RuntimeProperties.getJSONProvider().getJSONObject(settingsProvider.getDisplay());
		appDisplayProperties.put("darklayers", pendingSettings.useDarkLayers);
		appDisplayProperties.put("maplabel", DropdownUtility.getOptionValue(
                pendingSettings.selectOptions.get("labelDensity"), pendingSettings.labelDensity, 1));
        appDisplayProperties.put("mediaPreviewSetting", DropdownUtility.getOptionValue(
                pendingSettings.selectOptions.get("mediaPreviewSetting"), pendingSettings.mediaPreviewSetting, 2));
		appDisplayProperties.put("scalebar", pendingSettings.showScaleBar);
		appDisplayProperties.put("zoombuttons", pendingSettings.showZoomButtons);
		appDisplayProperties.put("onefingerzoom", pendingSettings.enableOneFingerZoom);
        // An existing grid object is reused so any other fields in it survive; otherwise a new
        // empty one is created.
        IJSONObject grid = appDisplayProperties.getJSONObject("utmgrid");
        if (grid == null) grid = RuntimeProperties.getJSONProvider().getJSONObject();
		grid.put("show", pendingSettings.showGrid);
		// The screen's intensity is a percentage and is stored as a fraction, so 80 becomes 0.8;
		// getViewModel multiplies by 100 to reverse it.
		grid.put("major", pendingSettings.gridIntensity/((double)100));
        appDisplayProperties.put("utmgrid", grid);
		appDisplayProperties.put("visibility", DropdownUtility.getOptionValue(
                pendingSettings.selectOptions.get("visibility"), pendingSettings.visibilityMode, 0));
		appDisplayProperties.put("datum", DropdownUtility.getOptionValue(
                pendingSettings.selectOptions.get("datum"), pendingSettings.datum, 0));
		appDisplayProperties.put("units", DropdownUtility.getOptionValue(
                pendingSettings.selectOptions.get("units"), pendingSettings.units, 0));
        // Coordinates are stored as a two-element array with primary at index 0 and secondary at
        // index 1, the same indexes getViewModel reads.
        IJSONArray coordinates = RuntimeProperties.getJSONProvider().getJSONArray();
        coordinates.add(DropdownUtility.getOptionValue(
                pendingSettings.selectOptions.get("coordinates"), pendingSettings.primaryCoordinates, 2));
        coordinates.add(DropdownUtility.getOptionValue(
                pendingSettings.selectOptions.get("coordinates"), pendingSettings.secondaryCoordinates, 0));
		appDisplayProperties.put("coordinates", coordinates);
		// Position is stored as 2 when coordinates are shown and 0 otherwise; getViewModel treats
		// only 2 as shown.
		appDisplayProperties.put("position", pendingSettings.showCoordinates ? 2 : 0);
        // mapmode is written only when the settings carry mapMode options; otherwise the stored
        // value is left untouched.
        if (isMapModeSettingAvailable(pendingSettings)) {
            appDisplayProperties.put("mapmode", DropdownUtility.getOptionValue(
					pendingSettings.selectOptions.get("mapMode"), pendingSettings.mapMode, 0));
        }
        String display = appDisplayProperties.toString();
        settingsProvider.setDisplay(display);

        // And move the location properties over where they need to go.
        MobileSettingsProvider.Location loc = settingsProvider.getLocation();
		// Heading is stored as the string line when enabled and arrow otherwise, and the read-back
		// accepts only line. These values go through the Location object rather than the display
		// JSON.
		loc.setShowHeading(pendingSettings.showHeading ? "line" : "arrow");
		loc.setNorthReference(DropdownUtility.getOptionValue(
                pendingSettings.selectOptions.get("northReference"), pendingSettings.northReference, 0));
    }

    private boolean isMapModeSettingAvailable(MapSettingsData viewModel) {
        // Whether selectOptions has a mapMode entry is the only test for whether the map mode
        // setting is offered.
        return viewModel.selectOptions.get("mapMode") != null;
    }

    private MapSettingsData getViewModel() {
        MapSettingsData modelData = new MapSettingsData();
        IJSONObject appDisplayProperties = RuntimeProperties.getJSONProvider().getJSONObject(settingsProvider.getDisplay());
        MobileSettingsProvider.Location location = settingsProvider.getLocation();
        String labelDensity = appDisplayProperties.getString("maplabel");
        // Legacy label strings are mapped to numbers before lookup, so values stored in the older
        // form still select an option.
        labelDensity = fromLegacyLabelDensity(labelDensity);
		modelData.useDarkLayers = appDisplayProperties.getBoolean("darklayers", true);
        modelData.labelDensity = DropdownUtility.getSelectedOption(
                modelData.selectOptions.get("labelDensity"), labelDensity, 1);
        // Visibility of the media settings follows the offline account's Photowaypoints feature
        // flag, not the display JSON.
        modelData.showMediaSettings = this.dao.getOfflineAccount().isFeatureFlagEnabled("Photowaypoints");
        modelData.mediaPreviewSetting = DropdownUtility.getSelectedOption(
                modelData.selectOptions.get("mediaPreviewSetting"),
                appDisplayProperties.getString("mediaPreviewSetting", "100"), 2);
		modelData.showScaleBar = appDisplayProperties.getBoolean("scalebar", true);
		modelData.showZoomButtons = appDisplayProperties.getBoolean("zoombuttons", false);
		modelData.enableOneFingerZoom = appDisplayProperties.getBoolean("onefingerzoom", true);
        IJSONObject grid = appDisplayProperties.getJSONObject("utmgrid");
        // A missing grid object is replaced by an empty one so the defaults below apply: grid
        // hidden and intensity 0.8, which shows as 80 on the screen.
        if (grid == null) grid = RuntimeProperties.getJSONProvider().getJSONObject();
		modelData.showGrid = grid.getBoolean("show", false);
		modelData.gridIntensity = (int)(100*grid.getFloat("major", (float)0.8));
		modelData.visibilityMode = DropdownUtility.getSelectedOption(
                modelData.selectOptions.get("visibility"),
                appDisplayProperties.getString("visibility", "folder"), 0);
		modelData.datum = DropdownUtility.getSelectedOption(
                modelData.selectOptions.get("datum"),
                appDisplayProperties.getString("datum", "WGS84"), 0);
		modelData.units = DropdownUtility.getSelectedOption(
                modelData.selectOptions.get("units"),
                appDisplayProperties.getString("units", "mixed"), 0);
        IJSONArray coords = appDisplayProperties.getJSONArray("coordinates");
        // A missing coordinates array becomes empty, so the index lookups fall back to DD for
        // primary and UTM for secondary.
        if (coords == null) coords = RuntimeProperties.getJSONProvider().getJSONArray();
        modelData.primaryCoordinates = DropdownUtility.getSelectedOption(
                modelData.selectOptions.get("coordinates"),
                coords.getString(0, "DD"), 0);
        modelData.secondaryCoordinates = DropdownUtility.getSelectedOption(
                modelData.selectOptions.get("coordinates"),
                coords.getString(1, "UTM"), 0);
		// A missing position defaults to 2, so coordinates are shown unless something else was
		// stored.
		modelData.showCoordinates = appDisplayProperties.getInteger("position", 2) == 2;
		modelData.showHeading = "line".equals(location.getShowHeading());
		modelData.northReference = DropdownUtility.getSelectedOption(
                modelData.selectOptions.get("northReference"), location.getNorthReference(), 0);
        if (isMapModeSettingAvailable(modelData)) {
            modelData.mapMode = DropdownUtility.getSelectedOption(
                    modelData.selectOptions.get("mapMode"),
                    appDisplayProperties.getString("mapmode", "cal"), 0);
        }
        return modelData;
    }

    /**
     * Converts legacy label density settings to their numeric equivalents.
     */
    private String fromLegacyLabelDensity(String labelDensity) {
        // hidden becomes 0, backlit or no stored value becomes 50, and any other value, such as a
        // number already written by applySettings, passes through unchanged.
        if ("hidden".equals(labelDensity)) {
            return "0";
        }
        else if ("backlit".equals(labelDensity) || labelDensity == null) {
            return "50";
        }
        else {
            return labelDensity;
        }
    }
}
