package org.welvavio.base.util;

public class Numbers {

	/**
	 * @return the number, or null when the text is null or not a number
	 */
	public static Float tryParseFloat(String text) {
		if (text == null) return null;
		try {
			return Float.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
