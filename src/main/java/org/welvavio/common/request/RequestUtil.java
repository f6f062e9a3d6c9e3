package org.welvavio.common.request;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.welvavio.base.util.RuntimeProperties;

public class RequestUtil {

	/**
	 * A connection to the URL that carries the app's user agent.
	 */
	public static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestProperty("User-Agent", RuntimeProperties.getUserAgent());
		return connection;
	}

	/**
	 * Like JavaScript's encodeURIComponent: spaces become %20 and !'()~ stay as they are.
	 */
	public static String encodeURIComponent(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("%21", "!")
					.replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decodeURIComponent(String text) {
		try {
			return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A file name for a Content-Disposition header: characters that do not belong in a header or
	 * a file name (spaces too, as the name stands unquoted) become underscores.
	 */
	public static String encodeAttachmentFilename(String name) {
		return name.replaceAll("[^A-Za-z0-9._()-]", "_");
	}
}
