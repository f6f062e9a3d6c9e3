/*
 * Pairs each value with an absolute expiry time in a map, while an LRU buffer of the keys names
 * the entry to drop once MAX_ENTRIES is passed. All access to the map holds the instance lock, and
 * an expired entry is removed only when get finds it.
 */
package org.welvavio.compatibility;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.base.Nullable;
import org.welvavio.base.util.LRUBuffer;

/**
 * An in-memory cache holding at most MAX_ENTRIES values; the least recently set goes first, and a
 * value given a time to live goes when that runs out.
 */
@Singleton
public class MemoryCacheProvider implements CacheProvider {
	static final int MAX_ENTRIES = 1000;

	private final Map<String, Entry> entries = new HashMap<>();
	private final LRUBuffer recent = new LRUBuffer(MAX_ENTRIES);

	private static class Entry {
		final Serializable value;
		final long expires;

		Entry(Serializable value, long expires) {
			this.value = value;
			this.expires = expires;
		}
	}

	@Inject
	public MemoryCacheProvider() {
	}

	@Override
	public synchronized Nullable<Serializable> get(String key) {
		Entry entry = entries.get(key);
		if (entry == null) return null;
		// The comparison is strict: with a ttl of 0 the expiry equals the save time, so a get in
		// that same millisecond still hits and any later one misses.
		if (entry.expires < System.currentTimeMillis()) {
			entries.remove(key);
			return null;
		}
		return new Nullable<>(entry.value);
	}

	@Override
	public void set(String group, String key, Serializable value) {
		put(key, new Entry(value, Long.MAX_VALUE));
	}

	@Override
	public void set(String group, String key, Serializable value, int ttlSeconds) {
		// The long 1000L keeps ttlSeconds * 1000 from overflowing int; a ttl of 3600 gives now +
		// 3,600,000 ms.
		put(key, new Entry(value, System.currentTimeMillis() + ttlSeconds * 1000L));
	}

	/** Drops every value (MobileApp.clearCache). */
	public synchronized void clear() {
		entries.clear();
	}

	private synchronized void put(String key, Entry entry) {
		entries.put(key, entry);
		String evicted = recent.set(key);
		if (evicted != null) entries.remove(evicted);
	}
}
