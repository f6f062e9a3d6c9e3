package org.welvavio.base.util;

/**
 * Converts ids between the form stored and the form written to pages. The app stores the ids the
 * pages use, so both directions keep the id as it is.
 */
public class ModeJsonTransformer {

	public enum Direction {
		INPUT, OUTPUT
	}

	public static String processId(String id, Direction direction) {
		return id;
	}
}
