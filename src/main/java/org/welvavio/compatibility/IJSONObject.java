package org.welvavio.compatibility;

import java.util.Set;

/**
 * A JSON object. Getters answer null (or the given default) where a key is absent or null.
 */
public interface IJSONObject extends IJSONSerializable {
	String getString(String key);

	String getString(String key, String defaultValue);

	/**
	 * The value as text whatever its type: an object or array comes back as its JSON.
	 */
	String getRawString(String key);

	Integer getInteger(String key);

	int getInteger(String key, int defaultValue);

	Long getLong(String key);

	long getLong(String key, long defaultValue);

	Double getDouble(String key);

	double getDouble(String key, double defaultValue);

	Float getFloat(String key);

	Float getFloat(String key, float defaultValue);

	Boolean getBoolean(String key);

	boolean getBoolean(String key, boolean defaultValue);

	<E extends Enum<E>> E getEnum(Class<E> type, String key);

	IJSONObject getJSONObject(String key);

	IJSONArray getJSONArray(String key);

	boolean has(String key);

	/**
	 * @param requireNonNull when true, a key holding null counts as absent
	 */
	boolean has(String key, boolean requireNonNull);

	/**
	 * Puts a string, number, boolean, enum (by name), IJSONObject, IJSONArray or null.
	 */
	void put(String key, Object value);

	void putNull(String key);

	void putAll(IJSONObject other);

	Object remove(String key);

	Set<String> keySet();
}
