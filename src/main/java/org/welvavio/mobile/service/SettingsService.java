/*
 * Reads and writes the settings screens' data across three stores: the display JSON string from
 * MobileSettingsProvider.getDisplay, the provider's offline, location, privacy and media sync
 * values, and the LocalTileProvider's cache. readMapSettings turns the display string and location
 * values into MapSettingsData, and writeMapSettings turns it back; getMapDisplaySettings and
 * putMapDisplaySettings wrap these two for the screens. getAppSettings builds SettingsData and
 * then folds the map display result into the same JSON object. Every write to the display string
 * reads the current string, changes some keys and stores the whole string again, so keys a method
 * does not touch are kept.
 */
package org.welvavio.mobile.service;

import com.google.gson.Gson;

import io.reactivex.functions.Consumer;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.DownstreamEventBus;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.common.events.SettingsChangedEvent;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.LocalTileProvider;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.mobile.model.DropdownUtility;
import org.welvavio.mobile.model.MapSettingsData;
import org.welvavio.mobile.model.SettingsData;
import org.welvavio.offline.NetworkInformation;

/**
 * The settings screens' data. The map display options are stored as one JSON object (the map
 * page's display settings) and handed to the screens as MapSettingsData, where each dropdown holds
 * the index of its option; the other settings are MobileSettingsProvider values. Every change is
 * published as a SettingsChangedEvent.
 */
@Singleton
public class SettingsService extends BaseService {
    private final MobileSettingsProvider settingsProvider;
    private final NetworkInformation network;
    /**
     * Used here only to wake the media sync after its network rule changes.
     */
    private final APIClientProvider api;
    private final LocalTileProvider tileProvider;
    /**
     * Only asked whether the device has GPS, for getAppSettings.
     */
    private final GpsService gpsService;
    private final DownstreamEventBus eventBus;

    @Inject
    public SettingsService(MobileSettingsProvider settingsProvider, NetworkInformation network, APIClientProvider api, LocalTileProvider tileProvider,
                           GpsService gpsService, SQLiteDAO dao, DownstreamEventBus eventBus, MetricReporting metrics) {
        super(dao, metrics);
        this.settingsProvider = settingsProvider;
        this.network = network;
        this.api = api;
        this.tileProvider = tileProvider;
        this.gpsService = gpsService;
        this.eventBus = eventBus;
    }

    /**
     * False when no offline account is stored, so a signed-out user never sees the media settings;
     * otherwise the account's Photowaypoints feature flag decides.
     */
    private boolean showMediaSettings() {
        UserAccount account = dao.getOfflineAccount();
        return account != null && account.isFeatureFlagEnabled("Photowaypoints");
    }

    /**
     * Everything the settings screen shows: the map display settings, the other settings as
     * option indexes, the tile cache's size and count, and all option lists under selectOptions.
     */
    public IJSONObject getAppSettings() throws HandlerStatusException {
        return wrapBody(() -> {
            SettingsData data = new SettingsData();
            data.hasGps = gpsService.hasGps();
            data.showMediaSettings = showMediaSettings();
            // data.selectOptions is read right after construction, so SettingsData must fill its
            // option lists itself before these lookups run.
            data.tileDownloadNetworks = DropdownUtility.getSelectedOption(data.selectOptions.get(SettingsData.TILE_DOWNLOAD_NETWORKS), settingsProvider.getOffline().getAllowedNetworks(), 0);
            data.mediaDownloadNetworks = DropdownUtility.getSelectedOption(data.selectOptions.get(SettingsData.MEDIA_DOWNLOAD_NETWORKS), settingsProvider.getMediaSyncAllowedNetworks(), 0);
            data.recordDetail = DropdownUtility.getSelectedOption(data.selectOptions.get(SettingsData.RECORD_DETAIL), settingsProvider.getLocation().getRecordingLevel(), 0);
            data.crashAndUsageReporting = DropdownUtility.getSelectedOption(data.selectOptions.get(SettingsData.CRASH_USAGE_REPORTING), settingsProvider.getPrivacy().getCrashAndUsageReportingAllowed(), 1);
            // The maximum tile count is made a String with "" + so it is looked up among the
            // option values the same way as the text settings above.
            data.cacheSize = DropdownUtility.getSelectedOption(data.selectOptions.get(SettingsData.CACHE_SIZE), "" + tileProvider.getMaxTileCount(), 0);
            data.tileCount = tileProvider.getTileCount();
            // Divided by 1000 twice, not 1024: a file size of 2,500,000 shows as 2.5.
            data.tileSize = tileProvider.getFileSize() / 1000.0 / 1000.0;

            // SettingsData is serialized with Gson, so its field names become the JSON keys the
            // screen reads.
            IJSONObject result = toJSON(data);
            IJSONObject display = getMapDisplaySettings();
            IJSONObject options = result.getJSONObject("selectOptions");
            IJSONObject displayOptions = display.getJSONObject("selectOptions");
            // The display option lists are copied into this object's selectOptions one key at a
            // time; a key present in both ends up holding the display list.
            for (String key : displayOptions.keySet()) options.put(key, displayOptions.getJSONArray(key));
            // Removed before putAll, because putAll would otherwise replace the merged
            // selectOptions with the display-only one and drop the lists set above.
            display.remove("selectOptions");
            result.putAll(display);
            return result;
        });
    }

