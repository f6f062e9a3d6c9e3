package org.welvavio.compatibility;

import java.util.List;

/**
 * A JSON array. Getters answer null (or the given default) where an index holds no such value.
 */
public interface IJSONArray extends IJSONSerializable {
	int size();

	/**
	 * Adds a string, number, boolean, enum (by name), IJSONObject, IJSONArray or null.
	 */
	void add(Object value);

	Object get(int index);

	String getString(int index);

	String getString(int index, String defaultValue);

	Integer getInteger(int index);

	Long getLong(int index);

	Double getDouble(int index);

	double getDouble(int index, double defaultValue);

	Boolean getBoolean(int index);

	IJSONObject getJSONObject(int index);

	IJSONArray getJSONArray(int index);

	Object remove(int index);

	boolean contains(Object value);

	/**
	 * The values as plain Java: strings, numbers, booleans, null, and nested Lists and Maps.
	 */
	List<Object> toList();
}
