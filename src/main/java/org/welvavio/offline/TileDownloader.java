/*
 * Contract for a tile download manager: query limits and the tiles downloadable within a bounding
 * box, queue or delete files, start downloads asynchronously, cancel them, and watch progress as
 * an Observable stream of DownloadUpdate events.
 */
package org.welvavio.offline;

import io.reactivex.Observable;

import java.util.List;

import org.welvavio.compatibility.IJSONObject;
import org.welvavio.offline.model.Download;
import org.welvavio.offline.model.DownloadFileSize;
import org.welvavio.offline.model.DownloadUpdate;

public interface TileDownloader {
	IJSONObject getLimits();

	IJSONObject getDownloadableTiles(int[] boundingBox);

	Download getQueuedFile(String filename);
	void deleteTiles(List<DownloadFileSize> files);
	void queueDownloads(List<DownloadFileSize> files, String postDownloadAction);
	Observable<DownloadUpdate> getUpdates();
	String getQueueJson();
	void startDownloadsAsync();
	void cancel();
}
