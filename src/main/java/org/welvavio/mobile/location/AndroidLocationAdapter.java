/*
 * startUpdates records the listener and settings under the lock, then binds
 * AndroidLocationService. Once bound, the connection subscribes to the client's updates on the
 * main thread and starts tracking if it is still wanted. Each fix goes to the current updates
 * subject and then to the listener. A failure ends that subject, replaces it and reaches the
 * listener. The compass sensors stay registered only while the listener asked for headings or the
 * heading stream wants them. Every path takes what it must report under the lock and calls out
 * after leaving it.
 */
package org.welvavio.mobile.location;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.IBinder;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.reactive.RxUtil;

/**
 * The device's location source: fixes come from AndroidLocationService, bound while updates are
 * wanted; headings from the rotation-vector sensor, or from the accelerometer and magnetometer
 * where there is none.
 *
 * Fixes reach the listener on the main thread, never from inside a call into this adapter, and no
 * listener is called with this adapter's lock held: GpsService calls in here while holding its own
 * lock and takes that lock again when a fix arrives.
 */
@Singleton
public class AndroidLocationAdapter implements NativeLocationAdapter {

    private final Context context;
    private final LocationManager locationManager;
    private final SensorManager sensorManager;
    private final Sensor rotationSensor;
    private final Sensor accelerometer;
    private final Sensor magnetometer;

    /**
     * Guards every mutable field below, including client and bound, which the service connection
     * also changes.
     */
    private final Object lock = new Object();

    /** Replaced after a failure has ended it, so later subscribers start afresh. */
    private PublishSubject<LocationTaskImpl.LocationTaskService.State> updates = PublishSubject.create();
    /**
     * Every computed heading is pushed here, whether or not anyone subscribes.
     */
    private final PublishSubject<HeadingState> headingSubject = PublishSubject.create();
    private final Observable<HeadingState> headingUpdates;

    /**
     * Set only by the listener form of startUpdates; stopUpdates leaves it in place, so a later
     * startUpdates without a listener reuses it.
     */
    private NativeLocationListener listener;
    private int intervalMillis;
    private boolean persistent;
    /**
     * True from any request until stopUpdates, so a connection that arrives later still starts
     * tracking.
     */
    private boolean tracking;
    /**
     * listenerHeadings and streamHeadings are the two reasons to want headings; compassOn records
     * whether the sensor listener is registered now.
     */
    private boolean listenerHeadings;
    private boolean streamHeadings;
    private boolean compassOn;

