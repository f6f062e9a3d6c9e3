package org.welvavio.common.dispatch;

/**
 * Ends a request by sending the client elsewhere.
 */
public class HandlerRedirectException extends Exception {
	private final String location;

	public HandlerRedirectException(String location) {
		super("Redirect to " + location);
		this.location = location;
	}

	public String getLocation() {
		return location;
	}
}
