/*
 * Builds a diagnostic report of the device's location stack: device and power settings, the
 * permission outcome, a location-settings check, platform providers and satellites, and live fixes
 * from the GPS provider, the fused provider and a bound AndroidLocationService. onStart either
 * confirms permission or asks for it, and both paths end in postPermissionsCheck, which starts the
 * settings check, registers the GNSS and GPS listeners, creates the fused callback and binds the
 * service. Each source writes only its own text field and then calls updateText, which rebuilds
 * the whole debug_text view from all the fields. onPause unbinds and stops any tracking this
 * screen started, and onStop removes the platform and fused listeners that the next onStart
 * registers again.
 */
package org.welvavio.mobile.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.welvavio.base.util.Formatting;
import org.welvavio.mobile.R;
import org.welvavio.mobile.location.AndroidLocationService;

public class GpsDiagnosticActivity extends AppCompatActivity {

    /**
     * Request code passed to startResolutionForResult, so onActivityResult can tell that a result
     * came from the location-settings dialog.
     */
    private static final int REQUEST_CHECK_SETTINGS = 23;

    /**
     * Set when the service connects; onPause stops tracking through it only when startedTracking
     * is also set.
     */
    private AndroidLocationService.Client client;
    private Disposable positionUpdateSubscription = null;
    /**
     * True only when the service was idle on connect and this screen started tracking, so onPause
     * leaves alone tracking that was already running.
     */
    private boolean startedTracking = false;
    private BroadcastReceiver airplaneModeReceiver;
    /**
     * Set on connect and cleared on disconnect or unbind; it guards unbindService in onPause so
     * the connection is unbound at most once.
     */
    private boolean boundToCalTopoService = false;
    private LocationManager locationManager;
    private FusedLocationProviderClient locationClient;



    /**
     * Each of these text fields holds one line or block of the report, and updateText skips any
     * that is null, so null means nothing to show yet.
     */
    private String locationSettingsText = null;
    private String permissionsText = "Permissions: Not Tested";
    private String satelliteText = null;
    private String firstFixText = null;
    /**
     * Non-null while registered; postPermissionsCheck registers only when it is null, and onStop
     * unregisters it and clears it.
     */
    private GnssStatus.Callback gnssCallback;

    private LocationListener gpsListener = null;
    private String gpsText = null;

    private LocationCallback fusedListener = null;
    private String fusedText = null;

