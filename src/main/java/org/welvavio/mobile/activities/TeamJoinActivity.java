/*
 * Shows a WebView that signs the user in through a signed API URL and then opens a team's signup
 * page. The page reports the outcome through a JavaScript bridge, and the screen returns to
 * MainActivity. onCreate reads the offline account, builds the redirect path from the groupId and
 * groupJoinCode intent extras, and loads the signed login URL. On success the account is synced
 * again on an IO thread before going back, and a failed sync still goes back, behind an error
 * dialog. Requests from the page to open a new window send the tapped link to an external viewer.
 */
package org.welvavio.mobile.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.CTApplication;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;

/**
 * Paired slide animations in onCreate and in finish give the screen a right-to-left push and a
 * left-to-right pop.
 */
public class TeamJoinActivity extends AppCompatActivity {

    private WebView web = null;
    private MobileApp app = null;
    private SQLiteDAO dao;
    private APIClientProvider api;
    /**
     * Read once in onCreate and reused by onSuccess for the sync; the DAO is opened only around
     * each use.
     */
    private UserAccount account = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.activity_team_join);
        app = ((CTApplication) getApplication()).getApp();
        dao = app.injector.dao();
        api = app.injector.apiClientProvider();

        dao.open();
        account = dao.getOfflineAccount();
        dao.close();

        web = findViewById(R.id.webview);
        // Page script calls the bridge, so JavaScript must be on. Multiple-window support routes
        // requests to open a new window to onCreateWindow.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setSupportMultipleWindows(true);
        // Exposed to page script as the global object nativeBridge.
        web.addJavascriptInterface(new NativeActionBridge(), "nativeBridge");
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing it to
        // another app.
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new NativeWebChromeClient());

        Intent data = getIntent();
        // For example, groupId "42" and code "ab" give "/group/42/signup/ab"; a missing extra
        // becomes the text "null" in the path.
        String redirect = "/group/" + data.getStringExtra("groupId") + "/signup/" + data.getStringExtra("groupJoinCode");
        IJSONObject params = RuntimeProperties.getJSONProvider().getJSONObject();
        params.put("redirect", redirect);
        params.put("app", true);
        String url = RuntimeProperties.getUpstreamServer();
        Pair<String, StringBuilder> loginDetails = api.generateSignedAPIURL("GET", url, "/account/signaturelogin", params);
        // The two parts of the signed result are joined with "?" into one GET URL for
        // /account/signaturelogin that carries the redirect and app=true.
        String loginURL = loginDetails.getFirst() + "?" + loginDetails.getSecond().toString();
        web.loadUrl(loginURL);

        EdgeToEdge.enable(this);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.webview_frame), (v, insets) -> {
            Insets i = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            int topBarHeightPx = findViewById(R.id.top_app_bar).getLayoutParams().height;
            v.setPadding(i.left, i.top + topBarHeightPx, i.right, i.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each finish plays the reverse slide, including the ones from the home button and onCancel.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Starts MainActivity with should_reload set to true. The later overridePendingTransition
     * replaces the slide that finish just set with a slide out to the bottom.
     */
    public void backToMainActivity() {
        Intent intent = new Intent(TeamJoinActivity.this, MainActivity.class);
        intent.putExtra("should_reload", true);
        startActivity(intent);
        finish();
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }

    /**
     * The dialog cannot be cancelled, so its OK button is the only way out, and it returns to
     * MainActivity.
     */
    public void backToMainActivityWithError(String message) {
        new AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage(message)
                .setCancelable(false)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        backToMainActivity();
                    }
                }).show();
    }

    private class NativeActionBridge {
        @JavascriptInterface
        public void onSuccess() {
            // The sync runs on Schedulers.io, with the DAO opened around it and closed in finally
            // even when it throws. The result is observed on the main thread, so the navigation
            // and the dialog run on the UI thread.
            Flowable.fromCallable(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    dao.open();
                    try {
                        return api.syncAccount(account).getFirst();
                    } finally {
                        dao.close();
                    }
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) throws Exception {
                            // The first element of syncAccount's result is the success flag. A
                            // false flag and a thrown error both lead to the same message.
                            if (aBoolean) {
                                backToMainActivity();
                            } else {
                                backToMainActivityWithError("Joining the team succeeded but syncing your account did not. Team menus will appear in the app after a successful account sync.");
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            backToMainActivityWithError("Joining the team succeeded but syncing your account did not. Team menus will appear in the app after a successful account sync.");
                        }
                    });
        }

        @JavascriptInterface
        public void onCancel() {
            // Closes without starting MainActivity, so should_reload is not passed.
            finish();
        }

        @JavascriptInterface
        public void onError(String message) {
            // JavaScript interface calls arrive on a background thread; dialogs need the UI thread
            runOnUiThread(() -> backToMainActivityWithError(message));
        }

    }

    private class NativeWebChromeClient extends WebChromeClient {
        public NativeWebChromeClient() {
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The hit test extra holds the URL of the link under the last touch; with none, the
            // window request is refused. Otherwise the link goes to an ACTION_VIEW intent, and
            // returning false tells the WebView that no new window was created.
            String link = view.getHitTestResult().getExtra();
            if (link == null) {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(intent);
            return false;
        }
    }

}
