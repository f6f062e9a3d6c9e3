/*
 * Checked exception carrying only a message, declared by the zoom tree lookup and save methods.
 */
package org.welvavio.base.mapping;

public class MaxZoomTreeParseException extends Exception {

    public MaxZoomTreeParseException(String s) {
        super(s);
    }
}
