package org.welvavio.compatibility;

/**
 * The backend could not be reached.
 */
public class NetworkFailureException extends Exception {
	public NetworkFailureException(String message, Throwable cause) {
		super(message, cause);
	}
}
