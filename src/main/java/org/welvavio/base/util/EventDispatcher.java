package org.welvavio.base.util;

/**
 * Where the sync engine and services announce what changed.
 */
public interface EventDispatcher {
	void dispatch(Object event);
}
