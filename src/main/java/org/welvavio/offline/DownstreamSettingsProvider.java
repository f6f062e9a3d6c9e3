package org.welvavio.offline;

/**
 * The device settings the sync engine reads.
 */
public interface DownstreamSettingsProvider {
	/** Networks media may be synced on: "any", or "wifi" for unmetered ones only. */
	String getMediaSyncAllowedNetworks();
}
