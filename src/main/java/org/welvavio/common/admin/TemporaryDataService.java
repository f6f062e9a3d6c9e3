package org.welvavio.common.admin;

/**
 * Holds a piece of text briefly, for the next page of the same client to pick up.
 */
public interface TemporaryDataService {
	/** @return the key to fetch it by */
	long storeTemporaryData(String data);

	/** @return the text, once; null when unknown or already fetched */
	String getAndClearTemporyData(long id);
}
