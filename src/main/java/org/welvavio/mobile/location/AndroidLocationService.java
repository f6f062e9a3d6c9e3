/*
 * Runs a bound Android service that collects position fixes from both the fused location provider
 * and the raw GPS provider and republishes them as adapter updates on one RxJava stream. Callers
 * bind, get the Client binder, subscribe to getUpdates, then call startTracking and later
 * stopTracking. The listener fields also serve as the tracking state. GPS fixes are always passed
 * on, while fused fixes are held back for a minute after each GPS fix. When a marker file is
 * present, an optional per-day debug log records each fix and satellite count, and a foreground
 * notification keeps tracking alive when background tracking is requested.
 */
package org.welvavio.mobile.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.welvavio.mobile.CTApplication;
import org.welvavio.mobile.CTNotificationChannel;
import org.welvavio.mobile.R;
import org.welvavio.mobile.activities.MainActivity;

public class AndroidLocationService extends Service {

    /**
     * Hot stream with no replay: a subscriber sees only updates emitted after it subscribes, so
     * one that attaches after startTracking misses the first searching announcement.
     */
    private PublishSubject<NativeLocationAdapter.AdapterUpdate> subject = PublishSubject.create();
    private FusedLocationProviderClient locationClient;
    private LocationCallback fusedListener;
    private LocationListener gpsListener;
    /**
     * Holds a GnssStatus.Callback typed as Object; it is only created, cast and unregistered
     * inside API 24+ checks.
     */
    private Object gnssCallback;
    /**
     * Notification id passed to startForeground; stopForeground(true) later removes that same
     * notification.
     */
    public static int NOTIFICATION_TRACKING = 100;

    /**
     * Fix time in ms of the latest GPS-provider fix; it starts at 0, so every fused fix passes
     * until the first GPS fix arrives.
     */
    private long lastGpsReport = 0;

    private CTApplication app;

    /**
     * Wall-clock ms when the current session built its listeners; Client.getStartTime reports it
     * only while tracking.
     */
    private long startTime = 0;

    private Client client = new Client();

    @Override
    public void onCreate() {
        super.onCreate();
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        System.out.println("ANDROIDLOCATIONSERVICE CREATED");
        app = (CTApplication) getApplication();
        app.boot();
        CTNotificationChannel.setup(this);

        // Opens the debug log once per service instance; stopTracking closes it, and after that
        // logGps writes nothing until the service is created again.
        setupDebugLogFile();
    }

    private final Handler unbindDelayHandler = new Handler();
    private final Runnable unbindTimeout = () -> {};

