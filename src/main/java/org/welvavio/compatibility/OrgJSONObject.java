/*
 * Adapts an org.json JSONObject to IJSONObject and delegates every conversion to OrgJSONProvider,
 * so both wrappers read and write values the same way. The typed readers build on each other:
 * getInteger narrows getLong, getFloat narrows getDouble, and each defaulted form uses its default
 * only when the nullable form answers null.
 */
package org.welvavio.compatibility;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IJSONObject over an org.json JSONObject.
 */
public class OrgJSONObject implements IJSONObject {
	final JSONObject json;

	OrgJSONObject(JSONObject json) {
		this.json = json;
	}

	@Override
	public String getString(String key) {
		return OrgJSONProvider.asString(json.opt(key));
	}

	@Override
	public String getString(String key, String defaultValue) {
		String value = getString(key);
		return value == null ? defaultValue : value;
	}

	@Override
	public String getRawString(String key) {
		// asString already turns nested objects and arrays into their JSON text, so the plain read
		// is the raw one.
		return getString(key);
	}

	@Override
	public Integer getInteger(String key) {
		Long value = getLong(key);
		return value == null ? null : value.intValue();
	}

	@Override
	public int getInteger(String key, int defaultValue) {
		Integer value = getInteger(key);
		return value == null ? defaultValue : value;
	}

	@Override
	public Long getLong(String key) {
		return OrgJSONProvider.asLong(json.opt(key));
	}

	@Override
	public long getLong(String key, long defaultValue) {
		Long value = getLong(key);
		return value == null ? defaultValue : value;
	}

	@Override
	public Double getDouble(String key) {
		return OrgJSONProvider.asDouble(json.opt(key));
	}

	@Override
	public double getDouble(String key, double defaultValue) {
		Double value = getDouble(key);
		return value == null ? defaultValue : value;
	}

	@Override
	public Float getFloat(String key) {
		Double value = getDouble(key);
		return value == null ? null : value.floatValue();
	}

	@Override
	public Float getFloat(String key, float defaultValue) {
		Float value = getFloat(key);
		return value == null ? defaultValue : value;
	}

	@Override
	public Boolean getBoolean(String key) {
		return OrgJSONProvider.asBoolean(json.opt(key));
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		Boolean value = getBoolean(key);
		return value == null ? defaultValue : value;
	}

	@Override
	public <E extends Enum<E>> E getEnum(Class<E> type, String key) {
		String value = getString(key);
		if (value == null) return null;
		try {
			// Matching is exact and case-sensitive; an unknown name answers null instead of
			// throwing.
			return Enum.valueOf(type, value);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public IJSONObject getJSONObject(String key) {
		JSONObject value = json.optJSONObject(key);
		return value == null ? null : new OrgJSONObject(value);
	}

	@Override
	public IJSONArray getJSONArray(String key) {
		JSONArray value = json.optJSONArray(key);
		return value == null ? null : new OrgJSONArray(value);
	}

	@Override
	public boolean has(String key) {
		return json.has(key);
	}

	@Override
	public boolean has(String key, boolean requireNonNull) {
		// org.json's isNull is true for an absent key as well as for a JSON null, so with
		// requireNonNull both count as missing.
		return requireNonNull ? !json.isNull(key) : json.has(key);
	}

	@Override
	public void put(String key, Object value) {
		try {
			// toInternal maps null to JSONObject.NULL because org.json's put with a null value
			// removes the key; putNull therefore keeps the key, with has(key) true and has(key,
			// true) false. Library failures, such as a non-finite number, come out as
			// IllegalArgumentException.
			json.put(key, OrgJSONProvider.toInternal(value));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	@Override
	public void putNull(String key) {
		put(key, null);
	}

	@Override
	public void putAll(IJSONObject other) {
		// other must be an OrgJSONObject or this cast throws ClassCastException; a key present in
		// both objects takes other's value.
		JSONObject source = ((OrgJSONObject) other).json;
		for (String key : other.keySet()) {
			put(key, source.opt(key));
		}
	}

	@Override
	public Object remove(String key) {
		return OrgJSONProvider.toExternal(json.remove(key));
	}

	@Override
	public Set<String> keySet() {
		// Copying into a new set keeps the order json.keys() gives and lets callers change this
		// object while they iterate the result.
		Set<String> keys = new LinkedHashSet<>();
		for (Iterator<String> it = json.keys(); it.hasNext(); ) {
			keys.add(it.next());
		}
		return keys;
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
