package org.welvavio.mobile;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dispatch.CTResponse;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.service.AppService;

/**
 * The map WebView's client. The map page itself (/map.html, /m/{id}) is rendered by the app's
 * routes with the app's state for the open map; its other files come from the app's local server.
 * An HTTP error on the page itself is reported to the callback, and links away from the local
 * server open outside the app.
 */
public class CTWebViewClient extends WebViewClient {

    public interface StatusCallback {
        void onStatus(int statusCode);
    }

    private final AppService appService;
    private final Context context;
    private final StatusCallback callback;

    public CTWebViewClient(AppService appService, Context context, StatusCallback callback) {
        this.appService = appService;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        String path = url.getPath();
        if (!request.isForMainFrame() || path == null || !(path.equals("/map.html") || path.startsWith("/m/"))) return null;
        IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
        json.put("method", "GET");
        json.put("url", url.getEncodedPath() + (url.getEncodedQuery() == null ? "" : "?" + url.getEncodedQuery()));
        CTResponse page = appService.handleUrl(json);
        // A WebView takes no redirect from here: the local server answers those pages (sign-in).
        if (page.getStatus() / 100 == 3) return null;
        return new WebResourceResponse("text/html", "utf-8", page.getStatus(), page.getStatus() == 200 ? "OK" : "Error", null, new ByteArrayInputStream(page.getContents()));
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (request == null || request.isForMainFrame()) {
            callback.onStatus(errorResponse.getStatusCode());
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        String current = view.getUrl();
        if (current == null || url == null || url.getAuthority() == null
                || url.getAuthority().equals(Uri.parse(current).getAuthority())) {
            return false;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }
}