    @Override
    public IBinder onBind(Intent intent) {
        System.out.println("ANDROIDLOCATIONSERVICE BOUND");
        unbindDelayHandler.removeCallbacks(unbindTimeout);
        return client;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        System.out.println("ANDROIDLOCATIONSERVICE UNBOUND");
        unbindDelayHandler.postDelayed(unbindTimeout, 1000 * 10);
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Null whenever debug logging is off; every logGps call checks it first.
     */
    PrintWriter logFile;

    @SuppressLint("MissingPermission")
    private void startTracking(int intervalMillis, boolean continueInBackground) {
        logGps("startTracking " + intervalMillis + " background? " + continueInBackground);
        if(fusedListener == null) {
            logGps("Setting up location listeners...");
            fusedListener = new LocationCallback() {
                @Override
                public void onLocationAvailability(LocationAvailability avail) {
                    // An unavailable report sends a searching update (no point, flag true); an
                    // available report is only logged.
                    if(!avail.isLocationAvailable()) {
                        Log.i("AndroidLocationSvc", "Posting location update. searching...");
                        logGps("Posting location update. searching...");
                        announceSearching();
                    } else {
                        Log.i("AndroidLocationSvc", "Location available from FusedLocationProvider");
                    }
                }

                @Override
                public void onLocationResult(LocationResult locationResult) {
                    for (Location location : locationResult.getLocations()) {
                        Log.d("AndroidLocationSvc", "Fused location update. " + location.getLatitude() + "," + location.getLongitude() + " acc:" + location.getAccuracy() + " hd:" + location.getBearing());
                        logGps("Fused " + location.getLatitude() + "," + location.getLongitude() + " acc:" + location.getAccuracy() + " hd:" + location.getBearing());
                        // Skips fused fixes while GPS is reporting: after a GPS fix at 1,000,000
                        // ms, a fused fix at 1,050,000 is dropped (1,060,000 is not below it), but
                        // one at 1,070,000 is emitted.
                        if (lastGpsReport + 60000 < location.getTime()) {
                            // Altitude is passed as null when the fix has none, and bearing as 0
                            // when it has none.
                            subject.onNext(new NativeLocationAdapter.AdapterUpdate(
                                    new LocationPoint(
                                            location.getLatitude(),
                                            location.getLongitude(),
                                            location.getAccuracy(),
                                            location.getTime(),
                                            location.hasAltitude() ? location.getAltitude() : null,
                                            location.getSpeed(),
                                            location.hasBearing() ? location.getBearing() : 0
                                    ),
                                    false,
                                    System.currentTimeMillis()));
                        }
                    }
                }
            };

            gpsListener = new LocationListener() {
                @Override
                public void onLocationChanged(@NonNull Location location) {
                    Log.d("AndroidLocationSvc", "GPS location update. " + location.getLatitude() + "," + location.getLongitude() + " acc:" + location.getAccuracy() + " hd:" + location.getBearing());
                    logGps("GPS " + location.getLatitude() + "," + location.getLongitude() + " acc:" + location.getAccuracy() + " hd:" + location.getBearing());
                    // GPS fixes are emitted unconditionally; storing their time afterwards is what
                    // holds back fused fixes for the next 60 seconds.
                    subject.onNext(new NativeLocationAdapter.AdapterUpdate(
                            new LocationPoint(
                                    location.getLatitude(),
                                    location.getLongitude(),
                                    location.getAccuracy(),
                                    location.getTime(),
                                    location.hasAltitude() ? location.getAltitude() : null,
                                    location.getSpeed(),
                                    location.hasBearing() ? location.getBearing() : 0
                            ), false, System.currentTimeMillis()));
                    lastGpsReport = location.getTime();
                }

                @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
                @Override public void onProviderEnabled(@NonNull String provider) { }
                @Override public void onProviderDisabled(@NonNull String provider) { }
            };

            // Searching is announced only when a fresh session builds its listeners, before any
            // fix can arrive.
            announceSearching();
            startTime = System.currentTimeMillis();
        }

        final LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // The satellite callback only logs, and it needs API 24 and fine-location permission;
            // without them tracking proceeds without it.
            if (Build.VERSION.SDK_INT >= 24 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if(gnssCallback == null) {
                    gnssCallback = new GnssStatus.Callback() {
                        @Override
                        public void onSatelliteStatusChanged(@NonNull GnssStatus status) {
                            super.onSatelliteStatusChanged(status);
                            int inFix = 0;
                            // Counts the satellites used in the current fix against all reported
                            // ones, logged as for example 7/12.
                            for(int i = 0; i < status.getSatelliteCount(); i++) {
                                if (status.usedInFix(i)) inFix++;
                            }
                            Log.d("AndroidLocationSvc", "Satellites in fix: " + inFix + "/" + status.getSatelliteCount());
                            logGps("Satellites in fix: " + inFix + "/" + status.getSatelliteCount());
                        }
                    };
                    locationManager.registerGnssStatusCallback((GnssStatus.Callback) gnssCallback, new Handler(Looper.getMainLooper()));
                }
            }
            logGps("GPS Provider enabled? " + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            // Raw GPS updates are time-driven only (minimum distance 0) and are requested only
            // when the GPS provider is on. Otherwise only fused fixes arrive, all of them passed
            // on, because lastGpsReport never advances.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMillis, 0, gpsListener, getMainLooper());
            }
        }

        LocationRequest req = LocationRequest.create();
        req.setInterval(intervalMillis);
        // The fused provider may deliver fixes as often as every 500 ms, even when intervalMillis
        // is larger.
        req.setFastestInterval(500);
        req.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        Log.i("AndroidLocationSvc", "(Re)starting location updates");
        try {
            locationClient.requestLocationUpdates(req, fusedListener, getMainLooper());
        } catch (SecurityException se) {
            Log.e("AndroidLocationSvc", "Trying to track without permission", se);
            logGps("Failed to request location updates from Fused Provider");
            throw se;
        }

        // Each call settles the foreground state: true shows the tracking notification, and false
        // removes it while updates keep running.
        if (continueInBackground) {
            startForegroundService();
        } else {
            stopForegroundService();
        }
    }

