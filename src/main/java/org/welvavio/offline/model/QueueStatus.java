/*
 * Wraps the list of queued downloads; a null list becomes an empty one, so getQueue never returns
 * null.
 */
package org.welvavio.offline.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The downloads currently queued.
 */
public class QueueStatus {
	private final List<Download> queue;

	public QueueStatus(List<Download> queue) {
		this.queue = queue != null ? queue : new ArrayList<Download>();
	}

	public List<Download> getQueue() {
		return queue;
	}
}
