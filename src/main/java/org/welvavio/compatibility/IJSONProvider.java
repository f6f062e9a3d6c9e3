package org.welvavio.compatibility;

/**
 * Makes JSON values; RuntimeProperties.getJSONProvider() hands out the program's one.
 */
public interface IJSONProvider {
	IJSONObject getJSONObject();

	/**
	 * @return the parsed object, or null when the text is null
	 * @throws IllegalArgumentException when the text is not a JSON object
	 */
	IJSONObject getJSONObject(String json);

	IJSONArray getJSONArray();

	/**
	 * @return the parsed array, or null when the text is null
	 * @throws IllegalArgumentException when the text is not a JSON array
	 */
	IJSONArray getJSONArray(String json);

	IJSONArray getJSONArray(double[] values);

	IJSONArray getJSONArray(String[] values);
}
