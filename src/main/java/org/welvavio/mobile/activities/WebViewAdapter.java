/*
 * Bridges JavaScript in a WebView to native handling. appWebData takes a JSON request from the
 * page, has AppService handle it on a worker thread, and answers by building a
 * handleWebData(requestId, status, contentType, body) call that the subclass runs through
 * runJavascript. copyToClipboard places text on the system clipboard.
 */
package org.welvavio.mobile.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.JavascriptInterface;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dispatch.CTResponse;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.service.AppService;

public abstract class WebViewAdapter {

    /**
     * With an unbounded queue, ThreadPoolExecutor never starts more than its one core thread, so
     * requests run one at a time in arrival order; the thread exits after 5 s idle because of
     * allowCoreThreadTimeOut.
     */
    private final ExecutorService executorService = new ThreadPoolExecutor(1, 8, 5000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

    {
        ((ThreadPoolExecutor) executorService).allowCoreThreadTimeOut(true);
    }

    private final AppService service;
    private final Context context;

    public WebViewAdapter(AppService service, Context context) {
        this.service = service;
        this.context = context;
    }

    @JavascriptInterface
    public void appWebData(String requestJSON) {
        executorService.execute(() -> {
            IJSONObject request = RuntimeProperties.getJSONProvider().getJSONObject(requestJSON);
            final CTResponse response = service.handleUrl(request);
            // A null response sends nothing back to the page.
            if (response != null) {
                String content = new String(response.getContents(), StandardCharsets.UTF_8);
                String encodedResponse;
                // A body starting with { or [ is given to JSON.parse so the page receives a value
                // rather than text: [1,2] becomes JSON.parse('[1,2]').
                if (content.startsWith("{") || content.startsWith("[")) {
                    encodedResponse = "JSON.parse(" + jsStringLiteral(content) + ")";
                } else {
                    encodedResponse = jsStringLiteral(content);
                }
                // Locale.ROOT keeps the %d status in ASCII digits, and a missing requestId becomes
                // the string 'null'.
                String appWebDataCall = String.format(Locale.ROOT, "handleWebData(%s, %d, %s, %s)",
                        jsStringLiteral(String.valueOf(request.getString("requestId"))), response.getStatus(),
                        jsStringLiteral(String.valueOf(response.getContentType())), encodedResponse);
                runJavascript(appWebDataCall);
            }
        });
    }

    // Escape for a single-quoted JavaScript string literal
    private static String jsStringLiteral(String value) {
        // Backslashes are escaped first so the backslashes added by later replacements are not
        // doubled; it's becomes 'it\'s'. U+2028 and U+2029 are escaped because older JavaScript
        // engines treat them as line breaks inside string literals.
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + "'";
    }

    @JavascriptInterface
    public void copyToClipboard(String content) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label is only a user-visible description of the clip, not part of its content.
        ClipData clip = ClipData.newPlainText("Webview-copy", content);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Called from the executor thread, not the UI thread, with a complete JavaScript statement to
     * run in the page.
     */
    protected abstract void runJavascript(String js);
}
