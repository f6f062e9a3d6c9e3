package org.welvavio.offline;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.base.WithId;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.base.util.Triplet;
import org.welvavio.common.admin.APIClient;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.LocalFileProvider;
import org.welvavio.compatibility.NetworkFailureException;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.offline.model.Download;
import org.welvavio.offline.model.DownloadFileReference;
import org.welvavio.offline.model.DownloadUpdate;
import org.welvavio.offline.model.NativeDownloadUpdate;
import org.welvavio.offline.model.QueueStatus;

/**
 * The download queue: kept as JSON in the DAO's settings, so it outlives the app; each file's
 * signed URL comes from the backend (/api/v1/acct/{id}/mbtiles/sign with the file's key); a
 * finished file is moved into the first tile storage folder. A file that fails is retried until
 * it has failed MAX_FAILURES times in a row, then waits in the queue, counted as failed, until it
 * is queued again.
 */
@Singleton
public class DownloaderCore {
    public static final String DOWNLOADS_KEY = "downloads_queue";
    static final int MAX_FAILURES = 3;
    /** A signed URL with less than this many seconds left is signed again. */
    private static final long SIGNED_URL_MARGIN_SECONDS = 5 * 60;
    private static final Type DOWNLOAD_LIST_TYPE = new TypeToken<List<Download>>(){}.getType();

    private final APIClient apiClient;
    private final SQLiteDAO dao;
    private final LocalFileProvider fileProvider;
    private final ILogger logger;
    private final Gson gson = new Gson();
    private final Object queueLock = new Object();
    private List<Download> queue;

    @Inject
    public DownloaderCore(APIClient apiClient, SQLiteDAO dao, LocalFileProvider fileProvider, ILogFactory logFactory) {
        this.apiClient = apiClient;
        this.dao = dao;
        this.fileProvider = fileProvider;
        this.logger = logFactory.getLogger(DownloaderCore.class);
    }

    /**
     * Adds the files to the queue. A file already queued and not failed is left alone; a failed
     * one starts over.
     *
     * @return the downloads to hand to the engine
     */
    public List<Download> persistNewDownloads(List<DownloadFileReference> files, String fileType) {
        UserAccount account = offlineAccount();
        List<Download> toStart = new ArrayList<Download>();
        synchronized (queueLock) {
            loadQueue();
            for (DownloadFileReference file : files) {
                String fileName = fileName(file.id);
                Download download = find(fileName);
                if (download == null) {
                    // the key names the file on the backend: its layer's folder, then its name
                    download = new Download(fileName.split("-")[0].split("_")[0] + "/" + fileName, fileName,
                            file.size * 1000L * 1000L, account == null ? null : account.getId(), System.currentTimeMillis());
                    download.type = fileType;
                    queue.add(download);
                } else if (download.inProgress) {
                    continue;
                }
                download.failures = 0;
                download.lastFailure = null;
                download.bytesRemaining = download.size;
                download.inProgress = true;
                toStart.add(download);
            }
            commit();
        }
        logger.i("Queued " + toStart.size() + " of " + files.size() + " files");
        return toStart;
    }

    /**
     * The download's signed URL, asked of the backend when it has none or it is about to expire.
     * When none can be had, the download's key is handed out instead: the engine fails to fetch
     * it, and the failure is counted like any other.
     */
    public String getDownloadUrl(Download download) {
        if (download.signedUrl != null && download.signedExpires > System.currentTimeMillis() / 1000 + SIGNED_URL_MARGIN_SECONDS) {
            return download.signedUrl;
        }
        IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
        json.put("key", download.url);
        IJSONObject result = null;
        try {
            result = apiClient.request(offlineAccount(), "GET", "/api/v1/acct/" + download.accountId + "/mbtiles/sign", json).getSecond();
        } catch (NetworkFailureException e) {
            logger.w("Could not get a download URL for " + download.fileName + ": " + e.getMessage());
        }
        String url = result == null ? null : result.getString("url");
        synchronized (queueLock) {
            if (url != null) {
                download.signedUrl = url;
                download.signedExpires = result.getLong("expires", System.currentTimeMillis() / 1000 + 60 * 60);
            } else {
                download.signedUrl = download.url;
                download.signedExpires = 0;
            }
            commit();
            return download.signedUrl;
        }
    }

    /**
     * Applies one engine report to the queue.
     *
     * @return the updates to publish: the queue's progress (with the file to fetch again, when a
     * failed file is retried), then queue-finished once no file is left to fetch
     */
    public List<DownloadUpdate> processDownloadUpdate(NativeDownloadUpdate update) {
        List<DownloadUpdate> updates = new ArrayList<DownloadUpdate>();
        Download download;
        synchronized (queueLock) {
            download = update.url == null ? null : findBySignedUrl(update.url);
            if (download == null) {
                // a file cancelled while it was being fetched
                logger.i("Update for a file no longer queued: " + update);
                if (update.type == 1 && update.data != null) new File(update.data).delete();
                return updates;
            }
            download.bytesRemaining = update.bytesRemaining;
        }
        int type = DownloadUpdate.UPDATE_TYPE_PROGRESS;
        boolean retry = false;
        if (update.type == 1) {
            try {
                place(download, new File(update.data));
                synchronized (queueLock) {
                    queue.remove(download);
                    commit();
                }
                type = DownloadUpdate.UPDATE_TYPE_FILE_FINISHED;
            } catch (IOException e) {
                new File(update.data).delete();
                retry = fail(download, "Could not store the file: " + e.getMessage());
            }
        } else if (update.type == 2) {
            retry = fail(download, download.url.equals(download.signedUrl) ? "Could not get a download URL" : update.data);
        }
        DownloadUpdate progress = snapshot(type, download.fileName);
        if (retry) {
            progress.retries.add(new WithId<String>(download.id, getDownloadUrl(download)));
        }
        updates.add(progress);
        if (update.type != 0 && !retry && progress.getFilesRemaining(Download.TYPE_ANY) == 0) {
            updates.add(snapshot(DownloadUpdate.UPDATE_TYPE_QUEUE_FINISHED, null));
        }
        return updates;
    }

