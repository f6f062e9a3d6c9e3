/*
 * Builds the settings screen from a settings JSON object fetched from SettingsService, and sends
 * each user change back through the service. onCreate wires every control once through
 * setupCallbacks, then load() fills the controls from a fresh copy of the settings. load also runs
 * after a cache clear, after each switch action and after failures, so it is the one place that
 * brings the screen back in step with stored state. Most map controls change the shared data field
 * and post the whole object with putMapDisplaySettings; night mode and map mode are also kept in
 * default SharedPreferences. Spinner choices come from data's "selectOptions", so data must be
 * fetched before any spinner is built.
 */
package org.welvavio.mobile.activities;

import android.content.Context;
import android.content.SharedPreferences;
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

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.Locale;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.CTApplication;
import org.welvavio.mobile.R;
import org.welvavio.mobile.adapters.ArrayAdapterUtils;
import org.welvavio.mobile.model.DropdownUtility;
import org.welvavio.mobile.service.SettingsService;

/**
 * The layout is passed to SupportActivity through the constructor; the inherited support helper
 * supplies the confirm dialogs, alerts and background calls used throughout.
 */
public class SettingsActivity extends SupportActivity {

    private SettingsService service;
    private SeekBar utmSlider;
    private TextView utmValue;
    /**
     * Starts as an empty JSON object and is replaced by service.getAppSettings() in setupCallbacks
     * and in every load. Listeners read this field, not a captured copy, so they always act on the
     * most recently fetched settings.
     */
    private IJSONObject data = RuntimeProperties.getJSONProvider().getJSONObject();

    private static final String DARK_MODE_SETTING_KEY = "welvavio.dark.mode";
    /**
     * Read only as the fallback key in getCurrentNightModeSetting when the current key has no
     * stored value.
     */
    private static final String OLD_DARK_MODE_SETTING_KEY = "";
    private static final String MAP_MODE_SETTING_KEY = "welvavio.map.mode";

    public SettingsActivity() {
        super(R.layout.activity_settings);
    }

