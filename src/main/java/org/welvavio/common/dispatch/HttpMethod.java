package org.welvavio.common.dispatch;

/**
 * The methods a route answers; GETORPOST answers both.
 */
public enum HttpMethod {
	GET, POST, DELETE, GETORPOST;

	boolean matches(String method) {
		return this == GETORPOST ? "GET".equalsIgnoreCase(method) || "POST".equalsIgnoreCase(method) : name().equalsIgnoreCase(method);
	}
}
