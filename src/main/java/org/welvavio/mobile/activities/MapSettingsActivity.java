/*
 * Shows and edits map display settings. onCreate loads a JSON settings object from
 * SettingsService, binds each spinner and switch to one of its properties, and sends the whole
 * object back through the service after each change. Most spinners take their choices from the
 * object's "selectOptions" table and store the chosen index. Night mode and map mode are also
 * written to default SharedPreferences, and the static getters read them from there. The
 * isUpdating flag stops saving until onCreate has finished filling in the widgets.
 */
package org.welvavio.mobile.activities;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import io.reactivex.functions.Consumer;

import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.CTApplication;
import org.welvavio.mobile.R;
import org.welvavio.mobile.adapters.ArrayAdapterUtils;
import org.welvavio.mobile.model.DropdownUtility;
import org.welvavio.mobile.service.SettingsService;

public class MapSettingsActivity extends SupportActivity {

    private SeekBar utmSlider;
    /**
     * Settings object loaded in onCreate. Every handler changes it in place, and save sends the
     * whole object, not just the changed field.
     */
    private IJSONObject data;
    private SettingsService settingsService;
    private TextView utmValue;
    /**
     * Starts true so that save does nothing while onCreate sets the first switch and spinner
     * states. It is cleared at the end of onCreate, even when loading fails.
     */
    private boolean isUpdating = true;
    private static final String DARK_MODE_SETTING_KEY = "";
    private static final String MAP_MODE_SETTING_KEY = "welvavio.map.mode";


    public MapSettingsActivity() {
        super(R.layout.activity_map_settings);
    }

