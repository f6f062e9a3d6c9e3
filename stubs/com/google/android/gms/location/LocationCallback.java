// Stand-in for com.google.android.gms.location.LocationCallback: receives fused locations and
// changes in whether a location can be had.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
