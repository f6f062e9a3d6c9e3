/*
 * Checks MemoryCacheProvider: a miss is null, a stored null is a present entry wrapping null, an
 * entry stored with lifetime 0 is gone after a short sleep, and storing one key beyond MAX_ENTRIES
 * evicts the oldest, k0.
 */
package org.welvavio.compatibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MemoryCacheProviderTest {

	@Test
	public void missesCachedNullsExpiryAndEviction() throws Exception {
		MemoryCacheProvider cache = new MemoryCacheProvider();
		assertNull(cache.get("tile"));
		cache.set("DEMTile", "tile", null);
		assertNotNull(cache.get("tile"));
		assertNull(cache.get("tile").get());

		cache.set("composite", "brief", "x", 0);
		Thread.sleep(5);
		assertNull(cache.get("brief"));

		for (int i = 0; i <= MemoryCacheProvider.MAX_ENTRIES; i++) {
			cache.set("hillshade", "k" + i, i);
			// The 2 ms pause after k0 gives it a strictly older time than every later key.
			Thread.sleep(i == 0 ? 2 : 0);
		}
		assertNull(cache.get("k0"));
		assertEquals(MemoryCacheProvider.MAX_ENTRIES, cache.get("k" + MemoryCacheProvider.MAX_ENTRIES).get());
	}
}
