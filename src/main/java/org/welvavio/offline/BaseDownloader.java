/*
 * Bridges a download engine and a downloader core: init subscribes to the engine's raw updates,
 * hands each one to the core, and republishes the resulting updates on a single stream, requeuing
 * any retries the core reports. Queueing, starting and retrying all end the same way, by feeding
 * id and URL pairs to the engine and starting its loop. Queue state and lookups are passed
 * straight to the core.
 */
package org.welvavio.offline;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.base.WithId;
import org.welvavio.base.util.Pair;
import org.welvavio.compatibility.ILogger;
import org.welvavio.offline.model.Download;
import org.welvavio.offline.model.DownloadFileReference;
import org.welvavio.offline.model.DownloadUpdate;
import org.welvavio.offline.model.QueueStatus;

@Singleton
public class BaseDownloader implements DownloaderClient {
    /**
     * Seeded with a progress update whose other fields are null, so any subscriber, including a
     * blocking first-item read, gets a value at once; later subscribers receive the most recent
     * update.
     */
    private final BehaviorSubject<DownloadUpdate> subject = BehaviorSubject.createDefault(new DownloadUpdate(DownloadUpdate.UPDATE_TYPE_PROGRESS, null, null));

    private final DownloaderCore core;
    private final ILogger log;
    private final DownloadEngine downloadEngine;

    @Inject
    public BaseDownloader(DownloaderCore core, DownloadEngine downloadEngine, ILogger log) {
        this.core = core;
        this.downloadEngine = downloadEngine;
        this.log = log;
    }

    public void init() {
        // Until init runs, engine updates do not reach subscribers and retries are not requeued;
        // one engine update may expand into several client updates, each published before its
        // retries are re-added.
        downloadEngine.getUpdates().subscribe((update -> {
            for (DownloadUpdate downloadUpdate : core.processDownloadUpdate(update)) {
                subject.onNext(downloadUpdate);
                for (WithId retry : downloadUpdate.retries) {
                    log.d("Requeuing download for " + retry.id);
                    // The retry's value is cast to String and used as the download URL.
                    downloadEngine.addURL(retry.id,(String)retry.value);
                }
            }
        }));
    }

    @Override
    public Observable<DownloadUpdate> getUpdates() {
        return subject;
    }

    /**
     * Persist these files to be downloaded
     * @param files the files to add
     * @param fileType the type of file
     */
    @Override
    public void queueDownloads(List<DownloadFileReference> files, String fileType) {
        for (Download download : core.persistNewDownloads(files, fileType)) {
            downloadEngine.addURL(download.id, core.getDownloadUrl(download));
        }
        // The loop is started even when the core persisted no new downloads.
        downloadEngine.startLoopAsync();
    }

    @Override
    public void startDownloadsAsync() {
        for (Pair<String, String> d : core.getDownloadsForStarting()) {
            downloadEngine.addURL(d.getFirst(), d.getSecond());
        }
        downloadEngine.startLoopAsync();
    }

    /**
     * Cancels download tasks
     */
    @Override
    public void cancel() {
        log.i("Cancelling queue and download tasks");
        core.clearQueue();
        downloadEngine.cancelAll();
        // Emitted after the engine is cancelled so subscribers can treat the queue as finished.
        subject.onNext(new DownloadUpdate(DownloadUpdate.UPDATE_TYPE_QUEUE_FINISHED, null, null));
    }

    /**
     * Retry any failed downloads of this fileType
     * @param fileType the type of files to retry
     */
    @Override
    public void retryDownloads(String fileType) {
        queueDownloads(core.getFailedFiles(fileType), fileType);
    }

    @Override
    public Download getQueuedFile(String fileRef) {
        return core.getQueuedFile(fileRef);
    }

    @Override
    public QueueStatus getQueueDetails() {
        return core.getQueueDetails();
    }

    @Override
    public boolean isConnected() {
        return true;
    }
}
