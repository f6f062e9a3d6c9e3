package org.welvavio.mobile.location.events;

/**
 * A call into the map page: appInterface.function(args), args being the JavaScript argument list
 * as text ("" for none).
 */
public class WebViewGpsEvent extends GpsEvent {
    private final String function;
    private final String args;

    public WebViewGpsEvent(String function) {
        this(function, "");
    }

    public WebViewGpsEvent(String function, String args) {
        this.function = function;
        this.args = args;
    }

    public String getFunction() {
        return function;
    }

    public String getArgs() {
        return args;
    }
}
