package org.welvavio.compatibility;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvavio.common.dispatch.CTSession;

/**
 * The session of the app's own WebView: one per screen that talks to the dispatcher.
 */
public class MobileWebSession implements CTSession {
	private final Map<String, Object> attributes = new ConcurrentHashMap<>();

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public void setAttribute(String name, Object value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}

	@Override
	public void removeAttribute(String name) {
		attributes.remove(name);
	}
}
