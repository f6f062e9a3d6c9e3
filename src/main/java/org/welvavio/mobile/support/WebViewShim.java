/*
 * The page's JavaScript bridge. appWebData parses a request, submits it to a single-worker
 * executor and records the future with the request's url in pending. The task answers through
 * runJavascript only if it can still remove its own future from pending. Because abortRequest
 * removes matching futures under the same lock, an aborted request is never answered. Subclasses
 * decide how runJavascript reaches the page.
 */
package org.welvavio.mobile.support;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.JavascriptInterface;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dispatch.CTResponse;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.service.AppService;

/**
 * The page's bridge to the app (activities.WebViewAdapter, plus aborting requests still pending):
 * each appWebData request is dispatched through AppService.handleUrl, one at a time in arrival
 * order, and answered with handleWebData(requestId, status, contentType, body).
 */
public abstract class WebViewShim {

    /**
     * With an unbounded LinkedBlockingQueue, a ThreadPoolExecutor only adds threads past the core
     * size when the queue refuses a task, which never happens. So one worker runs requests in
     * submission order, and the idle worker ends after five seconds.
     */
    private final ExecutorService executorService = new ThreadPoolExecutor(1, 8, 5000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

    {
        ((ThreadPoolExecutor) executorService).allowCoreThreadTimeOut(true);
    }

    /** Requests not yet answered, by their url; an aborted one is cancelled and never answered. */
    private final Map<Future<?>, String> pending = new ConcurrentHashMap<>();

    private final AppService service;
    private final Context context;

    public WebViewShim(AppService service, Context context) {
        this.service = service;
        this.context = context;
    }

    @JavascriptInterface
    public void appWebData(String requestJSON) {
        IJSONObject request = RuntimeProperties.getJSONProvider().getJSONObject(requestJSON);
        // The task needs its own future, which exists only once submit returns; the one-element
        // array lets the lambda read it later.
        Future<?>[] self = new Future<?>[1];
        // Holding the lock across submit and put keeps the task from looking up its future before
        // it is registered. Otherwise the task would find no entry and drop its answer.
        synchronized (pending) {
            self[0] = executorService.submit(() -> {
                try {
                    CTResponse response = service.handleUrl(request);
                    // cancel(true) interrupts the worker, so a cancelled task gives no answer; the
                    // finally block still removes the entry.
                    if (response == null || Thread.currentThread().isInterrupted()) return;
                    String content = new String(response.getContents(), StandardCharsets.UTF_8);
                    // JSON-looking content is sent as an object, other content as a string. For
                    // example, {"a":1} becomes JSON.parse('{"a":1}'), while OK stays 'OK'.
                    String encodedResponse = content.startsWith("{") || content.startsWith("[")
                            ? "JSON.parse(" + jsStringLiteral(content) + ")" : jsStringLiteral(content);
                    // Locale.ROOT keeps %d in plain ASCII digits. A missing requestId becomes the
                    // string 'null'.
                    String call = String.format(Locale.ROOT, "handleWebData(%s, %d, %s, %s)",
                            jsStringLiteral(String.valueOf(request.getString("requestId"))), response.getStatus(),
                            jsStringLiteral(String.valueOf(response.getContentType())), encodedResponse);
                    synchronized (pending) {
                        // Removing the entry here claims the answer. If abortRequest already
                        // removed it, nothing is sent, and a later abort can no longer stop this
                        // one.
                        if (pending.remove(self[0]) == null) return;
                    }
                    runJavascript(call);
                } finally {
                    synchronized (pending) {
                        // Covers every early return and every exception, so finished requests
                        // never linger in pending.
                        pending.remove(self[0]);
                    }
                }
            });
            // A missing url is stored as "".
            pending.put(self[0], String.valueOf(request.getString("url", "")));
        }
    }

    /** Cancels every pending request whose url (without its query) ends with endpointSuffix. */
    public void abortRequest(String endpointSuffix) {
        synchronized (pending) {
            for (Iterator<Map.Entry<Future<?>, String>> it = pending.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Future<?>, String> entry = it.next();
                String url = entry.getValue();
                // Only the path is compared. For example, /api/tiles?x=1 matches the suffix
                // "tiles", and an empty suffix matches every pending request.
                int query = url.indexOf('?');
                if ((query < 0 ? url : url.substring(0, query)).endsWith(endpointSuffix)) {
                    // The interrupt stops work already running. Removing the entry is what stops
                    // the answer.
                    entry.getKey().cancel(true);
                    it.remove();
                }
            }
        }
    }

    /**
     * Backslashes are escaped first, so the escapes added afterwards are not doubled. U+2028 and
     * U+2029 end a line inside older JavaScript string literals. Double quotes need no escape
     * inside single quotes.
     */
    private static String jsStringLiteral(String value) {
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + "'";
    }

    @JavascriptInterface
    public void copyToClipboard(String content) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Webview-copy", content));
    }

    /**
     * Called on the executor's worker thread, not on the main thread.
     */
    protected abstract void runJavascript(String js);
}
