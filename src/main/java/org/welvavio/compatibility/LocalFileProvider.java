package org.welvavio.compatibility;

import java.io.File;
import java.util.ArrayList;

/**
 * Where the device keeps downloaded tiles, media and its tile cache.
 */
public interface LocalFileProvider {
	boolean hasDownloads();

	ArrayList<File> getTileStorageFolders();

	ArrayList<File> getMediaStorageFolders();

	File getTileCacheFolder();

	long getFreeSpace(File folder);

	long getTotalSpace(File folder);
}