    /**
     * Looks up the stored AppCompatDelegate night mode under the current key, then under the older
     * key, and uses the API-level default only when both are absent. setupCallbacks uses the
     * result to pick the night-mode dropdown index.
     */
    public static int getCurrentNightModeSetting(Context ctx) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Below API 29 there is no system-wide dark mode, so fall back to the battery saver setting
        return sharedPrefs.getInt(
                DARK_MODE_SETTING_KEY,
                sharedPrefs.getInt(OLD_DARK_MODE_SETTING_KEY, Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                        ? AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
                        : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM));
    }

    /**
     * Returns the option value last saved by the map mode spinner, or "cal" if nothing has been
     * saved. The spinner index itself lives in data, so the two stay in step only through the map
     * mode callback.
     */
    public static String getCurrentMapModeSetting(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString(MAP_MODE_SETTING_KEY, "cal");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The service must be assigned before setupCallbacks and load run, because both call it
        // straight away.
        service = ((CTApplication) getApplication()).getApp().injector.settingsService();

        findViewById(R.id.clear_cache).setOnClickListener((view) -> {
            // After the user confirms, the cache is cleared on a background call under a modal. On
            // success load runs, so the tile size and count text updates; on failure an alert is
            // shown. No action is passed for cancel.
            support.showConfirm("Clear tile cache?", () -> {
                support.wrapBackgroundCallWithModal("Removing extra tiles ...", () -> {
                    service.clearCache();
                }, this::load, (ex) -> {
                    support.showAlert("Failed to clear cache");
                });
            }, null);
        });
        // Order matters: setupCallbacks fetches data, builds the spinner adapters and assigns
        // utmSlider and utmValue, and load dereferences utmSlider and sets spinner selections.
        setupCallbacks();
        load();

        EdgeToEdge.enable(this);
        // Pads the scroll view by the system bar and cutout insets, plus the top app bar's layout
        // height, so that under edge-to-edge drawing the content starts below the bar. Returning
        // CONSUMED stops the insets from being passed on to child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.scroll_view), (v, insets) -> {
            Insets i = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            int topBarHeightPx = findViewById(R.id.top_app_bar).getLayoutParams().height;
            v.setPadding(i.left, i.top + topBarHeightPx, i.right, i.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
    }


    /**
     * Fetches settings into data, then attaches a listener to each control, taking initial spinner
     * selections from data. A HandlerStatusException stops the wiring where it happens and shows a
     * single alert, so controls after that point get no listener.
     */
    private void setupCallbacks() {
        try {
            data = service.getAppSettings();
            // Only the label column 1 is filled. Night-mode choices are turned into modes through
            // dropdownValues by index, not through an option value string.
            String[][] nightModeSelectOptions = new String[3][2];
            int[] dropdownValues = new int[3];
            // Which mode index 0 stands for depends on the API level, so label and mode are chosen
            // together to keep them matched.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                nightModeSelectOptions[0][1] = "Use system default";
                dropdownValues[0] = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
            } else {
                nightModeSelectOptions[0][1] = "Set by Battery Saver";
                dropdownValues[0] = AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY;
            }

            nightModeSelectOptions[1][1] = "Dark";
            dropdownValues[1] = AppCompatDelegate.MODE_NIGHT_YES;
            nightModeSelectOptions[2][1] = "Light";
            dropdownValues[2] = AppCompatDelegate.MODE_NIGHT_NO;

            int currentNightModeSetting = getCurrentNightModeSetting(this);
            // Stays 0 when the stored mode matches none of the three values. For example, a stored
            // MODE_NIGHT_AUTO_BATTERY on Q or later shows the first entry, "Use system default".
            int selectedDropdownIndex = 0;
            for (int i = 0; i < 3; i++) {
                if (dropdownValues[i] == currentNightModeSetting) {
                    selectedDropdownIndex = i;
                    break;
                }
            }

            View nightLayerContainer = findViewById(R.id.night_layers_container);
            // The dark map layers row is hidden only when Light is forced; following the system,
            // battery saver and Dark all keep it visible.
            nightLayerContainer.setVisibility(currentNightModeSetting == AppCompatDelegate.MODE_NIGHT_NO ? View.GONE : View.VISIBLE);

            // Saves the chosen mode, applies it app-wide at once and toggles the dark layers row.
            // AppCompatDelegate.setDefaultNightMode may recreate started activities when the
            // effective theme changes.
            setupSpinner(R.id.night_mode, nightModeSelectOptions, selectedDropdownIndex, (selection) -> {
                int nightMode = dropdownValues[selection];
                PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(DARK_MODE_SETTING_KEY, nightMode).apply();
                AppCompatDelegate.setDefaultNightMode(nightMode);
                nightLayerContainer.setVisibility(nightMode == AppCompatDelegate.MODE_NIGHT_NO ? View.GONE : View.VISIBLE);
            });

            // The single-key form uses the same key for the option list and for the index stored
            // in data.
            setupMapSettingsSpinner(R.id.datum, "datum");
            setupMapSettingsSpinner(R.id.units, "units");
            // Primary choices come from the "coordinates" option list, but the selected index is
            // stored under "primaryCoordinates".
            setupMapSettingsSpinner(R.id.coordinates, "coordinates", "primaryCoordinates");
            setupMapSettingsSpinner(R.id.coordinates_2nd, "secondaryCoordinates", "secondaryCoordinates");

            findViewById(R.id.map_mode_container).setVisibility(View.VISIBLE);
            // The index is stored in data and posted, while the option value DropdownUtility
            // returns for that index goes to SharedPreferences for getCurrentMapModeSetting. The
            // options are rebuilt inside the callback, so they are read from the current data.
            setupSpinner(R.id.map_mode, getSelectOptions("mapMode"), data.getInteger("mapMode"), (index) -> {
                String mapMode = DropdownUtility.getOptionValue(getSelectOptions("mapMode"), index, 0);
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString(MAP_MODE_SETTING_KEY, mapMode).apply();
                data.put("mapMode", index);
                service.putMapDisplaySettings(data);
            });
            // setupMapSettingSwitch makes this field change and then posts all of data, on the
            // background path of setupSwitch.
            setupMapSettingSwitch(R.id.night_layers, (isSet) -> data.put("useDarkLayers", isSet));

            setupMapSettingsSpinner(R.id.show_labels, "labelDensity");

            setupMapSettingsSpinner(R.id.media_preview, "mediaPreviewSettings", "mediaPreviewSetting");
            setupMapSettingSwitch(R.id.show_zoombuttons, (val) -> data.put("showZoomButtons", val));
            setupMapSettingSwitch(R.id.one_finger_zoom, (val) -> data.put("enableOneFingerZoom", val));

            setupMapSettingSwitch(R.id.show_coordinates, (val) -> data.put("showCoordinates", val));
            setupMapSettingSwitch(R.id.show_heading, (val) -> data.put("showHeading", val));
            setupMapSettingsSpinner(R.id.north_reference, "northReference");
            setupMapSettingSwitch(R.id.show_grid, (val) -> data.put("showGrid", val));
            utmValue = findViewById(R.id.utm_intensity_label);
            utmSlider = findViewById(R.id.utm_intensity);
            // Progress 0 to 50 maps to an intensity of 0 to 100 in steps of two; for example,
            // progress 37 stores 74. load shows a stored 75 as progress 37 because of integer
            // division.
            utmSlider.setMax(50);
            utmSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Each slider step is two units of grid intensity
                    data.put("gridIntensity", utmSlider.getProgress() * 2);
                    // Enabled state is read again from showGrid on each change, so the slider and
                    // its label stay greyed out while the grid is off.
                    utmSlider.setEnabled(data.getBoolean("showGrid"));
                    utmSlider.setProgress(data.getInteger("gridIntensity") / 2);
                    utmValue.setEnabled(data.getBoolean("showGrid"));
                    // The label shows the stored intensity, not the slider step.
                    utmValue.setText(data.getInteger("gridIntensity").toString());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // Saving waits until the drag ends, so each gesture makes one service call instead
                // of one per step. On failure, load() puts the slider back to the stored value.
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        service.putMapDisplaySettings(data);
                    } catch (HandlerStatusException e) {
                        e.printStackTrace();
                        support.showAlert("Failed to apply setting");
                        load();
                    }
                }
            });

            // On means tiles may download over any network; off means Wi-Fi only. Like every
            // setupSwitch callback, this runs inside doApiAction.
            setupSwitch(R.id.download_cellular, (val) -> {
                String networks = val ? "any" : "wifi";
                service.changeTileDownloadNetworks(networks);
            });

            setupSwitch(R.id.media_download_cellular, (val) -> {
                String networks = val ? "any" : "wifi";
                service.changeMediaDownloadNetworks(networks);
            });

            // The switch maps to the strings "on" and "off" for the reporting setting.
            setupSwitch(R.id.crash_usage_reporting, (val) -> {
                String reporting = val ? "on" : "off";
                service.changeCrashUsageReporting(reporting);
            });

            // Unlike the map spinners, record detail sends the option value string to its own
            // service call and leaves data unchanged; load selects it again from the integer
            // "recordDetail".
            setupSpinner(R.id.item_record_detail, getSelectOptions("recordDetail"), data.getInteger("recordDetail"), (index) -> {
                String selected = DropdownUtility.getOptionValue(getSelectOptions("recordDetail"), index, 0);
                service.changeRecordDetail(selected);
            });

        } catch (HandlerStatusException e) {
            support.showAlert("Failed to setup settings callbacks");
        }
    }

    /**
     * Fetches settings again and pushes each value into its control; spinner selections are
     * indices into the option arrays built in setupCallbacks. Because listeners are already
     * attached, a changed value set here can reach them.
     */
    private void load() {
        try {
            data = service.getAppSettings();
            ((Switch) findViewById(R.id.night_layers)).setChecked(data.getBoolean("useDarkLayers"));
            ((Switch) findViewById(R.id.show_zoombuttons)).setChecked(data.getBoolean("showZoomButtons"));
            ((Switch) findViewById(R.id.show_grid)).setChecked(data.getBoolean("showGrid"));
            // The slider and its label are enabled only while showGrid is true.
            utmSlider.setEnabled(data.getBoolean("showGrid"));
            utmSlider.setProgress(data.getInteger("gridIntensity") / 2);
            utmValue.setEnabled(data.getBoolean("showGrid"));
            utmValue.setText(data.getInteger("gridIntensity").toString());
            ((Switch) findViewById(R.id.one_finger_zoom)).setChecked(data.getBoolean("enableOneFingerZoom"));
            ((Spinner) findViewById(R.id.show_labels)).setSelection(data.getInteger("labelDensity"));
            // The media preview row is always made visible here, whatever the settings hold.
            findViewById(R.id.media_preview_row).setVisibility(View.VISIBLE);
            ((Spinner) findViewById(R.id.media_preview)).setSelection(data.getInteger("mediaPreviewSetting"));
            ((Spinner) findViewById(R.id.map_mode)).setSelection(data.getInteger("mapMode"));
            ((Spinner) findViewById(R.id.datum)).setSelection(data.getInteger("datum"));
            ((Spinner) findViewById(R.id.units)).setSelection(data.getInteger("units"));
            ((Spinner) findViewById(R.id.coordinates)).setSelection(data.getInteger("primaryCoordinates"));
            ((Spinner) findViewById(R.id.coordinates_2nd)).setSelection(data.getInteger("secondaryCoordinates"));
            ((Switch) findViewById(R.id.show_coordinates)).setChecked(data.getBoolean("showCoordinates"));
            ((Switch) findViewById(R.id.show_heading)).setChecked(data.getBoolean("showHeading"));
            ((Spinner) findViewById(R.id.north_reference)).setSelection(data.getInteger("northReference"));

            ((TextView) findViewById(R.id.version_text)).setText("1.27 (11000183)");
            // When hasGps is false, the not-found notice is shown and GPS track detail is hidden;
            // when true, the reverse.
            findViewById(R.id.gps_not_found).setVisibility(data.getBoolean("hasGps") ? View.GONE : View.VISIBLE);
            findViewById(R.id.gps_track_detail).setVisibility(data.getBoolean("hasGps") ? View.VISIBLE : View.GONE);
            findViewById(R.id.media_download_cellular_row).setVisibility(View.VISIBLE);
            ((Spinner) findViewById(R.id.item_record_detail)).setSelection(data.getInteger("recordDetail"));
            ((Switch) findViewById(R.id.download_cellular)).setChecked(data.getInteger("tileDownloadNetworks") != 0);
            ((Switch) findViewById(R.id.media_download_cellular)).setChecked(data.getInteger("mediaDownloadNetworks") != 0);
            ((TextView) findViewById(R.id.clear_cache_secondary)).setText(String.format(Locale.getDefault(), "Current size: %.1fMB, %d tiles", data.getDouble("tileSize"), data.getInteger("tileCount")));
            ((Switch) findViewById(R.id.crash_usage_reporting)).setChecked(data.getInteger("crashAndUsageReporting") != 0);
        } catch (HandlerStatusException e) {
            // On failure the controls keep whatever values they showed before.
            support.showAlert("Failed to load settings");
        }
    }

    /**
     * The action runs off the UI thread. The screen then reloads from the service, and any
     * failure shows a single alert.
     */
    private void doApiAction(Action action) {
        // The error path calls load itself, so a switch whose change failed flips back to the
        // stored value.
        support.onBackgroundThread(action, this::load, (ex) -> {
            support.showAlert("Failed to apply setting");
            load();
        });

    }

    /**
     * Each toggle hands its new state to the callback through doApiAction, so callbacks may call
     * the service directly. The catch here only prints exceptions thrown synchronously by
     * doApiAction.
     */
    private void setupSwitch(int id, Consumer<Boolean> callback) {
        ((Switch) findViewById(id)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            try {
                doApiAction(() -> {
                    callback.accept(isChecked);
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Wraps the callback so the field change in data comes first and the whole data object is
     * posted afterwards, both in the same background action.
     */
    private void setupMapSettingSwitch(int id, Consumer<Boolean> callback) {
        setupSwitch(id, (val) -> {
            callback.accept(val);
            service.putMapDisplaySettings(data);
        });
    }

    private void setupMapSettingsSpinner(int id, String key) {
        setupMapSettingsSpinner(id, key, key);
    }

    /**
     * Choices come from selectOptions[optionsKey] and the stored index is at data[parameterKey].
     * Choosing item i writes i there and posts all of data; the service call runs directly in the
     * spinner callback.
     */
    private void setupMapSettingsSpinner(int id, String optionsKey, String parameterKey) {
        setupSpinner(id, getSelectOptions(optionsKey), data.getInteger(parameterKey), (index) -> {
            data.put(parameterKey, index);
            service.putMapDisplaySettings(data);
        });
    }

    /**
     * Labels come from ArrayAdapterUtils.extractText(options) in a right-aligned item layout. END
     * gravity with gravity-based text alignment right-aligns the closed spinner.
     */
    private void setupSpinner(int id, String[][] options, int selection, Consumer<Integer> callback) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_right_aligned, android.R.id.text1, ArrayAdapterUtils.extractText(options));
        Spinner spinner = findViewById(id);
        spinner.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        spinner.setGravity(Gravity.END);
        spinner.setAdapter(adapter);
        spinner.setSelection(selection);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // Exceptions are printed and reported, and the screen reloads so the spinner
                    // shows the stored choice again.
                    callback.accept(i);
                } catch (Exception e) {
                    e.printStackTrace();
                    support.showAlert("Failed to apply setting");
                    load();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Copies data.selectOptions[key], a JSON array of pairs, into a String[n][2] in the same
     * order. An empty array gives a zero-length result and so an adapter with no items.
     */
    private String[][] getSelectOptions(String key) {
        IJSONArray select = data.getJSONObject("selectOptions").getJSONArray(key);
        String[][] options = new String[select.size()][2];
        for (int j = 0; j < select.size(); j++) {
            options[j][0] = select.getJSONArray(j).getString(0);
            options[j][1] = select.getJSONArray(j).getString(1);
        }
        return options;
    }
}
