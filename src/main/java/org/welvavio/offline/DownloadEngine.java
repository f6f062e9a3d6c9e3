package org.welvavio.offline;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.compatibility.ILogFactory;

/**
 * The downloader's worker: fetches each queued download's URL into a temporary file, one at a
 * time, and reports progress, finish and failure by URL (see BasicNativeTileDownloader).
 */
@Singleton
public class DownloadEngine extends BasicNativeTileDownloader {
    /** The URL last queued for each download. */
    private final Map<String, String> urlsById = new ConcurrentHashMap<String, String>();

    @Inject
    public DownloadEngine(ILogFactory logFactory) {
        super(logFactory.getLogger(DownloadEngine.class));
    }

    /**
     * Queues a download's URL. A URL still pending for the same download is replaced, so a file
     * queued again with a fresh signed URL is fetched once.
     *
     * @param id  the download's id
     * @param url the URL to fetch
     */
    @Override
    public void addURL(String id, String url) {
        super.addURL(url, urlsById.put(id, url));
    }

    @Override
    public void cancelAll() {
        urlsById.clear();
        super.cancelAll();
    }
}
