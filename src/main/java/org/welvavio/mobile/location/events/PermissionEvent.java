package org.welvavio.mobile.location.events;

import org.welvavio.compatibility.IJSONObject;

/**
 * Asks the screen for location permission. Once granted, the screen passes {id, payload} back to
 * GpsService.locationPermissionGranted, which runs the action that asked.
 */
public class PermissionEvent extends GpsEvent {
    private final int id;
    private final IJSONObject payload;

    public PermissionEvent(int id, IJSONObject payload) {
        this.id = id;
        this.payload = payload;
    }

    public int getId() {
        return id;
    }

    /** The action's parameters, or null when it has none. */
    public IJSONObject getPayload() {
        return payload;
    }
}