    // Register the permissions callback, which handles the user's response to the
    // system permissions dialog. Save the return value, an instance of
    // ActivityResultLauncher.
    private final ActivityResultLauncher<String[]> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // The result maps each requested permission to granted or not; a missing entry
                // comes back as a null Boolean and is counted as denied.
                Boolean coarseLocationGranted = result.get(Manifest.permission.ACCESS_COARSE_LOCATION);
                boolean coarseOk = coarseLocationGranted != null && coarseLocationGranted;
                Boolean fineLocationGranted = result.get(Manifest.permission.ACCESS_FINE_LOCATION);
                boolean fineOk = fineLocationGranted != null && fineLocationGranted;
                // Four outcomes, e.g. a user who picks approximate location gives coarse true and
                // fine false, which reports "Approximate only".
                if(coarseOk && fineOk) {
                    permissionsText = "Permissions: Granted";
                } else if(coarseOk) {
                    permissionsText = "Permissions: Approximate only";
                } else if (fineOk) {
                    permissionsText = "Permissions: Fine only";
                } else {
                    permissionsText = "Permission: User denied access to location";
                }
                // Setup continues whatever the answer; postPermissionsCheck checks the permissions
                // again before registering any listener.
                postPermissionsCheck();
            });
    // </Permissions>

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_diagnostics);

        Toolbar toolbar = findViewById(R.id.top_app_bar);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // One fused client per activity instance, shared by postPermissionsCheck for requesting
        // updates and onStop for removing them.
        locationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only fine location is tested, so a user who granted just approximate location is asked
        // again on every onStart.
        int hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if(hasLocationPermission == PackageManager.PERMISSION_GRANTED) {
            permissionsText = "Permissions: Previously Granted";
            postPermissionsCheck();
        } else {
            // The answer arrives asynchronously in the launcher callback above, which then calls
            // postPermissionsCheck.
            requestPermissionLauncher.launch(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION });
        }
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // The action-bar up arrow acts like the back button.
        if(itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets the permission-dependent report lines and starts every live source; it runs from each
     * onStart, either directly or after the permission dialog.
     */
    private void postPermissionsCheck() {
        locationSettingsText = null;
        startSettingsCheck(true);
        satelliteText = null;
        // Fetched again on each call because onStop sets it to null.
        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        // Permissions and Satellites and Location Listener
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Nothing is registered and the service is not bound below API 23 or without coarse
            // permission, so fusedListener stays null and the fused request further down is
            // skipped.
            if(locationManager != null) {
                // The GNSS status callback also needs API 24 and fine permission.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && gnssCallback == null) {
                    firstFixText = "";
                    gnssCallback = new GnssStatus.Callback() {
                        @Override
                        public void onFirstFix(int ttffMillis) {
                            super.onFirstFix(ttffMillis);
                            firstFixText = String.format(Locale.US, " (First fix in %2.1s)", ttffMillis / 1000.0d);
                        }

                        @Override
                        public void onSatelliteStatusChanged(@NonNull GnssStatus status) {
                            super.onSatelliteStatusChanged(status);
                            // Counts the satellites used in the current fix, e.g. 7 used out of 12
                            // reported gives "Satellites in fix: 7/12".
                            int satellites = 0;
                            for (int i = 0; i < status.getSatelliteCount(); i++) {
                                if (status.usedInFix(i)) {
                                    satellites++;
                                }
                            }
                            // This callback does not call updateText, so the new count appears
                            // with the next refresh caused by another source.
                            satelliteText = "Satellites in fix: " + satellites + "/" + status.getSatelliteCount();
                        }
                    };
                    locationManager.registerGnssStatusCallback(gnssCallback);

                }

                // Report Gps Provider Status
                gpsListener = new LocationListener() {
                    @SuppressLint("DefaultLocale")
                    @Override
                    public void onLocationChanged(@NonNull Location location) {
                        // Times use the default locale in 12-hour form without am/pm, while the
                        // numbers below use Locale.US so the decimal separator is always a dot.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm:ss", Locale.getDefault());
                        String date = dateFormat.format(new Date(location.getTime()));
                        // E.g. latitude 45.123456 and accuracy 4.56 print as "45.1235" and
                        // "+/-4.6m".
                        gpsText = String.format(Locale.US, "GPS Provider: %.4f,%.4f +/-%.1fm %s", location.getLatitude(), location.getLongitude(), location.getAccuracy(), date);
                        updateText();
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(@NonNull String provider) {
                        gpsText = "GPS Provider now enabled";
                        updateText();
                    }

                    @Override
                    public void onProviderDisabled(@NonNull String provider) {
                        gpsText = "GPS Provider disabled";
                        updateText();
                    }
                };
                // A minimum time of 0 and a minimum distance of 0 ask for every GPS fix; without a
                // Looper argument, callbacks come on the calling thread's looper, the main thread
                // here.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, gpsListener);

                // Report Fused Provider status
                fusedListener = new LocationCallback() {
                    // An availability change replaces the whole fused line, so the last position
                    // stays hidden until the next result arrives.
                    public void onLocationAvailability(@NonNull LocationAvailability locationAvailability) {
                        if(!locationAvailability.isLocationAvailable()) {
                            fusedText = "Fused Provider: Location not available";
                        } else {
                            fusedText = "Fused Provider: Location now available";
                        }
                        updateText();
                    }
                    @SuppressLint("DefaultLocale")
                    public void onLocationResult(@NonNull LocationResult locationResult) {
                        // getLastLocation is the newest location in the batch.
                        Location location = locationResult.getLastLocation();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm:ss", Locale.getDefault());
                        String date = dateFormat.format(new Date(location.getTime()));
                        fusedText = String.format(Locale.US, "Fused Provider: %.4f,%.4f +/-%.1fm %s", location.getLatitude(), location.getLongitude(), location.getAccuracy(), date);
                        // Batched deliveries are flagged, e.g. three locations in one result
                        // append " (3 points)".
                        if(locationResult.getLocations().size() != 1) {
                            fusedText += " (" + locationResult.getLocations().size() + " points)";
                        }
                        updateText();
                    }
                };

            }

            // BIND_AUTO_CREATE creates the service if it is not running; serviceConnection then
            // receives the binder and subscribes to its updates.
            Intent serviceIntent = new Intent(this, AndroidLocationService.class);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Asks for fixes every 1000 ms, at most every 500 ms, at high accuracy, once the fused
        // callback exists (it needs location permission). A SecurityException is shown in the
        // fused line rather than thrown.
        try {
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setInterval(1000);
            locationRequest.setFastestInterval(500);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // A null Looper delivers fused callbacks on the calling thread's looper, the main
            // thread here.
            if(fusedListener != null) locationClient.requestLocationUpdates(locationRequest, fusedListener, null);
        } catch (SecurityException e) {
            fusedText = "Fused provider: unable to start " + e.getMessage();
        }


        // recalculate shows an exception message from the rebuild in error_text instead of
        // throwing it.
        recalculate();
        updateText();
    }

    // <LocationSettings>
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings-resolution dialog uses this code; any other result goes to the
        // superclass.
        if(requestCode == REQUEST_CHECK_SETTINGS) {
            if(resultCode == RESULT_OK) {
                // After the user accepts, the precise check runs again so the report shows the new
                // settings states.
                startSettingsCheck(true);
            } else {
                locationSettingsText = "User opted out of recommended settings";
            }
            updateText();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    // </LocationSettings>

    // <Update>
    @Override
    protected void onResume() {
        super.onResume();
        // On an airplane-mode change the report refreshes one second later. observeOn brings it
        // back to the main thread because delay emits on a background scheduler. onPause
        // unregisters the receiver.
        registerReceiver(airplaneModeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Observable.just(true).delay(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(__ -> recalculate());
            }
        }, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        recalculate();
    }

    /**
     * Wraps updateText so a failure while reading system state shows its message in error_text
     * instead of crashing onResume or the airplane-mode refresh.
     */
    private void recalculate() {
        try {
            updateText();
        } catch(Exception e) {
            ((TextView) this.findViewById(R.id.error_text)).setText(e.getMessage());
        }
    }

    /**
     * Rebuilds the full report on each call in a fixed order: device line, system state,
     * permissions and settings, platform providers, then the GPS and fused lines; it sets a view,
     * so it must run on the main thread.
     */
    private void updateText() {
        StringBuilder text = new StringBuilder();
        text.append(String.format(Locale.US, "%s %s SDK %d", Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT)).append("\n");
        text.append("Has system locations? ").append(this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)).append("\n");
        // A stored value of 0 shows "Off" and any other value shows "On".
        text.append("Airplane mode? ").append(Settings.System.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 0 ? "Off" : "On").append("\n");

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The negation is printed, so "true" means the app is subject to battery
            // optimizations.
            boolean ignoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(getPackageName());
            text.append("App battery optimizations? ").append(!ignoringBatteryOptimizations).append("\n");
        }

        int locationPowerMode = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationPowerMode = powerManager.getLocationPowerSaveMode();
            // Nonzero modes print in hex, e.g. a mode of 10 shows "flags: a".
            text.append("Location Power Saving: ").append(locationPowerMode == 0 ? "none" : "flags: " + Integer.toHexString(locationPowerMode)).append("\n");
        }
        text.append("\n");
        if(permissionsText != null) {
            text.append(permissionsText).append("\n");
        }
        if(locationSettingsText != null) {
            text.append(locationSettingsText).append("\n");
        }
        text.append("\n");
        text.append(buildBasicText());
        if(gpsText != null) {
            text.append("\n");
            text.append(gpsText).append("\n");
        }
        if(fusedText != null) {
            text.append("\n");
            text.append(fusedText).append("\n");
        }

        setText(R.id.debug_text, text.toString());
    }
    // </Update>

    // <Subscribe>
    private void startSettingsCheck(boolean preciseLocation) {
        // Checks whether device settings satisfy a request, high accuracy when preciseLocation is
        // true. Success writes the settings states; a resolvable failure opens the system dialog,
        // whose answer reaches onActivityResult; any other failure of the precise check retries
        // once with the non-precise request. Because the retry passes false, the recursion stops
        // there, and a second failure leaves locationSettingsText as it was.
        LocationRequest locationRequest = LocationRequest.create();
        if(preciseLocation) {
            locationRequest.setInterval(3000);
            locationRequest.setFastestInterval(5000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        } else {
            locationRequest.setInterval(10000);
            locationRequest.setFastestInterval(5000);
        }
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        SettingsClient client = LocationServices.getSettingsClient(this);

        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        // Listeners registered with an activity are removed when the activity stops, so a late
        // answer after onStop is dropped.
        task.addOnSuccessListener(this, locationSettingsResponse -> {
            LocationSettingsStates locationSettingsStates = locationSettingsResponse.getLocationSettingsStates();
            // E.g. a successful non-precise check yields "Location settings enabled for coarse
            // locations" followed by three present/available lines; the trailing newline plus the
            // one updateText adds leaves a blank line.
            locationSettingsText = "Location settings enabled" +
                    (preciseLocation ? "" : " for coarse locations") + "\n" +
                    "Location present? " + locationSettingsStates.isLocationPresent() + " available? " + locationSettingsStates.isLocationUsable() + "\n" +
                    "GPS present? " + locationSettingsStates.isGpsPresent() + " available? " + locationSettingsStates.isGpsUsable() + "\n" +
                    "Network present? " + locationSettingsStates.isNetworkLocationPresent() + " available? " + locationSettingsStates.isNetworkLocationUsable() + "\n";
            updateText();
        });
        task.addOnFailureListener(this, e -> {
            if(e instanceof ResolvableApiException) {
                try {
                    ResolvableApiException resolvable = (ResolvableApiException) e;
                    // Shows the system dialog that offers to change the settings; if the intent
                    // cannot be sent, the exception is swallowed and the settings line stays
                    // unchanged.
                    resolvable.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException ignored) {}
            } else if(preciseLocation){
                // Try coarse location
                startSettingsCheck(false);
            }
        });
    }

    /**
     * Builds the platform part of the report: permission state, LocationManager state, each
     * provider's enabled flag and the satellite count.
     */
    private String buildBasicText() {
        StringBuilder text = new StringBuilder();
        // Only coarse permission is tested, so "OK" also shows when just approximate location is
        // granted; otherwise the raw result is printed, -1 for PERMISSION_DENIED.
        int hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if(hasLocationPermission == PackageManager.PERMISSION_GRANTED) {
            text.append("Location permissions OK\n");
        } else {
            text.append("Location permission not granted: ").append(hasLocationPermission).append("\n");
        }

        // Location Manager (different sources for location)
        if (locationManager == null) {
            // Happens before the first postPermissionsCheck and after onStop has cleared the
            // manager.
            text.append("Can't read the LocationManager\n");
        } else {
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                text.append("LocationManager location is ").append(locationManager.isLocationEnabled() ? "" : "not ").append("enabled").append("\n");
            }
            text.append("Location providers:\n");
            // Lists every provider the manager knows, whether or not it is enabled.
            for(String provider : locationManager.getAllProviders()) {
                text.append("  ").append(provider).append(": ").append(locationManager.isProviderEnabled(provider) ? "available" : "not available").append("\n");
            }
        }

        if(satelliteText != null) {
            text.append(satelliteText).append("\n");
        }

        return text.toString();
    }
    // </Subscribe>

    // <SDK>
    @Override
    protected void onPause() {
        // Unregisters the airplane-mode receiver, disposes the update subscription, stops
        // tracking only if this screen started it, and unbinds. Binding is restored only through
        // postPermissionsCheck.
        unregisterReceiver(airplaneModeReceiver);
        // Stops the service's update stream from writing into this screen's views.
        unsubscribeLocation();
        if(client != null && startedTracking) {
            client.stopTracking();
            startedTracking = false;
        }
        if(boundToCalTopoService) {
            unbindService(serviceConnection);
            boundToCalTopoService = false;
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Undoes what postPermissionsCheck registered, so the next onStart can register fresh
        // listeners without duplicates.
        if(gnssCallback != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // Safe to use the manager here: the callback is only set after the manager was
            // fetched, and the manager is cleared only further down.
            locationManager.unregisterGnssStatusCallback(gnssCallback);
            gnssCallback = null;
        }
        if(gpsListener != null) {
            locationManager.removeUpdates(gpsListener);
            gpsListener = null;
        }
        // Cleared so buildBasicText reports it as unreadable until the next onStart fetches it
        // again.
        locationManager = null;
        if(fusedListener != null) {
            locationClient.removeLocationUpdates(fusedListener);
            fusedListener = null;
        }
        super.onStop();
    }

    /**
     * Can be called repeatedly; it does nothing once the subscription has been disposed and
     * cleared.
     */
    private void unsubscribeLocation() {
        if(positionUpdateSubscription != null) {
            positionUpdateSubscription.dispose();
            positionUpdateSubscription = null;
        }
    }

    private void setText(int id, String text) {
        ((TextView) this.findViewById(id)).setText(text);
    }

    /**
     * Receives the service binder after bindService and turns its update stream into text in
     * gps_text.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            boundToCalTopoService = true;
            client = (AndroidLocationService.Client) service;

            // Starts tracking only when the service is idle, and records that this screen started
            // it.
            if(!client.isTracking()) {
                startedTracking = true;
                client.startTracking(2000, false);
            }
            // Drops any earlier subscription first, so a reconnect never leaves two subscribers
            // writing to the view.
            unsubscribeLocation();
            positionUpdateSubscription = client.getUpdates().subscribe(state -> {
                TextView textView = GpsDiagnosticActivity.this.findViewById(R.id.gps_text);
                // Precedence: a known location wins, then the searching flag, otherwise "Unknown".
                if(state.location != null) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm:ss", Locale.getDefault());
                    String date = dateFormat.format(new Date(state.location.time));
                    textView.setText(String.format("%.4f,%.4f +/-%.1fm %s", state.location.latitude, state.location.longitude, state.location.accuracy, date));
                } else if(state.isSearching) {
                    textView.setText("Searching ...");
                } else {
                    textView.setText("Unknown");
                }
                // Re-reads the line just set and wraps it with the connection start time above and
                // the state's time below.
                textView.setText("Connected: " + Formatting.fullTime(client.getStartTime()) + "\n" + textView.getText() + "\nUpdated: " + Formatting.fullTime(state.time));
                GpsDiagnosticActivity.this.updateText();
            });
            // Placeholder shown until the first state arrives.
            GpsDiagnosticActivity.this.setText(R.id.gps_text, "Connected: " + Formatting.fullTime(client.getStartTime()));
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the flag keeps onPause from unbinding a connection that is already gone.
            GpsDiagnosticActivity.this.setText(R.id.gps_text, "Disconnected");
            boundToCalTopoService = false;
        }
    };
    // </SDK>
}
