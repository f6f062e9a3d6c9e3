package org.welvavio.compatibility;

/**
 * Drops every metric: the app reports to no metrics server.
 */
public class NOPStatsd implements IStatsd {
	@Override
	public void increment(String key) {
	}

	@Override
	public void time(String key, long value) {
	}
}
