/*
 * Trace contract: named counters raised by an amount, then ended with stop().
 */
package org.welvavio.compatibility;

public interface PerformanceTrace {
	void increment(String name, long amount);
	void stop();
}
