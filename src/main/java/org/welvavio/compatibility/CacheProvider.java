package org.welvavio.compatibility;

import java.io.Serializable;

import org.welvavio.base.Nullable;

/**
 * A cache of values by key. A miss answers null; a cached null answers a Nullable holding null.
 */
public interface CacheProvider {
	Nullable<Serializable> get(String key);

	/**
	 * @param group what kind of value this is, for reporting
	 */
	void set(String group, String key, Serializable value);

	void set(String group, String key, Serializable value, int ttlSeconds);
}
