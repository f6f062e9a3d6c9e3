/*
 * Formats an optional epoch-millisecond time as a localized date, giving an empty string for null.
 */
package org.welvavio.base.util;

import java.text.DateFormat;
import java.util.Date;

public class Localization {

	/**
	 * @param style a java.text.DateFormat style (0 = FULL)
	 */
	public static String formatDate(int style, Long time) {
		if (time == null) return "";
		return DateFormat.getDateInstance(style).format(new Date(time));
	}
}
