/*
 * Exposes six methods to the page's JavaScript through the WebView bridge, each passing its
 * arguments unchanged to the matching MainCallback method. The constructor hands the presenter
 * supplier, callback and context to WebViewJsInterface, which provides the callback field used by
 * every method.
 */
package org.welvavio.mobile.activities;

import android.content.Context;
import android.webkit.JavascriptInterface;

import androidx.core.util.Supplier;

import org.welvavio.mobile.presenter.WebViewPresenter;

/**
 * Methods exposed to the web app through the WebView's JavaScript interface,
 * each forwarded to the MainCallback.
 */
public class MainWebViewJsInterface extends WebViewJsInterface<MainWebViewJsInterface.MainCallback> {
    public MainWebViewJsInterface(Supplier<WebViewPresenter> webviewPresenterGetter, MainCallback callback, Context context) {
        super(webviewPresenterGetter, callback, context);
    }

    /**
     * The WebView calls bridge methods on its own background thread rather than the main thread,
     * so a callback that touches views must switch threads itself.
     */
    @JavascriptInterface
    public void openLink(String url) {
        callback.openLink(url);

    }

    @JavascriptInterface
    public void showAlert(String text) {
        callback.showAlert(text);
    }

    @JavascriptInterface
    public void startDrivingDirections(String googleMapsShareLocationUrl) {
        callback.startDrivingDirections(googleMapsShareLocationUrl);
    }

    @JavascriptInterface
    public void setKeepScreenOn(boolean keepScreenOn) {
        callback.setKeepScreenOn(keepScreenOn);
    }

    @JavascriptInterface
    public void shareLocation(String name, String json) {
        callback.shareLocation(name, json);
    }

    @JavascriptInterface
    public void showRecoverTrackMenu() { callback.showRecoverTrackMenu(); }

    /**
     * Package-private, so only classes in this package can implement it; it extends the base
     * Callback used by WebViewJsInterface.
     */
    interface MainCallback extends Callback {
        void openLink(String url);

        void showAlert(String text);

        void startDrivingDirections(String googleMapsShareLocationUrl);

        void setKeepScreenOn(boolean keepScreenOn);

        void shareLocation(String name, String json);

        void showRecoverTrackMenu();
    }
}
