/*
 * GpsEvent carrying one keep-screen-on flag, fixed in the constructor and read through getKeepOn.
 */
package org.welvavio.mobile.location.events;

public class KeepScreenOnEvent extends GpsEvent {
    private final boolean keepOn;

    public KeepScreenOnEvent(boolean keepOn) {
        this.keepOn = keepOn;
    }

    public boolean getKeepOn() {
        return keepOn;
    }
}
