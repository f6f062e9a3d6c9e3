package org.welvavio.base.util;

/**
 * An error reported from the page in the WebView, for crash reporting.
 */
public class WebviewException extends RuntimeException {
	public WebviewException(String message) {
		super(message);
	}
}
