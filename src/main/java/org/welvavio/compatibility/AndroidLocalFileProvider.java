package org.welvavio.compatibility;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app's own folders: downloaded tiles in "tiles" under the app's files (first, where new
 * downloads go) and under each external storage volume the app may use, media in "media" under
 * the app's files, and the tile cache in "tiles" under the app's cache.
 */
@Singleton
public class AndroidLocalFileProvider implements LocalFileProvider {
	private final Context context;

	@Inject
	public AndroidLocalFileProvider(Context context) {
		this.context = context;
	}

	@Override
	public boolean hasDownloads() {
		for (File folder : getTileStorageFolders()) {
			String[] names = folder.list((dir, name) -> name.endsWith(".mbtiles"));
			if (names != null && names.length > 0) return true;
		}
		return false;
	}

	@Override
	public ArrayList<File> getTileStorageFolders() {
		ArrayList<File> folders = new ArrayList<File>();
		folders.add(folder(context.getFilesDir(), "tiles"));
		for (File external : context.getExternalFilesDirs("tiles")) {
			// A volume that is not mounted answers null.
			if (external != null && !folders.contains(external)) {
				external.mkdirs();
				folders.add(external);
			}
		}
		return folders;
	}

	@Override
	public ArrayList<File> getMediaStorageFolders() {
		ArrayList<File> folders = new ArrayList<File>();
		folders.add(folder(context.getFilesDir(), "media"));
		return folders;
	}

	@Override
	public File getTileCacheFolder() {
		return folder(context.getCacheDir(), "tiles");
	}

	@Override
	public long getFreeSpace(File folder) {
		return folder.getUsableSpace();
	}

	@Override
	public long getTotalSpace(File folder) {
		return folder.getTotalSpace();
	}

	private static File folder(File parent, String name) {
		File folder = new File(parent, name);
		folder.mkdirs();
		return folder;
	}
}