    /**
     * The queued files not being fetched and not failed (all queued files after a restart),
     * marked as being fetched.
     *
     * @return each file's id and URL
     */
    public List<Pair<String, String>> getDownloadsForStarting() {
        List<Download> toStart = new ArrayList<Download>();
        synchronized (queueLock) {
            loadQueue();
            for (Download download : queue) {
                if (!download.inProgress && download.lastFailure == null) {
                    download.inProgress = true;
                    toStart.add(download);
                }
            }
            commit();
        }
        List<Pair<String, String>> urls = new ArrayList<Pair<String, String>>();
        for (Download download : toStart) {
            urls.add(new Pair<String, String>(download.id, getDownloadUrl(download)));
        }
        return urls;
    }

    public void clearQueue() {
        synchronized (queueLock) {
            loadQueue();
            queue.clear();
            commit();
        }
    }

    /**
     * @param fileType a download type, or Download.TYPE_ANY
     */
    public List<DownloadFileReference> getFailedFiles(String fileType) {
        List<DownloadFileReference> failed = new ArrayList<DownloadFileReference>();
        synchronized (queueLock) {
            loadQueue();
            for (Download download : queue) {
                if (isFailed(download) && (Download.TYPE_ANY.equals(fileType) || download.getType().equals(fileType))) {
                    failed.add(new DownloadFileReference(download.id, (int) (download.size / 1000 / 1000)));
                }
            }
        }
        return failed;
    }

    /**
     * @param fileRef the file's name, with or without ".mbtiles"
     */
    public Download getQueuedFile(String fileRef) {
        synchronized (queueLock) {
            loadQueue();
            return find(fileName(fileRef));
        }
    }

    public QueueStatus getQueueDetails() {
        synchronized (queueLock) {
            loadQueue();
            return new QueueStatus(new ArrayList<Download>(queue));
        }
    }

    /**
     * Counts a failure.
     *
     * @return whether the file is to be fetched again now
     */
    private boolean fail(Download download, String reason) {
        logger.w("Download of " + download.fileName + " failed: " + reason);
        synchronized (queueLock) {
            download.failures++;
            download.lastFailure = reason;
            download.bytesRemaining = download.size;
            // the next attempt asks for a new URL, in case this one had expired
            download.signedExpires = 0;
            download.inProgress = download.failures < MAX_FAILURES && queue.contains(download);
            commit();
            return download.inProgress;
        }
    }

    private static boolean isFailed(Download download) {
        return download.lastFailure != null && !download.inProgress;
    }

    private void place(Download download, File downloaded) throws IOException {
        File folder = fileProvider.getTileStorageFolders().get(0);
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("cannot create " + folder);
        Files.move(downloaded.toPath(), new File(folder, download.fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
        logger.i("Stored " + download.fileName + " in " + folder);
    }

    /**
     * Per download type: files left to fetch, bytes left (failed files' too) and failed files.
     */
    private DownloadUpdate snapshot(int type, String fileName) {
        Map<String, Triplet<Integer, Long, Integer>> progress = new HashMap<String, Triplet<Integer, Long, Integer>>();
        synchronized (queueLock) {
            for (Download download : queue) {
                Triplet<Integer, Long, Integer> cur = progress.get(download.getType());
                if (cur == null) cur = new Triplet<Integer, Long, Integer>(0, 0L, 0);
                int failed = isFailed(download) ? 1 : 0;
                progress.put(download.getType(), new Triplet<Integer, Long, Integer>(cur.getFirst() + 1 - failed, cur.getSecond() + download.bytesRemaining, cur.getThird() + failed));
            }
        }
        return new DownloadUpdate(type, progress, fileName);
    }

    /**
     * A file id names the file itself ("geoimage-abc" is geoimage-abc.mbtiles), which becomes a
     * file in a tile storage folder.
     */
    private static String fileName(String id) {
        if (id == null || id.contains("..") || id.contains("/") || id.contains("\\")) throw new IllegalArgumentException("invalid file id: " + id);
        return id.endsWith(".mbtiles") ? id : id + ".mbtiles";
    }

    private Download find(String fileName) {
        for (Download download : queue) {
            if (download.fileName.equalsIgnoreCase(fileName)) return download;
        }
        return null;
    }

    private Download findBySignedUrl(String url) {
        loadQueue();
        for (Download download : queue) {
            if (url.equals(download.signedUrl)) return download;
        }
        return null;
    }

    private UserAccount offlineAccount() {
        dao.open();
        try {
            return dao.getOfflineAccount();
        } finally {
            dao.close();
        }
    }

    /**
     * Reads the stored queue once. Nothing is being fetched when the app starts, so no stored file
     * counts as in progress.
     */
    private void loadQueue() {
        if (queue != null) return;
        dao.open();
        try {
            queue = gson.fromJson(dao.getSetting(DOWNLOADS_KEY, "[]"), DOWNLOAD_LIST_TYPE);
        } finally {
            dao.close();
        }
        for (Download download : queue) {
            download.inProgress = false;
        }
    }

    /** The caller holds queueLock. */
    private void commit() {
        dao.open();
        try {
            dao.putSetting(DOWNLOADS_KEY, gson.toJson(queue));
        } finally {
            dao.close();
        }
    }
}
