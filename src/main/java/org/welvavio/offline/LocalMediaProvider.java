package org.welvavio.offline;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.LocalFileProvider;
import org.welvavio.compatibility.LogFactory;

/**
 * Media files kept on the device, by relative path (e.g. "mapmedia/ID/original"), under the first
 * media storage folder; without one, under the system's temporary folder.
 */
@Singleton
public class LocalMediaProvider {
	private final LocalFileProvider fileProvider;
	private final ILogger logger;

	@Inject
	public LocalMediaProvider(LocalFileProvider fileProvider, ILogFactory logFactory) {
		this.fileProvider = fileProvider;
		ILogger log = logFactory == null ? null : logFactory.getLogger(LocalMediaProvider.class);
		this.logger = log != null ? log : LogFactory.getLogger(LocalMediaProvider.class);
	}

	public File getFile(String path) {
		List<File> folders = fileProvider == null ? null : fileProvider.getMediaStorageFolders();
		File root = folders != null && !folders.isEmpty() ? folders.get(0) : new File(System.getProperty("java.io.tmpdir"), "welvavio-media");
		return new File(root, path);
	}

	public boolean exists(String path) {
		return getFile(path).isFile();
	}

	public byte[] read(String path) throws IOException {
		return FileUtils.readFileToByteArray(getFile(path));
	}

	/**
	 * Writes through a temporary file, so a reader never sees part of a file.
	 */
	public boolean write(String path, byte[] data) {
		File file = getFile(path);
		File tmp = new File(file.getPath() + ".tmp");
		try {
			FileUtils.writeByteArrayToFile(tmp, data);
			FileUtils.deleteQuietly(file);
			if (tmp.renameTo(file)) return true;
			FileUtils.moveFile(tmp, file);
			return true;
		} catch (IOException e) {
			logger.e("Unable to store media " + path, e);
			FileUtils.deleteQuietly(tmp);
			return false;
		}
	}

	/** Deletes the file or folder at the path, with everything in it. */
	public boolean delete(String path) {
		return FileUtils.deleteQuietly(getFile(path));
	}
}
