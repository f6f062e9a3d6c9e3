package org.welvavio.base.util;

/**
 * Where the app keeps its data, for the parts that are handed a provider rather than reading
 * RuntimeProperties themselves.
 */
public interface RuntimePropertiesProvider {
	String getAppDataDirName();
}
