/*
 * Displays the local server's downloader page in a WebView and links it to the presenter in two
 * directions. Page requests for the /client/data path are answered in-process by the presenter's
 * handleUrl. Script calls from the page arrive through a bridge named AppDispatch. The presenter
 * drives the page back through the View methods, which load the grid URL or run script on the UI
 * thread. afterBoot must run before the WebView or app is used; it also hands any pending static
 * mapState to the presenter as an app message.
 */
package org.welvavio.mobile.activities;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dispatch.CTResponse;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;
import org.welvavio.mobile.presenter.TileViewerPresenter;

/**
 * Offline download screen: shows the local server's downloader page in a WebView. The page's
 * requests go through the presenter, and downloads it queues run in the download service.
 */
public class TileViewerActivity extends PresenterActivity<TileViewerPresenter> implements TileViewerPresenter.View, WebViewJsInterface.Callback {

    /**
     * The open map's downloader payload ("hash" and "state"), set by the map screen before it
     * starts this screen; it is handed to the presenter once and then cleared.
     */
    public static IJSONObject mapState;

    /**
     * Both app and webView are null until afterBoot runs; loadGridForAccount uses them without a
     * check.
     */
    private MobileApp app;
    private WebView webView;

    public TileViewerActivity() {
        super(R.layout.activity_tile_viewer);
    }

    @Override
    protected TileViewerPresenter buildPresenter(MobileApp app, ILogFactory logFactory) {
        return TileViewerPresenter.create(app, this, AndroidSchedulers.mainThread(), logFactory);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void afterBoot(MobileApp app) {
        super.afterBoot(app);
        this.app = app;
        if (mapState != null) {
            // The presenter reads "state" as a JSON string and parses it again.
            IJSONObject info = RuntimeProperties.getJSONProvider().getJSONObject();
            info.put("hash", mapState.getString("hash", ""));
            IJSONObject state = mapState.getJSONObject("state");
            // Covers three payload shapes. For {"hash":"h","state":{"z":1}} the object branch
            // yields the string {"z":1}. A string "state" is taken as it is. With no "state" key,
            // the whole payload is serialized, hash included.
            info.put("state", state != null ? state.toString() : mapState.has("state") ? mapState.getString("state") : mapState.toString());
            app.setAppMessage("TileViewerPresenter:viewInfo", info.toString());
            // Cleared so the payload is passed on only once, even if this screen is created again.
            mapState = null;
        }

        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The supplier reads presenter at each call instead of capturing it, so bridge calls see
        // the current presenter, which may be null. The page reaches the bridge as
        // window.AppDispatch.
        webView.addJavascriptInterface(new WebViewJsInterface<>(() -> presenter, this, getApplicationContext()), "AppDispatch");
        webView.setWebViewClient(new WebViewClient() {
            /**
             * The grid page is rendered by the app's routes, through the presenter, where the
             * map state waits for the page's verification key; its other files come from the
             * local server.
             */
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Read once into a local so the null check and the call below use the same
                // presenter. shouldInterceptRequest runs off the UI thread.
                TileViewerPresenter current = presenter;
                // Returning null lets the WebView fetch the request itself from the local server.
                if (current == null || !"/client/data".equals(url.getPath())) return null;
                IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
                json.put("method", "GET");
                // The path and query keep their encoded forms, so the presenter sees the query
                // exactly as the page sent it.
                json.put("url", url.getEncodedPath() + "?" + url.getEncodedQuery());
                CTResponse page = current.handleUrl(json);
                // Always labelled text/html in UTF-8; the reason phrase is "OK" only for status
                // 200.
                return new WebResourceResponse("text/html", "utf-8", page.getStatus(), page.getStatus() == 200 ? "OK" : "Error", null, new ByteArrayInputStream(page.getContents()));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Reports the finished URL to the presenter, which can then act on the loaded
                // page.
                if (presenter != null) presenter.dispatchAction(TileViewerPresenter.Actions.WEB_FINISHED, url, 0);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // webView stays null if afterBoot never ran, so there is nothing to destroy then.
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tile_viewer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        String action = null;
        // Each of the four menu ids maps to one presenter action; any other id goes to the base
        // class.
        if (id == R.id.download) action = TileViewerPresenter.Actions.START_DOWNLOAD;
        else if (id == R.id.delete) action = TileViewerPresenter.Actions.START_DELETE;
        else if (id == R.id.cancel_downloads) action = TileViewerPresenter.Actions.CANCEL_DOWNLOAD;
        else if (id == R.id.more_info) action = TileViewerPresenter.Actions.MORE_INFO;
        if (action != null) {
            presenter.dispatchAction(action, null, 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showInfoDialog() {
        new AlertDialog.Builder(this).setMessage(R.string.tile_viewer_info).setPositiveButton("OK", null).show();
    }

    @Override
    public void loadGridForAccount(String accountHash, String requestId) {
        // The verification key lets the app's /client/data route hand the pending map state to this page once.
        String url = "client/data?state=" + URLEncoder.encode("{}", StandardCharsets.UTF_8)
                + "&verification=" + URLEncoder.encode(requestId, StandardCharsets.UTF_8);
        // Example: hash "ab" and request id "r1" give
        // client/data?state=%7B%7D&verification=r1&hash=ab. An empty or null hash leaves the
        // parameter out.
        if (accountHash != null && accountHash.length() > 0) url += "&hash=" + URLEncoder.encode(accountHash, StandardCharsets.UTF_8);
        // The relative path is resolved against the local server's base URL.
        webView.loadUrl(app.getLocalUrl().resolve(url).toString());
    }

    @Override
    public void startDownload() {
        // The guard turns the call into a no-op if the page has not yet defined the function.
        runJavascript("window.startDownload && window.startDownload()");
    }

    @Override
    public void startDelete() {
        runJavascript("window.startDelete && window.startDelete()");
    }

    @Override
    public void sendWebDispatch(String action, String payload) {
        // Bridge callbacks arrive on a WebView background thread, so the action is dispatched on
        // the UI thread.
        runOnUiThread(() -> {
            if (presenter != null) presenter.dispatchAction(action, payload, 0);
        });
    }

    @Override
    public void runJavascript(String statement) {
        // evaluateJavascript must run on the UI thread; statements sent before the WebView exists
        // are dropped.
        runOnUiThread(() -> {
            if (webView != null) webView.evaluateJavascript(statement, null);
        });
    }
}
