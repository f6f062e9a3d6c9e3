/*
 * Spring component holding storage directories and which one is the default; setting the default
 * also appends it to the list, so a path set twice or also added appears more than once.
 */
package org.welvavio.compatibility;

import java.io.File;
import java.util.ArrayList;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component()
public class BaseLocalStorageProvider implements InitializingBean {
	private ArrayList<File> storagePaths = new ArrayList<File>();
	private File defaultStoragePath;

	public void afterPropertiesSet() throws Exception {
	}


	public void setDefaultStoragePath(File path) {
		this.defaultStoragePath = path;
		this.addStoragePath(path);
	}

	public void addStoragePath(File path) {
		storagePaths.add(path);
	}

	public File getDefaultStoragePath() {
		return defaultStoragePath;
	}

	public ArrayList<File> getStoragePaths() {
		// The live list is returned, so callers' changes affect this provider.
		return storagePaths;
	}
}
