/*
 * Reads class-path resources as a stream, as bytes or as UTF-8 text, each form built on the one
 * before: getString decodes getBytes, which reads getStream to the end and closes it.
 */
package org.welvavio.compatibility;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Resources from the root of the class path; a missing one answers null.
 */
public class CPResourceProvider implements ResourceProvider {

	@Override
	public String getString(String resourceName) {
		byte[] bytes = getBytes(resourceName);
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	@Override
	public byte[] getBytes(String resourceName) {
		try (InputStream in = getStream(resourceName)) {
			return in == null ? null : IOUtils.toByteArray(in);
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public InputStream getStream(String resourceName) {
		// A missing leading slash is added, so "a.txt" resolves from the class-path root rather
		// than from this class's package.
		return CPResourceProvider.class.getResourceAsStream(resourceName.startsWith("/") ? resourceName : "/" + resourceName);
	}
}
