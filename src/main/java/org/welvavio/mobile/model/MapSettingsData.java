/*
 * Mutable holder of map display settings with their default values, plus a table of choices for
 * the select-style settings. Fields are public and are read or written directly. The constructor
 * only fills selectOptions and sets no field.
 */
package org.welvavio.mobile.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welvavio.base.util.RuntimeProperties;

public class MapSettingsData {
    public int labelDensity = 1;
    public boolean showMediaSettings;
    public int mediaPreviewSetting = 1;
    public boolean showScaleBar = true;
    public boolean showGrid;
    public boolean showZoomButtons;
    public boolean enableOneFingerZoom;
    public int gridIntensity = 75;
    public int visibilityMode;
    public int mapMode;
    public int datum;
    public int units;
    public int primaryCoordinates = 2;
    public int secondaryCoordinates;
    public boolean showCoordinates;
    public boolean showHeading;
    public int northReference;
    /**
     * Maps a setting name to its choices. Each choice is a two-element array of the stored value
     * and then the display label, for example {"DD", "Degrees"} under coordinates.
     */
    public HashMap<String, String[][]> selectOptions = new HashMap<>();
    public boolean useDarkLayers = true;

    public MapSettingsData() {
        selectOptions.put("visibility", new String[][]{{"folder", "By Folder"}, {"item", "By Item"}});
        selectOptions.put("datum", new String[][]{{"WGS84", "WGS84"}, {"NAD27 CONUS", "NAD27"}});
        selectOptions.put("units", new String[][]{{"mixed", "Mixed"}, {"metric", "Metric"}, {"imperial", "Imperial"}, {"imperial-nmi", "Nautical"}, {"imperial-feet", "Feet Only"}, {"imperial-acres", "Acres Only"}});
        selectOptions.put("coordinates", new String[][]{{"UTM", "UTM"}, {"USNG", "USNG"}, {"DD", "Degrees"}, {"DMH", "Deg Min"}, {"DMS", "Deg Min Sec"}});
        selectOptions.put("northReference", new String[][]{{"true_n", "True"}, {"magnetic", "Magnetic"}});
        selectOptions.put("labelDensity", new String[][]{{"0", "None"}, {"50", "Non-Overlapping"}, {"100", "All"}});
        selectOptions.put("mediaPreviewSetting", new String[][]{{"0", "None"}, {"50", "Icon"}, {"100", "Thumbnail"}});
        // mapMode choices are added only when RuntimeProperties supplies map modes. Each entry
        // becomes {key, value}, in the order the returned map iterates, so readers must allow
        // mapMode to be missing from selectOptions.
        if (RuntimeProperties.getMapModes() != null) {
            List<String[]> mapmodes = new ArrayList<String[]>();
            for (Map.Entry<String, String> me : RuntimeProperties.getMapModes().entrySet()) mapmodes.add(new String[]{me.getKey(), me.getValue()});
            selectOptions.put("mapMode", mapmodes.toArray(new String[0][]));
        }
    }
}
