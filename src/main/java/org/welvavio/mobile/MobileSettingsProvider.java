package org.welvavio.mobile;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.DownstreamEventBus;
import org.welvavio.common.events.SettingsChangedEvent;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.offline.DownstreamSettingsProvider;

/**
 * The app's settings. Each value lives in the DAO's settings table under its own key, so it goes
 * with the signed-in account (sign-out clears them); a change is published as a
 * SettingsChangedEvent on the event bus. Device-wide values go through getDeviceSettings().
 */
@Singleton
public class MobileSettingsProvider implements DownstreamSettingsProvider {
    static final String DISPLAY = "settings.display";
    static final String RECORDING_LEVEL = "settings.location.recording_level";
    static final String SHOW_HEADING = "settings.location.show_heading";
    static final String NORTH_REFERENCE = "settings.location.north_reference";
    static final String ALLOWED_NETWORKS = "settings.offline.allowed_networks";
    static final String MEDIA_SYNC_NETWORKS = "settings.media.allowed_networks";
    static final String CRASH_REPORTING = "settings.privacy.crash_usage_reporting";
    static final String MAX_TILE_COUNT = "settings.tile_cache.max_tile_count";

    private final SQLiteDAO dao;
    private final MetricReporting metrics;
    private final DeviceSettings deviceSettings;
    private final DownstreamEventBus eventBus;

    private final Location location = new Location();
    private final Offline offline = new Offline();
    private final Privacy privacy = new Privacy();
    private final TileCache tileCache = new TileCache();

    @Inject
    public MobileSettingsProvider(SQLiteDAO dao, MetricReporting metrics, DeviceSettings deviceSettings, DownstreamEventBus eventBus) {
        this.dao = dao;
        this.metrics = metrics;
        this.deviceSettings = deviceSettings;
        this.eventBus = eventBus;
    }

    private String get(String key, String defaultValue) {
        return dao.getSetting(key, defaultValue);
    }

    /**
     * Stores the value (null removes it) and tells the bus.
     */
    private void put(String key, String value) {
        dao.putSetting(key, value);
        eventBus.dispatch(new SettingsChangedEvent());
    }

    /** The map page's display options as a JSON object string; "{}" until first set. */
    public String getDisplay() {
        return get(DISPLAY, "{}");
    }

    public void setDisplay(String json) {
        put(DISPLAY, json);
    }

    /** "wifi" or "any". */
    @Override
    public String getMediaSyncAllowedNetworks() {
        return get(MEDIA_SYNC_NETWORKS, "wifi");
    }

    public void setMediaSyncAllowedNetworks(String networks) {
        put(MEDIA_SYNC_NETWORKS, networks);
    }

    public Location getLocation() {
        return location;
    }

    public Offline getOffline() {
        return offline;
    }

    public Privacy getPrivacy() {
        return privacy;
    }

    public TileCache getTileCache() {
        return tileCache;
    }

    public DeviceSettings getDeviceSettings() {
        return deviceSettings;
    }

    public class Location {
        /** "low", "medium", "high" or "highest". */
        public String getRecordingLevel() {
            return get(RECORDING_LEVEL, "high");
        }

        public void setRecordingLevel(String level) {
            put(RECORDING_LEVEL, level);
        }

        /** "line" or "arrow". */
        public String getShowHeading() {
            return get(SHOW_HEADING, "arrow");
        }

        public void setShowHeading(String showHeading) {
            put(SHOW_HEADING, showHeading);
        }

        /** "true_n" or "magnetic". */
        public String getNorthReference() {
            return get(NORTH_REFERENCE, "true_n");
        }

        public void setNorthReference(String northReference) {
            put(NORTH_REFERENCE, northReference);
        }
    }

    public class Offline {
        /** Networks tile downloads may use: "wifi" or "any". */
        public String getAllowedNetworks() {
            return get(ALLOWED_NETWORKS, "wifi");
        }

        public void setAllowedNetworks(String networks) {
            put(ALLOWED_NETWORKS, networks);
        }
    }

    public class Privacy {
        /** "on" or "off"; metrics collection follows it. */
        public String getCrashAndUsageReportingAllowed() {
            return get(CRASH_REPORTING, "on");
        }

        public void setCrashAndUsageReportingAllowed(String allowed) {
            put(CRASH_REPORTING, allowed);
            metrics.setCollectionEnabled("on".equalsIgnoreCase(allowed));
        }
    }

    public class TileCache {
        public int getMaxTileCount(int defaultValue) {
            String value = get(MAX_TILE_COUNT, null);
            return value == null ? defaultValue : Integer.parseInt(value);
        }

        public void setMaxTileCount(int maxTileCount) {
            put(MAX_TILE_COUNT, Integer.toString(maxTileCount));
        }
    }
}
