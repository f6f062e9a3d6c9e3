package org.welvavio.mobile.location.events;

/**
 * Base of the events GpsService sends to the screen; subscribers pick the kinds they handle by
 * class.
 */
public abstract class GpsEvent {
}
