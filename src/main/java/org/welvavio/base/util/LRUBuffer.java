/*
 * Keeps at most size keys, each stamped with its last set time; set refreshes a stamp and, once
 * past capacity, evicts and returns the earliest-stamped key, otherwise null.
 */
package org.welvavio.base.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LRUBuffer {

	private int size = 10;
	private Map<String, Date> items = new HashMap<String, Date>();
	
	public LRUBuffer(int size) {
		this.size = size;
	}
	
	public String set(String key) {
		synchronized(this) {
			items.put(key, new Date());
			if (items.size() > size) {
				String lru = getOldest();
				items.remove(lru);
				return lru;
			}			
		}
		return null;
	}
	
	/**
	 * Does a linear scan, and is called only while set holds the lock.
	 */
	private String getOldest() {
		String sofar = null;
		Date sofard = null;
		for (String s : items.keySet()) {
			if (sofard == null || items.get(s).before(sofard)) {
				sofar = s;
				sofard = items.get(s);
			}
		}
		return sofar;
	}
	
}
