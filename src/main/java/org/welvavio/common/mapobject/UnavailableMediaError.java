package org.welvavio.common.mapobject;

/**
 * The media asked for does not exist, or not in the form asked for.
 */
public class UnavailableMediaError extends Exception {
    public UnavailableMediaError(String message) {
        super(message);
    }
}