    private void setupDebugLogFile() {
        if (logFile != null) { return; }

        // Location logging is only enabled when a capture-locations.txt marker file exists
        // in a readable and writable external "logs" dir

        File logDir = null;

        // Entries can be null for unavailable storage; those are skipped, along with dirs lacking
        // read or write access.
        for (File ef : ContextCompat.getExternalFilesDirs(getApplicationContext(), "logs")) {
            if(ef == null || !ef.canRead() || !ef.canWrite()) {
                continue;
            }
            if (new File(ef, "capture-locations.txt").exists()) {
                logDir = ef; // take the last matching dir
            }
        }

        if(logDir == null) {
            return;
        }

        SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        // One file per calendar day, named from the date when the log is opened; a session that
        // spans midnight keeps writing to the earlier day's file.
        File logFileName = new File(logDir, "locations-" + dft.format(new Date()) + ".log");

        if(!logFileName.exists()) {
            boolean ret;
            try {
                ret = logFileName.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            if (!ret) {
                return;
            }
        }

        try {
            // Opened in append mode, so restarts on the same day add to the existing file; if
            // opening fails, logFile stays null and logging is off.
            logFile = new PrintWriter(new FileOutputStream(logFileName, true));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        logGps("Started  -----------------------");
    }

    private void logGps(String msg) {
        if (logFile == null) { return; }
        // Each line starts with the time of day, milliseconds and zone offset, then two spaces and
        // the message; flushing after every line keeps the file complete if the process dies.
        SimpleDateFormat dft = new SimpleDateFormat(" HH:mm:ss.SSSZ", Locale.US);

        logFile.print(dft.format(new Date()));
        logFile.print("  ");
        logFile.println(msg);
        logFile.flush();
    }

    private void finalizeLogFile() {
        if (logFile != null) {
            logFile.close();
            logFile = null;
        }
    }

    private void announceSearching() {
        // A searching update carries no point and the flag set to true.
        subject.onNext(new NativeLocationAdapter.AdapterUpdate(
                null, true, System.currentTimeMillis()));
    }

    @SuppressLint("MissingPermission")
    private void stopTracking() {
        // Logged first, because finalizeLogFile at the end closes the file.
        logGps("Stop Tracking");
        // Clearing fusedListener ends the session for isTracking, so the next startTracking builds
        // fresh listeners and resets startTime.
        if (fusedListener != null) {
            locationClient.removeLocationUpdates(fusedListener);
            fusedListener = null;
        }
        final LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            if (gnssCallback != null) {
                if (Build.VERSION.SDK_INT >= 24) {
                    locationManager.unregisterGnssStatusCallback((GnssStatus.Callback) gnssCallback);
                    gnssCallback = null;
                }
            }
            if (gpsListener != null) {
                locationManager.removeUpdates(gpsListener);
                gpsListener = null;
            }
        }

        // The notification is removed before the log closes, so its log line is still written.
        stopForegroundService();
        finalizeLogFile();
    }

    private void startForegroundService() {
        Log.i("caltopo.location", "start foreground");
        logGps("Start foreground service");

        Intent resultIntent = new Intent(this, MainActivity.class);

        PendingIntent resultPendingIntent;
        // FLAG_IMMUTABLE is only used from API 23; older devices get FLAG_UPDATE_CURRENT alone.
        // Request code 2 with FLAG_UPDATE_CURRENT reuses one intent that opens MainActivity.
        if (Build.VERSION.SDK_INT >= 23) {
            resultPendingIntent = PendingIntent.getActivity(
                    this,
                    2,
                    resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        } else {
            resultPendingIntent = PendingIntent.getActivity(
                    this,
                    2,
                    resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CTNotificationChannel.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notify_location)
                .setLargeIcon(BitmapFactory.decodeResource(app.getApplicationContext().getResources(), R.mipmap.ic_launcher))
                .setContentTitle("Tracking your location")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(resultPendingIntent);

        // Promotes the service to the foreground with a low-priority notification on the channel
        // set up in onCreate.
        startForeground(NOTIFICATION_TRACKING, builder.build());
    }


    private void stopForegroundService() {
        logGps("Stop foreground service");
        // Passing true also removes the notification; this runs even when the service never went
        // to the foreground.
        stopForeground(true);
    }

    /**
     * Binder returned to every bound caller; its methods forward to the enclosing service's state
     * and methods.
     */
    public class Client extends Binder {
        public Observable<NativeLocationAdapter.AdapterUpdate> getUpdates() {
            return subject;
        }
        public boolean isTracking() { return fusedListener != null; }
        /**
         * Null when not tracking; otherwise the time the session's listeners were first built,
         * unchanged by later startTracking calls.
         */
        public Long getStartTime() { return isTracking() ? startTime : null; }
        public void startTracking(int intervalMillis, boolean continueInBackground) {
            AndroidLocationService.this.startTracking(intervalMillis, continueInBackground);
        }
        public void stopTracking() { AndroidLocationService.this.stopTracking(); }
    }

}
