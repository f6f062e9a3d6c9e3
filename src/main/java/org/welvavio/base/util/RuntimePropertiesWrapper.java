package org.welvavio.base.util;

/**
 * RuntimePropertiesProvider over RuntimeProperties: the data folder is the setting
 * welvavio.data.dir, else the system's temporary folder.
 */
public class RuntimePropertiesWrapper implements RuntimePropertiesProvider {

	@Override
	public String getAppDataDirName() {
		return RuntimeProperties.getProperty("welvavio.data.dir", System.getProperty("java.io.tmpdir"));
	}
}