    /**
     * When nothing is stored, the default is MODE_NIGHT_AUTO_BATTERY below Android 10 (Q) and
     * MODE_NIGHT_FOLLOW_SYSTEM from Q up, the same as the first row of the night-mode spinner.
     */
    public static int getCurrentNightModeSetting(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(DARK_MODE_SETTING_KEY,
                // Set value to "Set by Battery Saver" on releases prior to Android 10
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * Returns the option value string that the map-mode spinner handler stores, not the spinner
     * index.
     */
    public static String getCurrentMapModeSetting(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(MAP_MODE_SETTING_KEY, "cal");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service has to be in place before the settings load and before any save runs.
        this.settingsService = ((CTApplication) getApplication()).getApp().injector.settingsService();

        try {
            this.data = settingsService.getMapDisplaySettings();
            // Only column 1 (the label) of each row is filled. Row i of nightModeOptions matches
            // nightModeValues[i].
            final String[][] nightModeOptions = new String[3][2];
            final int[] nightModeValues = new int[3];
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                nightModeOptions[0][1] = "Use system default";
                nightModeValues[0] = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
            } else {
                nightModeOptions[0][1] = "Set by Battery Saver";
                nightModeValues[0] = AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY;
            }
            nightModeOptions[1][1] = "Dark";
            nightModeValues[1] = AppCompatDelegate.MODE_NIGHT_YES;
            nightModeOptions[2][1] = "Light";
            nightModeValues[2] = AppCompatDelegate.MODE_NIGHT_NO;

            int currentNightMode = getCurrentNightModeSetting(this);
            // A stored mode that matches no row falls back to row 0. For example, MODE_NIGHT_YES
            // matches index 1 (Dark).
            int nightModeIdx = 0;
            for (int i = 0; i < nightModeValues.length; i++) {
                if (nightModeValues[i] == currentNightMode) {
                    nightModeIdx = i;
                    break;
                }
            }
            View nightLayersContainer = findViewById(R.id.night_layers_container);
            // The dark-layers row is hidden only when Light is forced. It stays visible for
            // system, battery saver and Dark.
            nightLayersContainer.setVisibility(currentNightMode == AppCompatDelegate.MODE_NIGHT_NO ? View.GONE : View.VISIBLE);
            setupSpinner(R.id.night_mode, nightModeOptions, nightModeIdx, (opt) -> {
                int mode = nightModeValues[opt];
                // Night mode lives in preferences, not in data, and takes effect at once through
                // setDefaultNightMode. The save that follows still writes data to the service.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(DARK_MODE_SETTING_KEY, mode).apply();
                AppCompatDelegate.setDefaultNightMode(mode);
                nightLayersContainer.setVisibility(mode == AppCompatDelegate.MODE_NIGHT_NO ? View.GONE : View.VISIBLE);
            });
            setupSpinner(R.id.datum, "datum");
            setupSpinner(R.id.units, "units");
            // Primary and secondary coordinates share the "coordinates" option list, but each
            // keeps its own selected-index property.
            setupSpinner(R.id.coordinates, "coordinates", "primaryCoordinates");
            setupSpinner(R.id.coordinates_2nd, "coordinates", "secondaryCoordinates");

            findViewById(R.id.map_mode_container).setVisibility(View.VISIBLE);
            // Map mode is stored twice: the index goes into data, which is saved through the
            // service, and the option value string for that index goes into preferences for
            // getCurrentMapModeSetting.
            setupSpinner(R.id.map_mode, getSelectOptions("mapMode"), data.getInteger("mapMode"), (mode) -> {
                data.put("mapMode", mode);
                String newMode = DropdownUtility.getOptionValue(getSelectOptions("mapMode"), mode, 0);
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString(MAP_MODE_SETTING_KEY, newMode).apply();
            });
            setupSwitch(R.id.night_layers, (val) -> data.put("useDarkLayers", val));
            setupSpinner(R.id.show_labels, "labelDensity");
            setupSpinner(R.id.media_preview, "mediaPreviewSettings", "mediaPreviewSetting");
            setupSwitch(R.id.show_scalebar, (val) -> data.put("showScaleBar", val));
            setupSwitch(R.id.show_zoombuttons, (val) -> data.put("showZoomButtons", val));
            setupSwitch(R.id.one_finger_zoom, (val) -> data.put("enableOneFingerZoom", val));
            // Turning the grid on or off also enables or disables the intensity slider and its
            // label through updateIntensity.
            setupSwitch(R.id.show_grid, (val) -> {
                data.put("showGrid", val);
                updateIntensity();
            });
            setupSwitch(R.id.show_coordinates, (val) -> data.put("showCoordinates", val));
            setupSwitch(R.id.show_heading, (val) -> data.put("showHeading", val));
            setupSpinner(R.id.north_reference, "northReference");

            utmValue = this.findViewById(R.id.utm_intensity_label);
            utmSlider = this.findViewById(R.id.utm_intensity);
            // Slider positions 0..50 map to gridIntensity 0..100 in steps of 2.
            utmSlider.setMax(50);
            utmSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {}
                public void onStartTrackingTouch(SeekBar seekBar) {}
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Reads the progress from utmSlider rather than from the parameter. For
                    // example, progress 17 stores gridIntensity 34, and the label then shows "34".
                    MapSettingsActivity.this.data.put("gridIntensity", utmSlider.getProgress() * 2);
                    MapSettingsActivity.this.updateIntensity();
                    save();
                }
            });

