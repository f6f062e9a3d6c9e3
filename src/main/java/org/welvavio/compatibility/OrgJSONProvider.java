/*
 * Parses and builds org.json values for the program and holds the static conversions that both
 * wrappers share. toInternal turns a caller's value into what org.json stores, and toExternal
 * turns a stored value back into wrappers or null. The as* helpers coerce a stored value to one
 * type and answer null when they can't.
 */
package org.welvavio.compatibility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The program's JSON provider, backed by org.json (the platform's own on Android).
 */
public class OrgJSONProvider implements IJSONProvider {

	@Override
	public IJSONObject getJSONObject() {
		return new OrgJSONObject(new JSONObject());
	}

	@Override
	public IJSONObject getJSONObject(String json) {
		// Null text answers null; malformed text throws IllegalArgumentException carrying the
		// library's message, so callers need not catch JSONException.
		if (json == null) return null;
		try {
			return new OrgJSONObject(new JSONObject(json));
		} catch (JSONException e) {
			throw new IllegalArgumentException("Not a JSON object: " + e.getMessage(), e);
		}
	}

	@Override
	public IJSONArray getJSONArray() {
		return new OrgJSONArray(new JSONArray());
	}

	@Override
	public IJSONArray getJSONArray(String json) {
		if (json == null) return null;
		try {
			return new OrgJSONArray(new JSONArray(json));
		} catch (JSONException e) {
			throw new IllegalArgumentException("Not a JSON array: " + e.getMessage(), e);
		}
	}

	@Override
	public IJSONArray getJSONArray(double[] values) {
		OrgJSONArray array = new OrgJSONArray(new JSONArray());
		for (double value : values) {
			array.add(value);
		}
		return array;
	}

	@Override
	public IJSONArray getJSONArray(String[] values) {
		OrgJSONArray array = new OrgJSONArray(new JSONArray());
		for (String value : values) {
			array.add(value);
		}
		return array;
	}

	/**
	 * The org.json form of a value: the wrapped instance itself for our own types, so that later
	 * changes to it show in the container.
	 */
	static Object toInternal(Object value) {
		if (value == null) return JSONObject.NULL;
		// The wrappers are tested before IJSONSerializable, which they also implement, so they are
		// stored by reference instead of being re-parsed into a detached copy.
		if (value instanceof OrgJSONObject) return ((OrgJSONObject) value).json;
		if (value instanceof OrgJSONArray) return ((OrgJSONArray) value).json;
		if (value instanceof IJSONSerializable) return parse(value.toString());
		if (value instanceof Enum) return ((Enum<?>) value).name();
		// A Character has no JSON type, so it is stored as a one-letter string.
		if (value instanceof Character) return value.toString();
		Object wrapped = JSONObject.wrap(value);
		// When wrap can't convert the value, its toString text is stored instead.
		return wrapped == null ? value.toString() : wrapped;
	}

	private static Object parse(String json) {
		try {
			// A leading "[" after trimming picks an array, so " [1,2]" becomes one; any other text
			// is parsed as an object.
			return json.trim().startsWith("[") ? new JSONArray(json) : new JSONObject(json);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** The value as handed out: our wrappers for objects and arrays, null for JSON null. */
	static Object toExternal(Object value) {
		if (value == null || value == JSONObject.NULL) return null;
		// The new wrappers share the stored instance, so edits made through them change the
		// parent.
		if (value instanceof JSONObject) return new OrgJSONObject((JSONObject) value);
		if (value instanceof JSONArray) return new OrgJSONArray((JSONArray) value);
		return value;
	}

	static String asString(Object value) {
		value = toExternal(value);
		return value == null ? null : value.toString();
	}

	static Double asDouble(Object value) {
		if (value instanceof Number) return ((Number) value).doubleValue();
		if (value instanceof String) {
			try {
				// The text is trimmed first, so " 2.5 " gives 2.5; unparsable text, and other
				// types such as booleans, give null.
				return Double.valueOf(((String) value).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	static Long asLong(Object value) {
		if (value instanceof Number) return ((Number) value).longValue();
		if (value instanceof String) {
			try {
				return Long.valueOf(((String) value).trim());
			} catch (NumberFormatException e) {
				// Decimal or exponent text falls back to double and is truncated: "2.9" gives 2
				// and "1e3" gives 1000.
				Double d = asDouble(value);
				return d == null ? null : d.longValue();
			}
		}
		return null;
	}

	static Boolean asBoolean(Object value) {
		if (value instanceof Boolean) return (Boolean) value;
		// String.valueOf turns null into "null", which matches neither word, so null stays null;
		// matching ignores case, so "TRUE" gives true, while a number such as 1 gives null.
		if ("true".equalsIgnoreCase(String.valueOf(value))) return Boolean.TRUE;
		if ("false".equalsIgnoreCase(String.valueOf(value))) return Boolean.FALSE;
		return null;
	}

	/** Plain Java for a value: Maps and Lists for objects and arrays. */
	static Object toPlain(Object value) {
		if (value == null || value == JSONObject.NULL) return null;
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toPlain(array.opt(i)));
			}
			return list;
		}
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			Map<String, Object> map = new LinkedHashMap<>();
			// A LinkedHashMap keeps the keys in the order the object yields them.
			for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
				String key = keys.next();
				map.put(key, toPlain(object.opt(key)));
			}
			return map;
		}
		return value;
	}
}
