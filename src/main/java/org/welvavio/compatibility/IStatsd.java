package org.welvavio.compatibility;

/**
 * Counters and timings for a metrics server.
 */
public interface IStatsd {
	void increment(String key);

	void time(String key, long value);
}
