package org.welvavio.common.imaging;

import org.welvavio.base.util.Quadruplet;
import org.welvavio.common.request.RequestUtil;

/**
 * Marker icons. An icon is named by its configuration "symbol,color,rotation,size" (trailing
 * parts left out when unset), e.g. "point,FF0000" or "media:abc123,,90,1.5".
 */
public class IconProvider {

	public static String reconstruct(String symbol, String color, Integer rotation, Float size) {
		String[] parts = { symbol, color, rotation == null ? null : rotation.toString(), size == null ? null : size.toString() };
		int last = parts.length - 1;
		while (last >= 0 && parts[last] == null) last--;
		if (last < 0) return null;
		StringBuilder cfg = new StringBuilder();
		for (int i = 0; i <= last; i++) {
			if (i > 0) cfg.append(',');
			if (parts[i] != null) cfg.append(parts[i]);
		}
		return cfg.toString();
	}

	/**
	 * The parts of an icon configuration, also when given as an icon URL carrying it as its "cfg"
	 * parameter; unset parts are null.
	 */
	public static Quadruplet<String, String, Integer, Float> deconstruct(String url) {
		if (url == null || url.isEmpty()) return new Quadruplet<>(null, null, null, null);
		int cfg = url.indexOf("cfg=");
		if (cfg >= 0) {
			int end = url.indexOf('&', cfg);
			url = RequestUtil.decodeURIComponent(end < 0 ? url.substring(cfg + 4) : url.substring(cfg + 4, end));
		}
		String[] parts = url.split(",", -1);
		return new Quadruplet<>(part(parts, 0), part(parts, 1),
				part(parts, 2) == null ? null : Integer.valueOf(parts[2]),
				part(parts, 3) == null ? null : Float.valueOf(parts[3]));
	}

	private static String part(String[] parts, int index) {
		return index < parts.length && !parts[index].isEmpty() ? parts[index] : null;
	}
}
