/*
 * Caches per-account deletion and update timestamps for one hour so callers can ask whether data
 * changed since a given time. Timestamps older than maxCachedDelta are refused on write and
 * dropped lazily on read. When nothing is known, reads fall back to max(init, now - 1h), the
 * earliest moment this cache has watched.
 */
package org.welvavio.common.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DAOSupport<T> {
	private Map<String, Long> parentUpdated = new ConcurrentHashMap<String, Long>();
	private Map<String, Long> updated = new ConcurrentHashMap<String, Long>();
	private ConcurrentMap<String, Long> deleted = new ConcurrentHashMap<String, Long>();
	private long init = System.currentTimeMillis();
	private long maxCachedDelta = 3600000; // Set to 1 hour

	public void setDeleted(String accountId, long time) {
		long delta = System.currentTimeMillis() - time;
		if (delta > maxCachedDelta) {
			return;
		}
		deleted.put(accountId, time);
	}

	public long getLastDeleted(String accountId) {
		if (deleted.containsKey(accountId)) {
			Long time = deleted.get(accountId);
			if (time != null) {
				long delta = System.currentTimeMillis() - time;
				if (delta > maxCachedDelta) {
					deleted.remove(accountId);
				}
			}
			// A stale entry is removed above, but its time is still returned for this one call.
			return time != null ? time : Math.max(init, System.currentTimeMillis() - maxCachedDelta);
		} else {
			return Math.max(init, System.currentTimeMillis() - maxCachedDelta);
		}
	}

	public void setUpdated(String accountId, Class clazz, long time) {
		long delta = System.currentTimeMillis() - time;
		if (delta > maxCachedDelta) {
			return;
		}
		// Keys combine the account and the class simple name, e.g. "a1-Note", so classes that
		// share a simple name share an entry.
		String key = accountId + "-" + clazz.getSimpleName();
		// Also marks the account as a whole as updated, which getLastUpdated reads.
		parentUpdated.put(accountId, time);
		updated.put(key, time);
	}

	public Boolean getUpdatedSince(String accountId, Class clazz, long since) {
		String key = accountId + "-" + clazz.getSimpleName();
		long now = System.currentTimeMillis();
		// Null means the cache cannot answer: with init at 10:00, now 10:30 and since 09:50, part
		// of the span after since was not observed.
		if (since < init || since < now - maxCachedDelta) { return null; }
		if (updated.containsKey(key)) {
			Long time = updated.get(key);
			if (time != null) {
				long delta = System.currentTimeMillis() - time;
				if (delta > maxCachedDelta) {
					updated.remove(key);
				}
			}
			if (time != null && time > since) {
				return true;
			}
			return false;
		}
		return false;
	}

	public long getLastUpdated(String accountId) {
		if (parentUpdated.containsKey(accountId)) {
			Long time = parentUpdated.get(accountId);
			if (time != null) {
				long delta = System.currentTimeMillis() - time;
				if (delta > maxCachedDelta) {
					parentUpdated.remove(accountId);
				}
			}
			return time != null ? time : Math.max(init, System.currentTimeMillis() - maxCachedDelta);
		} else {
			return Math.max(init, System.currentTimeMillis() - maxCachedDelta);
		}
	}
}
