/*
 * Holds the byte size and free space of one storage area under a label. toJSON writes them out
 * through the runtime's JSON provider, together with the used figure.
 */
package org.welvavio.compatibility;

import org.welvavio.base.util.RuntimeProperties;

/**
 * The size and free space of one storage area, in bytes.
 */
public class UsageQuota {
	private String label;
	private final long total;
	private final long free;

	public UsageQuota(String label, long total, long free) {
		this.label = label;
		this.total = total;
		this.free = free;
	}

	/**
	 * The label is the only value that can change after construction.
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	public long getTotal() {
		return total;
	}

	/**
	 * The used figure is derived and not stored; for example, a total of 100 and 30 free give 70.
	 */
	public long getUsed() {
		return total - free;
	}

	public IJSONObject toJSON() {
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
		json.put("label", label);
		json.put("total", total);
		json.put("used", getUsed());
		json.put("free", free);
		return json;
	}
}
