package org.welvavio.mobile.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.TestDevice;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.CTApplication;
import org.welvavio.mobile.Launcher;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.location.AndroidLocationService;
import org.welvavio.standin.BackendStandIn;

/** The screens' tests: a backend stand-in the app talks to, and the app signed in to it. */
public abstract class ScreensFixture {
	protected BackendStandIn backend;

	@Before
	public void startBackend() throws Exception {
		backend = new BackendStandIn(0).start();
		RuntimeProperties.setUpstreamServer(backend.getUrl());
	}

	@After
	public void stopBackend() throws Exception {
		RuntimeProperties.setUpstreamServer(null);
		backend.stop();
	}

	/** Boots the app online and signs it in to a new account, as the login screen does; the account's id. */
	protected String signIn() throws Exception {
		Launcher.online(RuntimeEnvironment.getApplication());
		MobileApp app = ((CTApplication) RuntimeEnvironment.getApplication()).boot();
		IJSONObject account = app.injector.accountService().finishActivation(TestDevice.linkCode(backend.getUrl() + "/app/activate/mobile"), "Phone");
		return account.getString("id");
	}

	/** Saves a map on the account as the main screen's save does; its id once the app has pushed it upstream. */
	protected static String syncedMap(String accountId, String title) throws Exception {
		app().injector.accountObjectsService().createMap(title, accountId, null, null, null);
		for (int i = 0; i < 200; i++, Thread.sleep(50)) {
			for (CollaborativeMap map : app().getDAO().getAccountObjectsByState(CollaborativeMap.class, AccountObject.State.SYNCED)) {
				if (title.equals(map.getTitle())) return map.getId();
			}
		}
		throw new AssertionError("the map was not pushed");
	}

	/** The page the main screen's WebView loaded last. */
	protected static String loadedUrl(MainActivity main) {
		WebView webView = ReflectionHelpers.getField(main, "webView");
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** What a WebView's client answers when the WebView loads url as its page; null leaves it to the server. */
	protected static WebResourceResponse askClient(WebViewClient client, WebView view, String url) {
		WebResourceRequest load = (WebResourceRequest) Proxy.newProxyInstance(ScreensFixture.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
				(p, m, a) -> "getUrl".equals(m.getName()) ? Uri.parse(url) : true);
		return client.shouldInterceptRequest(view, load);
	}

	/** The host's part: Robolectric creates no bound service by itself, so the location service is bound here. */
	protected static void hostLocationService() {
		AndroidLocationService service = Robolectric.buildService(AndroidLocationService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(RuntimeEnvironment.getApplication(), AndroidLocationService.class), service.onBind(null));
	}

	protected static MobileApp app() {
		return ((CTApplication) RuntimeEnvironment.getApplication()).getApp();
	}

	/** Runs the main looper while background work ends. */
	protected static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lays a list out so that it makes its rows (Robolectric draws nothing by itself). */
	protected static <V extends View> V laidOut(V view) {
		view.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY));
		view.layout(0, 0, 600, 4000);
		return view;
	}

	/** The text view under view that shows text, or null. */
	protected static TextView row(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = row(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}
}
