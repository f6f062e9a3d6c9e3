/*
 * Keeps strings in memory under numeric ids. storeTemporaryData hands out ids from a counter that
 * starts at 1, and getAndClearTemporyData returns a value once and removes it. A second read of
 * the same id, or of an id never issued, gives null. Nothing outlives the object.
 */
package org.welvavio.common.admin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps temporary data in memory.
 */
@Singleton
public class DownstreamTemporaryDataService implements TemporaryDataService {
	/**
	 * ConcurrentHashMap rejects null values, so storing null throws NullPointerException.
	 */
	private final Map<Long, String> data = new ConcurrentHashMap<>();
	private final AtomicLong nextId = new AtomicLong(1);

	@Inject
	public DownstreamTemporaryDataService() {
	}

	@Override
	public long storeTemporaryData(String value) {
		// The first call returns 1 and the next returns 2. Ids are never reused, even after their
		// value is cleared.
		long id = nextId.getAndIncrement();
		data.put(id, value);
		return id;
	}

	@Override
	public String getAndClearTemporyData(long id) {
		return data.remove(id);
	}
}