    /**
     * True from a successful bindService until stopUpdates; client stays null until the connection
     * arrives, so bound with no client means waiting.
     */
    private boolean bound;
    private AndroidLocationService.Client client;
    private Disposable clientUpdates;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Exception failure = null;
            synchronized (lock) {
                // A connection arriving after stopUpdates has cleared bound is ignored.
                if (!bound) return;
                client = (AndroidLocationService.Client) binder;
                // Fixes are observed on the main thread, so deliver never runs inside a caller's
                // call into this adapter.
                clientUpdates = client.getUpdates().observeOn(AndroidSchedulers.mainThread()).subscribe(AndroidLocationAdapter.this::deliver);
                if (tracking) failure = startTracking();
            }
            if (failure != null) fail(failure);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (lock) {
                // bound is left set, so a later reconnection from the system is accepted and
                // starts tracking again.
                dropClient();
            }
        }
    };

    private final SensorEventListener compassListener = new SensorEventListener() {
        private final float[] rotation = new float[9];
        private final float[] orientation = new float[3];
        // gravity and geomagnetic hold the latest reading of each fallback sensor; each is null
        // until its first event.
        private float[] gravity;
        private float[] geomagnetic;

        @Override
        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ROTATION_VECTOR:
                    // The rotation-vector sensor gives the rotation matrix directly.
                    SensorManager.getRotationMatrixFromVector(rotation, event.values);
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    gravity = event.values.clone();
                    // The fused path needs both readings: each new one is combined with the
                    // other's latest. When getRotationMatrix returns false, the event is skipped.
                    if (geomagnetic == null || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) return;
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    geomagnetic = event.values.clone();
                    if (gravity == null || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) return;
                    break;
                default:
                    return;
            }
            SensorManager.getOrientation(rotation, orientation);
            // The azimuth in radians from -π to π becomes whole degrees 0 to 359. For example,
            // -90° gives 270, and 359.6° rounds to 360, which gives 0.
            int heading = ((int) Math.round(Math.toDegrees(orientation[0])) + 360) % 360;
            deliverHeading(heading);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Inject
    public AndroidLocationAdapter(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.rotationSensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        this.accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.magnetometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // The two callbacks are the only places that switch streamHeadings.
        this.headingUpdates = RxUtil.createAutoReleasingHot(headingSubject, () -> setStreamHeadings(true), () -> setStreamHeadings(false));
    }

    @Override
    public boolean hasGps() {
        // Checks that a GPS provider exists, not that it is enabled.
        return locationManager != null && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
    }

    @Override
    public boolean hasCompass() {
        // A compass counts if there is a rotation-vector sensor or both fallback sensors.
        return rotationSensor != null || (accelerometer != null && magnetometer != null);
    }

    @Override
    public boolean hasPermission() {
        // Only fine location permission is checked.
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void startUpdates(NativeLocationListener listener, int intervalMillis, boolean persistent, boolean headings) {
        Exception failure;
        synchronized (lock) {
            this.listener = listener;
            this.listenerHeadings = headings;
            // The compass is updated before the request, so headings can start even if binding
            // fails.
            updateCompass();
            failure = request(intervalMillis, persistent);
        }
        if (failure != null) fail(failure);
    }

    @Override
    public void startUpdates(int intervalMillis, boolean persistent) {
        Exception failure;
        synchronized (lock) {
            failure = request(intervalMillis, persistent);
        }
        if (failure != null) fail(failure);
    }

    @Override
    public void requestUpdateInterval(int intervalMillis) {
        Exception failure = null;
        synchronized (lock) {
            // Acts only while tracking and only for a new interval. When bound but not yet
            // connected, the interval is stored and used once the connection arrives.
            if (tracking && intervalMillis != this.intervalMillis) failure = request(intervalMillis, persistent);
        }
        if (failure != null) fail(failure);
    }

    @Override
    public int getInterval() {
        synchronized (lock) {
            return intervalMillis;
        }
    }

    @Override
    public void stopUpdates() {
        synchronized (lock) {
            // Headings are dropped for the listener, but heading-stream subscribers can keep the
            // compass on.
            tracking = false;
            listenerHeadings = false;
            updateCompass();
            if (client != null) client.stopTracking();
            // bound is cleared before unbinding, so a connection callback still queued is ignored.
            if (bound) {
                bound = false;
                dropClient();
                context.unbindService(connection);
            }
        }
    }

    @Override
    public Observable<LocationTaskImpl.LocationTaskService.State> getUpdates() {
        synchronized (lock) {
            // Returns the current subject. After a failure, earlier subscribers have received
            // onError and later callers get the fresh subject.
            return updates;
        }
    }

    @Override
    public Observable<HeadingState> getHeadingUpdates() {
        return headingUpdates;
    }

    /** Asks the service for updates, binding it first if need be; returns a failure to report. */
    private Exception request(int intervalMillis, boolean persistent) {
        // Stored first, so startTracking and a later connection use these values.
        this.intervalMillis = intervalMillis;
        this.persistent = persistent;
        this.tracking = true;
        // Connected: start now. Bound but not connected: wait for the connection callback.
        // Unbound: bind.
        if (client != null) return startTracking();
        if (!bound) {
            bound = context.bindService(new Intent(context, AndroidLocationService.class), connection, Context.BIND_AUTO_CREATE);
            // On a failed bind, bound stays false and tracking stays true; the failure is returned
            // for the caller to report.
            if (!bound) return new IllegalStateException("The location service could not be started");
        }
        return null;
    }

    private Exception startTracking() {
        try {
            client.startTracking(intervalMillis, persistent);
            return null;
        } catch (SecurityException e) {
            return e;
        }
    }

    private void dropClient() {
        // Disposing the subscription stops fixes from a client that has been dropped.
        if (clientUpdates != null) clientUpdates.dispose();
        clientUpdates = null;
        client = null;
    }

    private void fail(Exception e) {
        NativeLocationListener l;
        PublishSubject<LocationTaskImpl.LocationTaskService.State> failed;
        synchronized (lock) {
            l = listener;
            failed = updates;
            // The subject is swapped under the lock; the old one is then ended outside it, after
            // the listener has been told.
            updates = PublishSubject.create();
        }
        if (l != null) l.onError(e);
        failed.onError(e);
    }

    /**
     * Runs on the main thread; the listener and subject are read under the lock and called outside
     * it. The subject gets the whole update and the listener only its location.
     */
    private void deliver(AdapterUpdate update) {
        NativeLocationListener l;
        PublishSubject<LocationTaskImpl.LocationTaskService.State> u;
        synchronized (lock) {
            l = listener;
            u = updates;
        }
        u.onNext(update);
        if (l != null) l.onLocationUpdate(update.location);
    }

    private void deliverHeading(int heading) {
        NativeLocationListener l;
        synchronized (lock) {
            l = listenerHeadings ? listener : null;
        }
        // Each heading is stamped with the time it was computed.
        headingSubject.onNext(new HeadingState(heading, System.currentTimeMillis()));
        if (l != null) l.onHeadingUpdate(heading);
    }

    private void setStreamHeadings(boolean on) {
        synchronized (lock) {
            streamHeadings = on;
            updateCompass();
        }
    }

    private void updateCompass() {
        boolean wanted = listenerHeadings || streamHeadings;
        // Registration changes only when the wanted state flips; without a sensor manager, nothing
        // is ever registered.
        if (wanted == compassOn || sensorManager == null) return;
        compassOn = wanted;
        if (!wanted) {
            // Unregistering removes the listener from every sensor it was registered on.
            sensorManager.unregisterListener(compassListener);
        } else if (rotationSensor != null) {
            sensorManager.registerListener(compassListener, rotationSensor, SensorManager.SENSOR_DELAY_UI);
        } else if (accelerometer != null && magnetometer != null) {
            sensorManager.registerListener(compassListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(compassListener, magnetometer, SensorManager.SENSOR_DELAY_UI);
        }
    }
}
