/*
 * True when bytes begins with prefix, so an empty prefix always matches; null arrays give false.
 */
package org.welvavio.base.util;

public class Bytes {

	public static boolean startsWith(byte[] bytes, byte[] prefix) {
		if (bytes == null || prefix == null || bytes.length < prefix.length) return false;
		for (int i = 0; i < prefix.length; i++) {
			if (bytes[i] != prefix[i]) return false;
		}
		return true;
	}
}
