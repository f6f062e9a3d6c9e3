package org.welvavio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;
import org.welvavio.standin.BackendStandIn;
import org.welvavio.standin.OfflineFiles;

/**
 * The app's start, with Robolectric as its Android host: starts the backend stand-in (with its
 * offline files), points the upstream server setting at it, boots the app through its
 * Application, prints the local server's address, opens the launcher activity and prints the page
 * its screen loads, and serves, running the main looper, until stopped or for the given number of
 * seconds:
 *
 * <pre>mvn -q test -Dtest=Launcher -Dlaunch.seconds=N</pre>
 *
 * N = 0 serves until the process is stopped. Without launch.seconds (a normal test run) it is
 * skipped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CTApplication.class)
public class Launcher {

	@Test
	public void launch() throws Exception {
		String seconds = System.getProperty("launch.seconds");
		Assume.assumeTrue("launch.seconds is not set", seconds != null);
		long end = Long.parseLong(seconds) <= 0 ? Long.MAX_VALUE : System.nanoTime() + TimeUnit.SECONDS.toNanos(Long.parseLong(seconds));

		BackendStandIn backend = new BackendStandIn(0);
		OfflineFiles.install(backend);
		backend.start();
		try {
			System.setProperty("welvavio.upstream.server", backend.getUrl());
			CTApplication application = (CTApplication) RuntimeEnvironment.getApplication();
			online(application);
			MobileApp app = application.boot();
			System.out.println("Backend stand-in at " + backend.getUrl());
			System.out.println("App serving at " + app.getLocalUrl() + " (map page: " + app.getLocalUrl().resolve("/map.html") + ")");
			// the host's part: it opens the launcher activity, whose screen loads the map page once
			// signed in, and before that opens the sign-in screen
			Activity main = open(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
			WebView screen = ReflectionHelpers.getField(main, "webView");
			if (screen != null) {
				System.out.println(main.getClass().getSimpleName() + " shows " + shadowOf(screen).getLastLoadedUrl());
			} else {
				System.out.println(main.getClass().getSimpleName() + " opens " + open(shadowOf(main).getNextStartedActivity()).getClass().getSimpleName() + " to sign in first");
			}
			while (System.nanoTime() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
		} finally {
			backend.stop();
		}
	}

	/** Starts the activity an intent names, as the host does. */
	private static Activity open(Intent intent) throws ClassNotFoundException {
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Gives the host a working internet connection (Robolectric's has none). */
	public static void online(Context context) {
		ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
		NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
		shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
	}
}
