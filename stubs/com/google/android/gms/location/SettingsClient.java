// Stand-in for com.google.android.gms.location.SettingsClient: checks the device's location
// settings against the requests through the platform LocationManager. High accuracy needs GPS
// on; balanced and low power need GPS or network on. When they are not met the task fails with a
// ResolvableApiException that opens the system location settings; a device with neither
// provider fails with a plain ApiException (settings change unavailable).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class SettingsClient {
    private static final int RESOLUTION_REQUIRED = 6;
    private static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lm.getAllProviders();
        boolean on = lm.isLocationEnabled();
        boolean gpsPresent = providers.contains(LocationManager.GPS_PROVIDER);
        boolean networkPresent = providers.contains(LocationManager.NETWORK_PROVIDER);
        boolean gpsUsable = gpsPresent && on && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkUsable = networkPresent && on && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        LocationSettingsStates states = new LocationSettingsStates(gpsPresent, gpsUsable, networkPresent, networkUsable);

        boolean satisfied = true;
        for (LocationRequest r : request.getRequests()) {
            if (r.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) satisfied &= gpsUsable;
            else if (r.getPriority() != LocationRequest.PRIORITY_NO_POWER) satisfied &= gpsUsable || networkUsable;
        }
        if (satisfied) return Tasks.forResult(new LocationSettingsResponse(states));
        if (!gpsPresent && !networkPresent) {
            return Tasks.forException(new ApiException(new Status(SETTINGS_CHANGE_UNAVAILABLE, "SETTINGS_CHANGE_UNAVAILABLE", null)));
        }
        PendingIntent settings = PendingIntent.getActivity(context, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forException(new ResolvableApiException(new Status(RESOLUTION_REQUIRED, "RESOLUTION_REQUIRED", settings)));
    }
}
