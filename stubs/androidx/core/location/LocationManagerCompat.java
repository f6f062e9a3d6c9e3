// Stand-in for androidx.core.location.LocationManagerCompat: whether the device's location
// setting is on, from the platform LocationManager.
package androidx.core.location;

import android.location.LocationManager;

public final class LocationManagerCompat {
    private LocationManagerCompat() {
    }

    public static boolean isLocationEnabled(LocationManager locationManager) {
        return locationManager.isLocationEnabled();
    }
}
