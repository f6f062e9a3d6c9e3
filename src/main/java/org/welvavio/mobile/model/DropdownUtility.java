package org.welvavio.mobile.model;

/**
 * Helpers for dropdowns whose options are rows of {value, label}.
 */
public class DropdownUtility {

	/**
	 * The value of the option at index, or of the option at defaultIndex when index is out of
	 * range.
	 */
	public static String getOptionValue(String[][] options, int index, int defaultIndex) {
		return options[index >= 0 && index < options.length ? index : defaultIndex][0];
	}

	/**
	 * The index of the option whose value equals value, or defaultIndex when none does.
	 */
	public static int getSelectedOption(String[][] options, String value, int defaultIndex) {
		for (int i = 0; i < options.length; i++) {
			if (options[i][0].equals(value)) return i;
		}
		return defaultIndex;
	}
}