            ((Switch) findViewById(R.id.night_layers)).setChecked(data.getBoolean("useDarkLayers"));
            ((Switch) findViewById(R.id.show_scalebar)).setChecked(data.getBoolean("showScaleBar"));
            ((Switch) findViewById(R.id.show_zoombuttons)).setChecked(data.getBoolean("showZoomButtons"));
            ((Switch) findViewById(R.id.show_grid)).setChecked(data.getBoolean("showGrid"));
            ((Switch) findViewById(R.id.one_finger_zoom)).setChecked(data.getBoolean("enableOneFingerZoom"));
            // updateIntensity uses utmSlider and utmValue, so it can only run after both are
            // looked up.
            updateIntensity();
            ((Spinner) findViewById(R.id.show_labels)).setSelection(data.getInteger("labelDensity"));
            // The media preview row is shown or hidden by showMediaSettings from the service. No
            // control on this screen changes that value.
            findViewById(R.id.media_preview_row).setVisibility(data.getBoolean("showMediaSettings") ? View.VISIBLE : View.GONE);
            ((Spinner) findViewById(R.id.media_preview)).setSelection(data.getInteger("mediaPreviewSetting"));
            ((Spinner) findViewById(R.id.map_mode)).setSelection(data.getInteger("mapMode"));
            ((Spinner) findViewById(R.id.datum)).setSelection(data.getInteger("datum"));
            ((Spinner) findViewById(R.id.units)).setSelection(data.getInteger("units"));
            ((Spinner) findViewById(R.id.coordinates)).setSelection(data.getInteger("primaryCoordinates"));
            ((Spinner) findViewById(R.id.coordinates_2nd)).setSelection(data.getInteger("secondaryCoordinates"));
            ((Switch) findViewById(R.id.show_coordinates)).setChecked(data.getBoolean("showCoordinates"));
            ((Switch) findViewById(R.id.show_heading)).setChecked(data.getBoolean("showHeading"));
            ((Spinner) findViewById(R.id.north_reference)).setSelection(data.getInteger("northReference"));
        } catch (HandlerStatusException e) {
            // If loading fails, widgets not yet reached keep their layout defaults, and isUpdating
            // is still cleared below.
            support.showAlert("Error loading settings");
        }
        isUpdating = false;
    }


    /**
     * Sends the full settings object. If the service call fails, an alert is shown, and the edits
     * stay in data, so the next successful save includes them.
     */
    private void save() {
        if (isUpdating) return;
        try {
            settingsService.putMapDisplaySettings(this.data);
        } catch (HandlerStatusException e) {
            support.showAlert("Unable to save settings");
        }
    }

    /**
     * The slider position is gridIntensity divided by two, with integer division, so an odd value
     * rounds down: 35 gives position 17. The label shows the stored value, not the position.
     */
    private void updateIntensity() {
        utmSlider.setEnabled(data.getBoolean("showGrid"));
        utmSlider.setProgress(data.getInteger("gridIntensity") / 2);
        utmValue.setEnabled(data.getBoolean("showGrid"));
        utmValue.setText(data.getInteger("gridIntensity").toString());
    }

    /**
     * If the handler throws, the exception is only printed and save still runs.
     */
    private void setupSwitch(int viewId, Consumer<Boolean> handler) {
        ((Switch) findViewById(viewId)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            try {
                handler.accept(isChecked);
            } catch (Exception e) {
                e.printStackTrace();
            }
            save();
        });
    }

    /**
     * Uses the same property name for the option list and for the stored selected index.
     */
    private void setupSpinner(int viewId, String optionsProp) {
        setupSpinner(viewId, optionsProp, optionsProp);
    }

    /**
     * The default handler writes the chosen position straight into selectedProp as an index.
     */
    private void setupSpinner(int viewId, String optionsProp, String selectedProp) {
        setupSpinner(viewId, getSelectOptions(optionsProp), data.getInteger(selectedProp), (opt) -> data.put(selectedProp, opt));
    }

    /**
     * preselected is an index into options and is applied before the listener is attached. On each
     * selection the handler gets the position, and then save runs.
     */
    private void setupSpinner(int viewId, String[][] options, int preselected, Consumer<Integer> handler) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_right_aligned, android.R.id.text1, ArrayAdapterUtils.extractText(options));
        Spinner spinner = findViewById(viewId);
        // Together with END gravity, this right-aligns the selected text to match the
        // right-aligned item layout.
        spinner.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        spinner.setGravity(Gravity.END);
        spinner.setAdapter(adapter);
        spinner.setSelection(preselected);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    handler.accept(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                save();
            }

            public void onNothingSelected(AdapterView<?> adapterView) {  }
        });
    }

    /**
     * Builds one row per entry of selectOptions[key]. Each entry is a JSON array whose elements 0
     * and 1 become columns 0 and 1, and an empty array gives a table with no rows. The map-mode
     * handler calls this again, so it reads the current data at that moment.
     */
    private String[][] getSelectOptions(String key) {
        IJSONArray arr = data.getJSONObject("selectOptions").getJSONArray(key);
        String[][] opts = new String[arr.size()][2];
        for (int i = 0; i < arr.size(); i++) {
            opts[i][0] = arr.getJSONArray(i).getString(0);
            opts[i][1] = arr.getJSONArray(i).getString(1);
        }
        return opts;
    }

}
