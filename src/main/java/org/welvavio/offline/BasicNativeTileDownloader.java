/*
 * Downloads queued URLs one at a time into temporary files and reports progress, finish and
 * failure as NativeDownloadUpdate events. Either processQueueOnce drains the queue on the caller's
 * thread, or startLoopAsync starts one worker that drains it and then waits on signal until addURL
 * notifies it. currentUrl and shouldAbort change under the instance lock, so cancelAll can stop
 * the running transfer between chunks.
 */
package org.welvavio.offline;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.welvavio.base.util.Pair;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.compatibility.ILogger;
import org.welvavio.offline.model.NativeDownloadUpdate;

public class BasicNativeTileDownloader {

    private final PublishSubject<NativeDownloadUpdate> subject = PublishSubject.create();

    /**
     * A concurrent queue, since addURL runs on caller threads while the worker polls.
     */
    private final Queue<String> urls = new ConcurrentLinkedQueue<String>();
    private final Object signal = new Object();
    private Thread downloadThread = null;

    private String currentUrl = null;
    private volatile boolean shouldAbort = false; // Abort current download

    private final ILogger log;

    public BasicNativeTileDownloader(ILogger logger) {
        log = logger;
    }

    public Observable<NativeDownloadUpdate> getUpdates() {
        return subject;
    }

    /**
     * Removing oldUrl first lets the new URL replace its earlier entry instead of queuing both;
     * the notify wakes a waiting worker.
     */
    public void addURL(String url, String oldUrl) {
        synchronized (this) {
            urls.remove(oldUrl);
            urls.add(url);
        }

        synchronized (signal) {
            signal.notify();
        }
    }

    /**
     * Flags an abort only while a transfer is running. The worker sees the flag at its next chunk
     * and deletes the partial file without emitting any event.
     */
    public void cancelAll() {
        synchronized (this) {
            urls.clear();
            shouldAbort = currentUrl != null;
        }
    }

    /**
     * Each pass clears shouldAbort before it starts, so an abort meant for the previous transfer
     * can't cancel the next one. A null poll ends the pass when another thread emptied the queue
     * after the size check.
     */
    private void processQueue() {
        while (urls.size() > 0) {
            synchronized (this) {
                currentUrl = urls.poll();
                shouldAbort = false;
            }
            if (currentUrl == null) {
                return;
            }
            downloadCurrentUrl();
            synchronized (this) {
                currentUrl = null;
            }
        }
    }

    /**
     * Copies the stream in 1024-byte chunks, subtracting each chunk from the reported length.
     * Progress is throttled to one event per getUpdateInterval ms: with the last event at 5,000
     * ms, a chunk at 5,800 ms is skipped because 4,800 is not above 5,000, and one at 6,001 ms
     * emits. lastUpdateMs starts at 0, so the first chunk emits.
     */
    private void downloadCurrentUrl() {
        long bytesRemaining = 0;
        File tempFile = null;

        BufferedInputStream input = null;
        FileOutputStream output = null;
        byte[] buffer;
        long lastUpdateMs = 0;

        try {
            log.i("Downloading " + currentUrl);
            Pair<InputStream, Long> download = getDownloadStream();
            bytesRemaining = download.getSecond();

            input = new BufferedInputStream(download.getFirst());

            tempFile = File.createTempFile("offline-tile", "mbtiles");
            tempFile.deleteOnExit();

            output = new FileOutputStream(tempFile);
            buffer = new byte[1024];

            int count;
            while ((count = input.read(buffer, 0, buffer.length)) != -1) {
                synchronized (this) {
                    if (shouldAbort) {
                        log.i("Aborting download of " + currentUrl);
                        output.close();
                        input.close();
                        tempFile.delete();
                        shouldAbort = false;
                        return;
                    }
                }

                output.write(buffer, 0, count);
                bytesRemaining -= count;

                long now = System.currentTimeMillis();
                if (now - getUpdateInterval() > lastUpdateMs) {
                    log.d("Download progress: " + bytesRemaining);
                    // 0 = progress
                    subject.onNext(new NativeDownloadUpdate(
                            0,
                            currentUrl,
                            bytesRemaining,
                            null
                    ));

                    lastUpdateMs = now;
                }
            }
            output.close();
            input.close();
        } catch (Exception e) {
            // Any exception, including a connection that fails to open, closes both streams,
            // removes the partial file and emits a failure event with the message.
            log.w("Error downloading " + currentUrl + " (" + e.getMessage() + ")");
            closeQuietly(output);
            closeQuietly(input);

            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
            // 2 = failed
            subject.onNext(new NativeDownloadUpdate(
                    2,
                    currentUrl,
                    bytesRemaining,
                    e.getMessage()
            ));
            return;
        }
        // 1 = finished
        subject.onNext(new NativeDownloadUpdate(
            1,
            currentUrl,
            0,
            tempFile.getAbsolutePath()
        ));
    }

    /**
     * Used on the error path, so a failing close can't stop the cleanup and the failure event.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Overridable source of the stream and the server's content length, which seeds the
     * bytes-remaining count.
     */
    protected Pair<InputStream, Long> getDownloadStream() throws IOException {
        URLConnection connection;

        connection = RequestUtil.open(currentUrl);
        connection.setConnectTimeout(10000); // 10 seconds
        connection.setReadTimeout(20000); // 20 seconds
        long bytes = connection.getContentLength();
        InputStream stream = connection.getInputStream(); // throws if no internet

        return new Pair<InputStream, Long>(stream, bytes);
    }

    // Download one or more files and exit when queue is empty
    public void processQueueOnce() {
        // Once the worker thread exists, a synchronous drain would poll the same queue beside it,
        // so this mode is refused.
        if (downloadThread != null) {
            throw new UnsupportedOperationException("Instance can't switch from async to sync");
        }

        processQueue();
    }

    // Setup infinite loop for downloads (waiting on new files when queue is empty)
    public void startLoopAsync() {
        // The instance lock keeps repeated calls from starting more than one worker.
        synchronized (this) {
            // Spawn a thread that waits for new urls to download
            if (downloadThread == null) {
                downloadThread = new Thread() {
                    public void run() {
                        log.i("Tile download thread started");
                        while (true) {
                            processQueue();
                            log.i("Download thread finished queue. Waiting for new downloads");
                            synchronized (signal) {
                                try {
                                    // The emptiness check runs while holding signal, and addURL
                                    // needs signal to notify. A URL added after the check
                                    // therefore wakes the wait instead of being missed, and the
                                    // loop waits again after a spurious wakeup.
                                    while (urls.isEmpty()) {
                                        signal.wait();
                                    }
                                } catch (InterruptedException ex) {
                                    log.i("Download thread was interrupted");
                                    return;
                                }
                            }
                        }
                    }
                };
                downloadThread.start();
            }
        }
    }

    /**
     * Subclasses can override this to change how often progress events are sent.
     */
    protected int getUpdateInterval() {
        return 1000; // 1s
    }
}
