/*
 * Formats epoch-millisecond times with SimpleDateFormat in the default time zone and US month
 * names, and byte counts in units of 1024.
 */
package org.welvavio.base.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Times and sizes as shown to the user, in the device's time zone.
 */
public class Formatting {

	public static String fullTime(Long time) {
		return format("yyyy-MM-dd HH:mm:ss", time);
	}

	/**
	 * The year is left out for times in the current year.
	 */
	public static String fullTimeAutoYear(Long time) {
		return format(isThisYear(time) ? "MMM d HH:mm:ss" : "MMM d yyyy HH:mm:ss", time);
	}

	public static String fullTimeAutoYearNoSeconds(Long time) {
		return format(isThisYear(time) ? "MMM d HH:mm" : "MMM d yyyy HH:mm", time);
	}

	public static String humanReadableBytes(long bytes) {
		if (bytes < 1024) return bytes + " B";
		String units = "KMGTPE";
		// The exponent picks the unit: 1536 bytes gives log base 1024 of about 1.06, so exponent 1
		// and "1.5 KB".
		int exponent = (int) (Math.log(bytes) / Math.log(1024));
		return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, exponent), units.charAt(exponent - 1));
	}

	private static boolean isThisYear(Long time) {
		// A null time takes the shorter pattern, which format turns into an empty string anyway.
		if (time == null) return true;
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		return then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
	}

	private static String format(String pattern, Long time) {
		if (time == null) return "";
		// A new formatter is made on each call, since SimpleDateFormat instances are not
		// thread-safe.
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
	}
}
