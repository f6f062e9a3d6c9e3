/*
 * PerformanceTrace that records nothing, usable wherever a trace is required but no measurement
 * should be kept.
 */
package org.welvavio.compatibility;

public final class NullPerformanceTrace implements PerformanceTrace {
	@Override
	public void increment(String name, long amount) {
		// intentional no-op
	}

	@Override
	public void stop() {
		// intentional no-op
	}
}
