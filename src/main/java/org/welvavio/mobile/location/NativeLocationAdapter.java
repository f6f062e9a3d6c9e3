package org.welvavio.mobile.location;

import io.reactivex.Observable;

/**
 * The device's location source. GpsService drives it through a listener; LocationServiceImpl
 * reads it as streams.
 */
public interface NativeLocationAdapter {

    /** Whether the device has GPS at all; permission is not checked. */
    boolean hasGps();

    boolean hasCompass();

    /** Whether the app may read the precise location. */
    boolean hasPermission();

    /**
     * Starts, or changes, the updates sent to the listener, which replaces any earlier one. A
     * persistent request keeps going while the app is in the background; headings asks for
     * compass readings as well.
     */
    void startUpdates(NativeLocationListener listener, int intervalMillis, boolean persistent, boolean headings);

    /** Stops location and compass updates. */
    void stopUpdates();

    /** Fixes and searching states, for LocationServiceImpl; an adapter failure ends it with an error. */
    Observable<LocationTaskImpl.LocationTaskService.State> getUpdates();

    /** Compass readings; the compass runs while this has subscribers. */
    Observable<HeadingState> getHeadingUpdates();

    /** Starts, or changes, the updates getUpdates() sends. */
    void startUpdates(int intervalMillis, boolean persistent);

    /** The interval last asked for, in ms. */
    int getInterval();

    /** Changes the interval, keeping the rest of the request. */
    void requestUpdateInterval(int intervalMillis);

    interface NativeLocationListener {
        /** A fix, or null while searching. */
        void onLocationUpdate(LocationPoint location);

        /** A compass heading in degrees, 0-359. */
        void onHeadingUpdate(int heading);

        void onError(Exception e);
    }

    /** One update: a fix, or none while searching; time is when it was received, in ms. */
    class AdapterUpdate extends LocationTaskImpl.LocationTaskService.State {
        public AdapterUpdate(LocationPoint location, boolean isSearching, long time) {
            super(location, isSearching, time);
        }
    }
}
