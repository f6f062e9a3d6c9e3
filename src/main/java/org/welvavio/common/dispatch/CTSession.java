package org.welvavio.common.dispatch;

/**
 * Values kept between the requests of one client.
 */
public interface CTSession {
	Object getAttribute(String name);

	void setAttribute(String name, Object value);

	void removeAttribute(String name);
}
