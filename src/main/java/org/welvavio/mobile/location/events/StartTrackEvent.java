package org.welvavio.mobile.location.events;

/**
 * A recording has been started or changed.
 */
public class StartTrackEvent extends GpsEvent {
}