    /**
     * The map display settings as MapSettingsData. Its selectOptions also lists the media preview
     * options as "mediaPreviewSettings" and the coordinate options as "secondaryCoordinates", the
     * names the settings screen looks them up by.
     */
    public IJSONObject getMapDisplaySettings() throws HandlerStatusException {
        return wrapBody(() -> {
            IJSONObject result = toJSON(readMapSettings());
            IJSONObject options = result.getJSONObject("selectOptions");
            // The original keys stay in place, so each of these two lists appears under two names.
            options.put("mediaPreviewSettings", options.getJSONArray("mediaPreviewSetting"));
            options.put("secondaryCoordinates", options.getJSONArray("coordinates"));
            return result;
        });
    }

    /**
     * Stores map display settings given as by getMapDisplaySettings. Display keys the screens do
     * not edit are kept; the heading and north reference go to the location settings.
     */
    public void putMapDisplaySettings(IJSONObject data) throws HandlerStatusException {
        wrapBody(() -> {
            // Gson builds MapSettingsData with its no-arg constructor, so fields the JSON lacks
            // keep the values a new MapSettingsData holds.
            writeMapSettings(new Gson().fromJson(data.toString(), MapSettingsData.class));
            return null;
        });
    }

    private static IJSONObject toJSON(Object data) {
        // Round trip through a Gson string into the platform JSON provider, so callers get an
        // IJSONObject rather than a Gson tree.
        return RuntimeProperties.getJSONProvider().getJSONObject(new Gson().toJson(data));
    }

