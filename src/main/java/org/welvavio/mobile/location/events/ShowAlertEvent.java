/*
 * Holds a message string, set once at construction and read back unchanged through getMessage.
 */
package org.welvavio.mobile.location.events;

/**
 * A message for the user.
 */
public class ShowAlertEvent extends GpsEvent {
    private final String message;

    public ShowAlertEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
