/*
 * Declares lookups of a named resource as text, raw bytes or an input stream.
 */
package org.welvavio.compatibility;

import java.io.InputStream;

public interface ResourceProvider {
	String getString(String resourceName);	
	byte[] getBytes(String resourceName);
	InputStream getStream(String resourceName);
}
