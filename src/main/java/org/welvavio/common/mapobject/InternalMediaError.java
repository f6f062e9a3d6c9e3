/*
 * Checked exception that carries only a message string.
 */
package org.welvavio.common.mapobject;

public class InternalMediaError extends Exception {
    public InternalMediaError(String message) {
        super(message);
    }
}
