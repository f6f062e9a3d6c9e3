package org.welvavio.common.dispatch;

/**
 * Ends a request with an HTTP status and a message.
 */
public class HandlerStatusException extends Exception {
	private final int status;

	public HandlerStatusException(int status, String message) {
		super(message);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
