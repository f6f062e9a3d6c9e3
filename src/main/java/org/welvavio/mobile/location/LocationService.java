package org.welvavio.mobile.location;

import io.reactivex.Observable;

import java.util.List;

import org.welvavio.compatibility.IJSONObject;

/**
 * <p>Location Service</p>
 * <p>Provides access to GPS with functionality built on top.</p>
 */
public interface LocationService {
    /** Returns <code>true</code> if device has on-board GPS. */
    boolean hasGps();

    /** Gets an <code>Observable</code> which receives finish/fault updates from the service. */
    Observable<ServiceUpdate> getServiceUpdates();

    /** Gets an <code>Observable</code> which receives compass heading updates from the service. */
    Observable<HeadingState> getHeadingUpdates();

    /** Starts a marker-at-location task, or returns the running one. */
    MarkerAtLocationTask startMarkerAtLocation();

    /** Starts showing the user's location. */
    ShowLocationTask startShowLocation(boolean continuous);

    /** Starts navigation. */
    NavigateTask startNavigation(IJSONObject geoJson, boolean reverse);

    /** Starts recording a track. */
    RecordingTask startRecording(String mapCode, String trackName, boolean show);

    /** Starts recording a track. */
    RecordingTask startRecording(TrackRecorder recorder, boolean deferSave);

    /** Starts sharing position. */
    ShareLocationTask startSharing(String name, String color, String recipients[]);

    /** Gets a list of running tasks with the provided interface, or derivative. */
    <T extends LocationTask> List<T> getTasks(Class<T> taskKey);

    /** If a task is running with the specified type, gets it. Otherwise, returns null. */
    <T extends LocationTask> T getTask(Class<T> taskKey);

    /** Type of service 'lifecycle' update. */
    enum ServiceUpdateType {
        /** All running tasks have finished. */
        GPS_FINISHED,
        /** The service received an exception from the adapter. */
        GPS_FAULTED
    }

    /** Represents a change in GPS service state. */
    class ServiceUpdate {
        /** Type of service update. */
        public final ServiceUpdateType type;
        /** Optional message related to update. */
        public final String message;

        /**
         * Built only within this package. LocationServiceImpl sends a null message with
         * GPS_FINISHED and user-facing text with GPS_FAULTED.
         */
        ServiceUpdate(ServiceUpdateType type, String message) {
            this.type = type;
            this.message = message;
        }
    }
}
