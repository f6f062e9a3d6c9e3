package org.welvavio.mobile.location.events;

/**
 * Shows (true) or hides (false) the "getting location" notice while a marker waits for a fix.
 */
public class GettingLocationEvent extends GpsEvent {
    private final boolean show;

    public GettingLocationEvent(boolean show) {
        this.show = show;
    }

    public boolean getShow() {
        return show;
    }
}
