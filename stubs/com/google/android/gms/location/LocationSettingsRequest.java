// Stand-in for com.google.android.gms.location.LocationSettingsRequest: the location requests a
// settings check is made for.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class LocationSettingsRequest {
    private final List<LocationRequest> requests;
    /**
     * needBle is stored but nothing in these stubs reads it, so a settings check never requires
     * Bluetooth Low Energy. Google Play services does take it into account.
     */
    private final boolean needBle;

    private LocationSettingsRequest(List<LocationRequest> requests, boolean needBle) {
        this.requests = Collections.unmodifiableList(requests);
        this.needBle = needBle;
    }

    List<LocationRequest> getRequests() {
        return requests;
    }

    public static final class Builder {
        private final List<LocationRequest> requests = new ArrayList<>();
        private boolean needBle;

        public Builder addLocationRequest(LocationRequest request) {
            if (request != null) requests.add(request);
            return this;
        }

        public Builder addAllLocationRequests(Collection<LocationRequest> all) {
            for (LocationRequest request : all) addLocationRequest(request);
            return this;
        }

        public Builder setNeedBle(boolean needBle) {
            this.needBle = needBle;
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(new ArrayList<>(requests), needBle);
        }
    }
}
