/*
 * Holds one response as a fixed status plus a content type, header map and body that can be
 * changed later. The two constructors and the static builders set these up for plain text,
 * redirects and resource bytes.
 */
package org.welvavio.common.dispatch;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a request comes back as: status, content type, headers and body.
 */
public class CTResponse {
	private final int status;
	private String contentType;
	/**
	 * Insertion order is kept, and setting a header name again replaces its value; names match
	 * case-sensitively.
	 */
	private final Map<String, String> headers = new LinkedHashMap<>();
	private byte[] contents = new byte[0];

	public CTResponse(int status) {
		this.status = status;
	}

	/** A plain-text response. */
	public CTResponse(int status, String message) {
		this(status);
		contentType = "text/plain";
		setBody(message);
	}

	public static CTResponse createRedirect(String location) {
		// Only the Location header is set, so the content type stays null and the body stays
		// empty.
		CTResponse response = new CTResponse(302);
		response.setHeader("Location", location);
		return response;
	}

	public static CTResponse fromResource(byte[] contents, String contentType) {
		CTResponse response = new CTResponse(200);
		response.contentType = contentType;
		response.setBody(contents);
		return response;
	}

	public int getStatus() {
		return status;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	public String getHeader(String name) {
		return headers.get(name);
	}

	public void setBody(String body) {
		// Null becomes zero bytes; text is encoded as UTF-8, so "é" takes two bytes.
		setBody(body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
	}

	public void setBody(byte[] body) {
		contents = body;
	}

	public byte[] getContents() {
		return contents;
	}
}
