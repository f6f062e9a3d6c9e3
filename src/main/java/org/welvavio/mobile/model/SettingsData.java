/*
 * Mutable holder of app settings with their default values, plus the option lists for its
 * select-style settings, which the constructor fills.
 */
package org.welvavio.mobile.model;

import java.util.HashMap;

public class SettingsData {
    /**
     * Each constant's value equals the name of the matching field below, and each is also that
     * setting's key in selectOptions.
     */
    public static final String CACHE_SIZE = "cacheSize";
    public static final String TILE_DOWNLOAD_NETWORKS = "tileDownloadNetworks";
    public static final String MEDIA_DOWNLOAD_NETWORKS = "mediaDownloadNetworks";
    public static final String RECORD_DETAIL = "recordDetail";
    public static final String CRASH_USAGE_REPORTING = "crashAndUsageReporting";

    public boolean hasGps = false;
    public int recordDetail = 2;
    public int tileDownloadNetworks = 0;
    public boolean showMediaSettings = false;
    public int mediaDownloadNetworks = 0;
    public int cacheSize = 4;
    public int tileCount = 0;
    public double tileSize = 0;
    public int crashAndUsageReporting = 1;

    /**
     * Each entry is a list of {stored value, display label} pairs. For example, the cacheSize
     * choices run from 500 to 25,000 tiles.
     */
    public HashMap<String, String[][]> selectOptions = new HashMap<String, String[][]>();

    public SettingsData() {
        selectOptions.put(CACHE_SIZE, new String[][]{{"500", "500 tiles"}, {"1000", "1,000 tiles"}, {"5000", "5,000 tiles"}, {"10000", "10,000 tiles"}, {"25000", "25,000 tiles"}});
        selectOptions.put(TILE_DOWNLOAD_NETWORKS, new String[][]{{"wifi", "Wi-Fi only"}, {"any", "Wi-Fi or Cellular"}});
        selectOptions.put(MEDIA_DOWNLOAD_NETWORKS, new String[][]{{"wifi", "Wi-Fi only"}, {"any", "Wi-Fi or Cellular"}});
        selectOptions.put(RECORD_DETAIL, new String[][]{{"low", "Low"}, {"medium", "Medium"}, {"high", "High"}, {"highest", "Highest"}});
        selectOptions.put(CRASH_USAGE_REPORTING, new String[][]{{"off", "Off"}, {"on", "On"}});
    }
}