    /**
     * Most fields come from the display JSON; only heading and north reference come from the
     * location settings.
     */
    private MapSettingsData readMapSettings() {
        MapSettingsData data = new MapSettingsData();
        // The whole display string is parsed on each read, so the defaults below apply to any key
        // the stored JSON lacks.
        IJSONObject display = RuntimeProperties.getJSONProvider().getJSONObject(settingsProvider.getDisplay());
        MobileSettingsProvider.Location location = settingsProvider.getLocation();
        String labelDensity = display.getString("maplabel");
        // Stored maplabel words are mapped to option values before lookup: "hidden" becomes "0", a
        // missing value or "backlit" becomes "50", and anything else, say "75", is looked up as it
        // is.
        if ("hidden".equals(labelDensity)) labelDensity = "0";
        else if (labelDensity == null || "backlit".equals(labelDensity)) labelDensity = "50";
        // Defaults for absent keys: dark layers, scale bar and one finger zoom on, zoom buttons
        // off.
        data.useDarkLayers = display.getBoolean("darklayers", true);
        data.labelDensity = DropdownUtility.getSelectedOption(data.selectOptions.get("labelDensity"), labelDensity, 1);
        data.showMediaSettings = showMediaSettings();
        data.mediaPreviewSetting = DropdownUtility.getSelectedOption(data.selectOptions.get("mediaPreviewSetting"), display.getString("mediaPreviewSetting", "100"), 2);
        data.showScaleBar = display.getBoolean("scalebar", true);
        data.showZoomButtons = display.getBoolean("zoombuttons", false);
        data.enableOneFingerZoom = display.getBoolean("onefingerzoom", true);
        // A missing utmgrid object is replaced by an empty one, so the grid then reads as hidden
        // with intensity 80.
        IJSONObject grid = display.getJSONObject("utmgrid");
        if (grid == null) grid = RuntimeProperties.getJSONProvider().getJSONObject();
        data.showGrid = grid.getBoolean("show", false);
        // The stored major is a fraction scaled to a percent: 0.8 becomes 80, and writeMapSettings
        // divides by 100.0 to store 0.8 again.
        data.gridIntensity = (int) Math.round(100 * grid.getDouble("major", 0.8));
        data.visibilityMode = DropdownUtility.getSelectedOption(data.selectOptions.get("visibility"), display.getString("visibility", "folder"), 0);
        data.datum = DropdownUtility.getSelectedOption(data.selectOptions.get("datum"), display.getString("datum", "WGS84"), 0);
        data.units = DropdownUtility.getSelectedOption(data.selectOptions.get("units"), display.getString("units", "mixed"), 0);
        // Entry 0 of the stored coordinates array is the primary format and entry 1 the secondary,
        // with "DD" and "UTM" passed as their defaults; a missing array is read as an empty one.
        IJSONArray coordinates = display.getJSONArray("coordinates");
        if (coordinates == null) coordinates = RuntimeProperties.getJSONProvider().getJSONArray();
        data.primaryCoordinates = DropdownUtility.getSelectedOption(data.selectOptions.get("coordinates"), coordinates.getString(0, "DD"), 0);
        data.secondaryCoordinates = DropdownUtility.getSelectedOption(data.selectOptions.get("coordinates"), coordinates.getString(1, "UTM"), 0);
        // Only a stored position of exactly 2 (the default) shows coordinates; writeMapSettings
        // stores 2 or 0, so a stored 1 reads as hidden and becomes 0 on the next save.
        data.showCoordinates = display.getInteger("position", 2) == 2;
        // Only "line" counts as showing the heading; any other value, null included, reads as
        // false and is saved back as "arrow".
        data.showHeading = "line".equals(location.getShowHeading());
        data.northReference = DropdownUtility.getSelectedOption(data.selectOptions.get("northReference"), location.getNorthReference(), 0);
        // mapmode is read only when this build's option lists include mapMode; writeMapSettings
        // makes the same check, so without that list the stored mapmode is neither shown nor
        // changed.
        if (data.selectOptions.get("mapMode") != null) {
            data.mapMode = DropdownUtility.getSelectedOption(data.selectOptions.get("mapMode"), display.getString("mapmode", "cal"), 0);
        }
        return data;
    }

    /**
     * Turns each option index back into its stored value, the reverse of readMapSettings.
     */
    private void writeMapSettings(MapSettingsData data) {
        // The option lists are this build's, whatever the caller sent.
        MapSettingsData options = new MapSettingsData();
        // Starting from the stored display JSON keeps keys this method never sets, such as offline
        // from setOfflineMode.
        IJSONObject display = RuntimeProperties.getJSONProvider().getJSONObject(settingsProvider.getDisplay());
        display.put("darklayers", data.useDarkLayers);
        // The chosen option's value is stored directly, so "hidden" and "backlit", which
        // readMapSettings accepts, are never written here.
        display.put("maplabel", DropdownUtility.getOptionValue(options.selectOptions.get("labelDensity"), data.labelDensity, 1));
        display.put("mediaPreviewSetting", DropdownUtility.getOptionValue(options.selectOptions.get("mediaPreviewSetting"), data.mediaPreviewSetting, 2));
        display.put("scalebar", data.showScaleBar);
        display.put("zoombuttons", data.showZoomButtons);
        display.put("onefingerzoom", data.enableOneFingerZoom);
        // The existing utmgrid object is reused, so any of its keys other than show and major
        // survive.
        IJSONObject grid = display.getJSONObject("utmgrid");
        if (grid == null) grid = RuntimeProperties.getJSONProvider().getJSONObject();
        grid.put("show", data.showGrid);
        grid.put("major", data.gridIntensity / 100.0);
        display.put("utmgrid", grid);
        display.put("visibility", DropdownUtility.getOptionValue(options.selectOptions.get("visibility"), data.visibilityMode, 0));
        display.put("datum", DropdownUtility.getOptionValue(options.selectOptions.get("datum"), data.datum, 0));
        display.put("units", DropdownUtility.getOptionValue(options.selectOptions.get("units"), data.units, 0));
        // A new array is built, so the stored coordinates array is replaced by exactly two
        // entries, primary then secondary.
        IJSONArray coordinates = RuntimeProperties.getJSONProvider().getJSONArray();
        coordinates.add(DropdownUtility.getOptionValue(options.selectOptions.get("coordinates"), data.primaryCoordinates, 2));
        coordinates.add(DropdownUtility.getOptionValue(options.selectOptions.get("coordinates"), data.secondaryCoordinates, 0));
        display.put("coordinates", coordinates);
        display.put("position", data.showCoordinates ? 2 : 0);
        if (options.selectOptions.get("mapMode") != null) {
            display.put("mapmode", DropdownUtility.getOptionValue(options.selectOptions.get("mapMode"), data.mapMode, 0));
        }
        // The display string is stored before the location values are set; heading and north
        // reference never enter the display JSON.
        settingsProvider.setDisplay(display.toString());
        MobileSettingsProvider.Location location = settingsProvider.getLocation();
        location.setShowHeading(data.showHeading ? "line" : "arrow");
        location.setNorthReference(DropdownUtility.getOptionValue(options.selectOptions.get("northReference"), data.northReference, 0));
    }

