package org.welvavio.compatibility;

import android.content.Context;

import java.util.List;

import org.welvavio.offline.BaseDownloader;
import org.welvavio.offline.DownloadEngine;
import org.welvavio.offline.DownloaderCore;
import org.welvavio.offline.model.DownloadFileReference;

/**
 * The app's downloader: BaseDownloader's queue, run by the download engine's own thread in the
 * app's process, so it is connected as soon as it exists.
 */
public class AndroidDownloader extends BaseDownloader {
	private final ILogger log;
	private AndroidTileDownloadService.Progress progress;

	public AndroidDownloader(Context context, DownloaderCore core, DownloadEngine downloadEngine) {
		this(core, downloadEngine, AndroidLogFactory.getInstance().getLogger(AndroidDownloader.class));
		// While files download, the download service's notification shows their progress.
		progress = new AndroidTileDownloadService.Progress(context, this);
	}

	@Override
	public void queueDownloads(List<DownloadFileReference> files, String fileType) {
		super.queueDownloads(files, fileType);
		progress.queued();
	}

	private AndroidDownloader(DownloaderCore core, DownloadEngine downloadEngine, ILogger log) {
		super(core, downloadEngine, log);
		this.log = log;
		// Once only: each call adds another subscription to the engine's updates.
		init();
	}

	/**
	 * Runs onConnected once the screen named by tag can use the downloader, which is at once.
	 */
	public void connect(String tag, Runnable onConnected) {
		log.d(tag + " connected to the downloader");
		onConnected.run();
	}
}
