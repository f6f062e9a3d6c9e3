/*
 * Measures wall-clock time between startProfile and endProfile calls that share an event name,
 * keeping start times in one static map for the whole process, and prints the elapsed milliseconds
 * to standard output, behind a prefix when one is set.
 */
package org.welvavio.compatibility;

import java.util.HashMap;
import java.util.Map;

public class Profiler {

	private static Map<String, Long> startTimes = new HashMap<String, Long>();
	private static String logPrefix = null;

	public static void setLogPrefix(String logPrefix) {
		Profiler.logPrefix = logPrefix;
	}

	public static String getLogPrefix() {
		return Profiler.logPrefix;
	}

	public static void startProfile(String event) {
		// Starting an event again before it ends replaces its earlier start time.
		startTimes.put(event, System.currentTimeMillis());
	}

	public static void endProfile(String event) {
		// Removing the entry reports each start once; an end with no matching start prints
		// nothing.
		Long start = startTimes.remove(event);
		if (start != null) {
			long elapsed = System.currentTimeMillis() - start;
			StringBuilder sb = new StringBuilder();
			if (logPrefix != null) {
				sb.append(logPrefix + ": ");
			}
			sb.append(event + " timing: " + elapsed);
			System.out.println(sb);
		}
	}
}