    /** "wifi" or "any". */
    public void changeTileDownloadNetworks(String networks) throws HandlerStatusException {
        wrapBody(() -> {
            // The value is stored as given; nothing here checks it against "wifi" or "any".
            settingsProvider.getOffline().setAllowedNetworks(networks);
            return null;
        });
    }

    /** "wifi" or "any"; the media sync starts over under the new rule. */
    public void changeMediaDownloadNetworks(String networks) throws HandlerStatusException {
        wrapBody(() -> {
            settingsProvider.setMediaSyncAllowedNetworks(networks);
            // The sync thread is woken only after the new value is stored, so it can read the new
            // rule.
            api.notifyMediaSyncThread();
            return null;
        });
    }

    /** "on" or "off". */
    public void changeCrashUsageReporting(String reporting) throws HandlerStatusException {
        wrapBody(() -> {
            settingsProvider.getPrivacy().setCrashAndUsageReportingAllowed(reporting);
            return null;
        });
    }

    /** "low", "medium", "high" or "highest": how often a recorded track takes a point. */
    public void changeRecordDetail(String level) throws HandlerStatusException {
        wrapBody(() -> {
            // Stored as given, with no check against the four listed levels.
            settingsProvider.getLocation().setRecordingLevel(level);
            return null;
        });
    }

    /** Empties the tile cache. */
    public void clearCache() throws HandlerStatusException {
        wrapBody(() -> {
            tileProvider.clearCache();
            return null;
        });
    }

    /** Whether the map page uses the dark variants of its layers. */
    public void setNightLayers(boolean useDarkLayers) {
        // Unlike the change methods, this runs outside wrapBody; it rewrites only darklayers and
        // keeps the other display keys.
        IJSONObject display = RuntimeProperties.getJSONProvider().getJSONObject(settingsProvider.getDisplay());
        display.put("darklayers", useDarkLayers);
        settingsProvider.setDisplay(display.toString());
    }

    /**
     * Tells the map page (through its display settings) whether tiles can be fetched; the network
     * state itself stays with NetworkInformation.
     */
    public void setOfflineMode(boolean offline) {
        IJSONObject display = RuntimeProperties.getJSONProvider().getJSONObject(settingsProvider.getDisplay());
        // readMapSettings does not read offline, so this key passes through writeMapSettings
        // unchanged.
        display.put("offline", offline);
        settingsProvider.setDisplay(display.toString());
    }

    /** {id}: listener gets every SettingsChangedEvent until unsubscribe(id). */
    public IJSONObject subscribeToSettingsChangedEvents(Consumer<Object> listener) {
        // Delegates to BaseService.subscribe with the event bus observer for SettingsChangedEvent.
        return subscribe(eventBus.getEventObserver(SettingsChangedEvent.class), listener);
    }
}
