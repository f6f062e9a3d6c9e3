/*
 * Reports messages, exceptions and staged events with metadata, tags them with a user id, and lets
 * collection be switched on or off.
 */
package org.welvavio.compatibility;

/**
 * Crash and usage reporting.
 */
public interface MetricReporting {
	void log(String message);

	void logException(Throwable error);

	void logEvent(String stage, IJSONObject metadata);

	void setUserId(String id);

	void setCollectionEnabled(boolean enabled);

	boolean isCollectionEnabled();

	void sendDiagnosticData();
}
