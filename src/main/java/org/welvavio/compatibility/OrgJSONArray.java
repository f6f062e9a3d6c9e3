/*
 * Adapts an org.json JSONArray to IJSONArray. Values go in through OrgJSONProvider.toInternal and
 * come out through toExternal or its typed readers, so the conversions match OrgJSONObject's. The
 * wrapped array is held by reference, so nested wrappers and their parent see each other's
 * changes.
 */
package org.welvavio.compatibility;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * IJSONArray over an org.json JSONArray.
 */
public class OrgJSONArray implements IJSONArray {
	final JSONArray json;

	OrgJSONArray(JSONArray json) {
		this.json = json;
	}

	@Override
	public int size() {
		return json.length();
	}

	@Override
	public void add(Object value) {
		json.put(OrgJSONProvider.toInternal(value));
	}

	@Override
	public Object get(int index) {
		// opt answers null past the end of the array, so an index out of range gives null instead
		// of throwing.
		return OrgJSONProvider.toExternal(json.opt(index));
	}

	@Override
	public String getString(int index) {
		return OrgJSONProvider.asString(json.opt(index));
	}

	@Override
	public String getString(int index, String defaultValue) {
		String value = getString(index);
		return value == null ? defaultValue : value;
	}

	@Override
	public Integer getInteger(int index) {
		Long value = getLong(index);
		// Narrowing keeps only the low 32 bits, so 4294967297 reads as 1.
		return value == null ? null : value.intValue();
	}

	@Override
	public Long getLong(int index) {
		return OrgJSONProvider.asLong(json.opt(index));
	}

	@Override
	public Double getDouble(int index) {
		return OrgJSONProvider.asDouble(json.opt(index));
	}

	@Override
	public double getDouble(int index, double defaultValue) {
		Double value = getDouble(index);
		return value == null ? defaultValue : value;
	}

	@Override
	public Boolean getBoolean(int index) {
		return OrgJSONProvider.asBoolean(json.opt(index));
	}

	@Override
	public IJSONObject getJSONObject(int index) {
		JSONObject value = json.optJSONObject(index);
		return value == null ? null : new OrgJSONObject(value);
	}

	@Override
	public IJSONArray getJSONArray(int index) {
		JSONArray value = json.optJSONArray(index);
		return value == null ? null : new OrgJSONArray(value);
	}

	@Override
	public Object remove(int index) {
		return OrgJSONProvider.toExternal(json.remove(index));
	}

	@Override
	public boolean contains(Object value) {
		Object wanted = OrgJSONProvider.toInternal(value);
		for (int i = 0; i < json.length(); i++) {
			Object item = json.opt(i);
			// Numbers match by their double value, so 1 finds 1.0; a null argument has already
			// become JSONObject.NULL and so finds JSON nulls.
			if (wanted instanceof Number && item instanceof Number
					? ((Number) wanted).doubleValue() == ((Number) item).doubleValue()
					: wanted.equals(item)) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Object> toList() {
		// toPlain of a JSONArray is always a List, which is what makes this cast hold.
		return (List<Object>) OrgJSONProvider.toPlain(json);
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
