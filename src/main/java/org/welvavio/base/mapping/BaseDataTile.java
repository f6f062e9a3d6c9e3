package org.welvavio.base.mapping;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps two threads from rendering the same data tile at once.
 */
public abstract class BaseDataTile {
	private static final Set<String> rendering = new HashSet<>();

	/**
	 * Waits while another thread renders the key, then marks it as rendered by this thread; the
	 * caller must call clearTileRender when done.
	 *
	 * @return true when another thread had been rendering it, so the cache may now hold it
	 */
	protected static boolean waitForTileRender(String key) {
		boolean waited = false;
		boolean interrupted = false;
		synchronized (rendering) {
			while (rendering.contains(key)) {
				waited = true;
				try {
					rendering.wait();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
			rendering.add(key);
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		return waited;
	}

	protected static void clearTileRender(String key) {
		synchronized (rendering) {
			rendering.remove(key);
			rendering.notifyAll();
		}
	}
}
