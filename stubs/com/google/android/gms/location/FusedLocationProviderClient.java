// Stand-in for com.google.android.gms.location.FusedLocationProviderClient: fuses the platform
// LocationManager's providers. High-accuracy and balanced requests listen to GPS and network,
// low-power ones to network, no-power ones to passive (GPS and passive only with fine
// permission). Fixes reach the callback on the given Looper (the caller's when null), no closer
// together than the request's fastest interval; the callback also hears whether any of its
// providers is enabled, first right after registering and then on every change. Without a
// location permission requests throw SecurityException.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    /** Registrations live with the "service", so any client can remove a callback. */
    private static final Map<LocationCallback, Registration> registrations = new HashMap<>();

    private final Context context;
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        boolean fine = granted(Manifest.permission.ACCESS_FINE_LOCATION);
        if (!fine && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission to request location updates.");
        }
        if (request == null || callback == null) throw new IllegalArgumentException("request and callback must not be null");
        if (looper == null) {
            looper = Looper.myLooper();
            if (looper == null) throw new IllegalStateException("Can't create handler inside thread that has not called Looper.prepare()");
        }
        removeLocationUpdates(callback);
        Registration registration = new Registration(request, callback, looper, providersFor(request.getPriority(), fine));
        synchronized (registrations) {
            registrations.put(callback, registration);
        }
        registration.start();
        // The returned task is already complete, unlike Play services, whose task completes only
        // after its service accepts the request.
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        Registration registration;
        synchronized (registrations) {
            registration = registrations.remove(callback);
        }
        if (registration != null) registration.stop();
        return Tasks.forResult(null);
    }

    /** The newest last-known location of any provider, or null. */
    public Task<Location> getLastLocation() {
        boolean fine = granted(Manifest.permission.ACCESS_FINE_LOCATION);
        if (!fine && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission to get the last location.");
        }
        Location newest = null;
        for (String provider : locationManager.getAllProviders()) {
            if (!fine && !LocationManager.NETWORK_PROVIDER.equals(provider)) continue;
            try {
                Location l = locationManager.getLastKnownLocation(provider);
                // Picks the newest cached fix among the platform providers; Play services instead
                // returns the fused provider's own last location.
                if (l != null && (newest == null || l.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos())) newest = l;
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
        }
        return Tasks.forResult(newest);
    }

    public Task<LocationAvailability> getLocationAvailability() {
        boolean fine = granted(Manifest.permission.ACCESS_FINE_LOCATION);
        return Tasks.forResult(new LocationAvailability(anyEnabled(providersFor(LocationRequest.PRIORITY_HIGH_ACCURACY, fine))));
    }

    private boolean granted(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private List<String> providersFor(int priority, boolean fine) {
        List<String> wanted = new ArrayList<>();
        switch (priority) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
            case LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY:
                if (fine) wanted.add(LocationManager.GPS_PROVIDER);
                wanted.add(LocationManager.NETWORK_PROVIDER);
                break;
            case LocationRequest.PRIORITY_LOW_POWER:
                wanted.add(LocationManager.NETWORK_PROVIDER);
                break;
            default:
                if (fine) wanted.add(LocationManager.PASSIVE_PROVIDER);
        }
        wanted.retainAll(locationManager.getAllProviders());
        return wanted;
    }

    private boolean anyEnabled(List<String> providers) {
        if (!locationManager.isLocationEnabled()) return false;
        for (String provider : providers) {
            if (locationManager.isProviderEnabled(provider)) return true;
        }
        return false;
    }

    private final class Registration implements LocationListener {
        final LocationRequest request;
        final LocationCallback callback;
        final Looper looper;
        final List<String> providers;
        long lastDeliveredAt = -1;
        Boolean available;
        boolean active;

        Registration(LocationRequest request, LocationCallback callback, Looper looper, List<String> providers) {
            this.request = request;
            this.callback = callback;
            this.looper = looper;
            this.providers = Collections.unmodifiableList(providers);
        }

        void start() {
            active = true;
            for (String provider : providers) {
                locationManager.requestLocationUpdates(provider, request.getInterval(), request.getSmallestDisplacement(), this, looper);
            }
            new Handler(looper).post(this::reportAvailability);
        }

        void stop() {
            active = false;
            locationManager.removeUpdates(this);
        }

        private void reportAvailability() {
            if (!active) return;
            boolean now = anyEnabled(providers);
            if (available != null && available == now) return;
            available = now;
            callback.onLocationAvailability(new LocationAvailability(now));
        }

        @Override
        public void onLocationChanged(Location location) {
            if (!active) return;
            long now = SystemClock.elapsedRealtime();
            if (lastDeliveredAt >= 0 && now - lastDeliveredAt < request.getFastestInterval()) return;
            lastDeliveredAt = now;
            if (available == null || !available) reportAvailability();
            // Each result carries exactly one location, whereas Play services can batch several
            // fixes into one result.
            callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        }

        @Override
        public void onProviderEnabled(String provider) {
            reportAvailability();
        }

        @Override
        public void onProviderDisabled(String provider) {
            reportAvailability();
        }
    }
}
