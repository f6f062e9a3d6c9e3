package org.welvavio.offline;

import io.reactivex.Observable;

import java.util.List;

import org.welvavio.offline.model.Download;
import org.welvavio.offline.model.DownloadFileReference;
import org.welvavio.offline.model.DownloadUpdate;
import org.welvavio.offline.model.QueueStatus;

/**
 * Queues, follows and cancels the downloads of tile and geoimage files.
 */
public interface DownloaderClient {
    /**
     * Progress of the queue; the latest update is replayed to each new subscriber.
     */
    Observable<DownloadUpdate> getUpdates();

    /**
     * @param files    the files to download, by id and size in megabytes
     * @param fileType Download.TYPE_OFFLINE_TILES or Download.TYPE_GEOIMAGE
     */
    void queueDownloads(List<DownloadFileReference> files, String fileType);

    /** Starts the downloads left in the stored queue, e.g. after a restart. */
    void startDownloadsAsync();

    /** Empties the queue and stops the current download. */
    void cancel();

    /** Queues again the files of this type whose downloads failed. */
    void retryDownloads(String fileType);

    /**
     * @param fileRef a queued file's name
     * @return the queued download, or null when the file is not queued
     */
    Download getQueuedFile(String fileRef);

    QueueStatus getQueueDetails();

    boolean isConnected();
}
