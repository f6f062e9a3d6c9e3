package org.welvavio.mobile.location.events;

/**
 * An interrupted recording has been continued, saved or discarded, or there was nothing to
 * recover.
 */
public class RecoverTrackEvent extends GpsEvent {
}
