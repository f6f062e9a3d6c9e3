package org.welvavio.base.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class URLUtil {

	/**
	 * The decoded parameters of the URL's query (before any fragment). A name without "=" maps to
	 * an empty string; a repeated name keeps its last value.
	 */
	public static Map<String, String> parseQueryFromUrl(String url) {
		Map<String, String> params = new LinkedHashMap<>();
		int start = url.indexOf('?');
		if (start < 0) return params;
		int end = url.indexOf('#', start);
		String query = end < 0 ? url.substring(start + 1) : url.substring(start + 1, end);
		for (String part : query.split("&")) {
			if (part.isEmpty()) continue;
			int eq = part.indexOf('=');
			params.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
		}
		return params;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
