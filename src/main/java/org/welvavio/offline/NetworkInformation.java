package org.welvavio.offline;

/**
 * What the device's network allows now.
 */
public interface NetworkInformation {
	/** A request that may use a metered connection. */
	boolean canMakeGeneralRequest();

	/** A request worth making only on an unmetered connection. */
	boolean canMakeCheapRequest();

	boolean canMakeTileRequest();

	boolean isOffline();

	boolean isSatellite();

	boolean isConnectionAvailable();

	/** Whether the connection is metered. */
	boolean isConnectionExpensive();

	/** Whether the user has switched the app offline. */
	boolean isOfflineForced();

	void setOfflineForced(boolean offlineForced);

	default boolean isCellular() {
		return isConnectionExpensive();
	}

	default boolean isOnline() {
		return !isOffline();
	}
}
