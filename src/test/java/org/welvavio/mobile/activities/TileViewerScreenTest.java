/*
 * Robolectric tests of the tile viewer screen queuing an area for offline download and running it
 * in the tile download service. open() gets everything ready: backend files, a signed-in "plus"
 * account, the service bound by hand, a one-polygon map state, and the download menu pressed.
 * Robolectric's WebView runs no script, so queue() and call() send the page's requests over the
 * "AppDispatch" interface themselves. They read each answer from the last evaluated JavaScript.
 * Downloads are held at the backend so the queue can be seen mid-run. They are then released, or
 * cancelled from the notification, and until() waits for the service to stop itself.
 */
package org.welvavio.mobile.activities;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.os.Looper;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWebView;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.AndroidTileDownloadService;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.R;
import org.welvavio.standin.OfflineFiles;

@RunWith(RobolectricTestRunner.class)
public class TileViewerScreenTest extends ScreensFixture {
	/**
	 * Controls whether the backend holds downloads. It is set by open(), so each test calls open()
	 * first.
	 */
	private OfflineFiles files;
	/**
	 * Shadow of the bound download service, used to watch its notification and whether it has
	 * stopped.
	 */
	private ShadowService service;
	/**
	 * Shadow of the screen's WebView: its client, its bridge object and the last script it
	 * evaluated.
	 */
	private ShadowWebView web;

	@Test
	public void areaQueuedFromTheMapsStateIsDownloadedUnderTheNotification() throws Exception {
		open();
		// the WebView asks its client for the page it loads
		String page = new String(askClient(web.getWebViewClient(), null, web.getLastLoadedUrl()).getData().readAllBytes(), UTF_8);
		// The polygon's first corner appears in the page, so the client served a page built from
		// mapState.
		assertTrue(page, page.contains("[-119.6,38.4]"));
		String file = queue();
		// The download is still held, so the first queue entry stays in progress.
		assertTrue(call("GET", "/client/queue-api", null).getJSONArray("queue").getJSONObject(0).getBoolean("inProgress"));

		files.holdDownloads(false);
		// The service stops itself once the released download has finished and the queue is empty.
		until(service::isStoppedBySelf);
		assertTrue(service.isForegroundStopped());
		assertEquals(0, call("GET", "/client/queue-api", null).getJSONArray("queue").size());
		// Coverage is keyed by the file id without ".mbtiles", so "a.mbtiles" is looked up as "a".
		assertTrue(call("GET", "/client/coverage", null).getJSONObject("coverage").has(file.replace(".mbtiles", ""), false));
	}

	@Test
	public void notificationsCancelEmptiesTheQueue() throws Exception {
		open();
		queue();
		Notification shown = service.getLastForegroundNotification();
		assertEquals("Cancel", shown.actions[0].title);
		// Sending the action's pending intent does what a tap on the notification button would.
		shown.actions[0].actionIntent.send();
		until(service::isStoppedBySelf);
		assertEquals(0, call("GET", "/client/queue-api", null).getJSONArray("queue").size());
		// The held downloads are released before the test ends.
		files.holdDownloads(false);
	}

	/** Signs in (plus, as layer downloads need), and opens the downloader on a map with one shape. */
	private void open() throws Exception {
		// Files are installed on the backend before sign-in, so the account's first requests
		// already find them.
		files = OfflineFiles.install(backend);
		signIn();
		UserAccount account = app().getDAO().getOfflineAccount();
		account.setFeatureGroupId("plus");
		// The changed feature group only counts once the account is saved back through the DAO.
		app().getDAO().saveAccount(account, true);
		// the host's part: Robolectric creates no bound service by itself
		Application context = RuntimeEnvironment.getApplication();
		// The service is created and bound before the activity exists, so a bind during setup gets
		// this binder.
		AndroidTileDownloadService downloads = Robolectric.buildService(AndroidTileDownloadService.class).create().get();
		shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, AndroidTileDownloadService.class), downloads.onBind(null));
		service = shadowOf(downloads);

		// mapState is static and must be set before the activity is built. The ring closes on its
		// first point.
		TileViewerActivity.mapState = RuntimeProperties.getJSONProvider().getJSONObject("{\"hash\":\"\",\"state\":{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\","
				+ "\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[-119.6,38.4],[-119.4,38.4],[-119.4,38.6],[-119.6,38.4]]]},\"properties\":{\"title\":\"Area\"}}]}}");
		TileViewerActivity activity = Robolectric.buildActivity(TileViewerActivity.class).setup().get();
		web = shadowOf((WebView) activity.findViewById(R.id.web_view));
		shadowOf(activity).clickMenuItem(R.id.download);
		// The download item only asks the page to start, and the script is guarded in case the
		// page lacks the function.
		assertEquals("window.startDownload && window.startDownload()", web.getLastEvaluatedJavascript());
	}

	/** What the page's startDownload does over the bridge (Robolectric's WebView runs no script), held at the backend; the file queued. */
	private String queue() throws Exception {
		// The bounds are the polygon's extent (-119.6 to -119.4 and 38.4 to 38.6), asked for the
		// "mapnik" layer. The files found are kept as JSON text to post back unchanged.
		String found = call("POST", "/client/tiles-query", "{\"bounds\":[-119.6,38.4,-119.4,38.6],\"layers\":[\"mapnik\"]}").getJSONArray("files").toString();
		// The hold is set before the download is posted, so the download cannot finish before the
		// test looks at the queue.
		files.holdDownloads(true);
		call("POST", "/client/download", "{\"files\":" + found + "}");
		// The foreground notification is the sign that the service has taken the work.
		until(() -> service.getLastForegroundNotification() != null);
		return RuntimeProperties.getJSONProvider().getJSONArray(found).getJSONObject(0).getString("id");
	}

	/** A request through the screen's bridge, as the page sends it; the result the screen hands back to the page. */
	private IJSONObject call(String method, String url, String json) throws Exception {
		IJSONObject request = RuntimeProperties.getJSONProvider().getJSONObject();
		// A nanoTime-based id such as "r123456" lets the wait below pick out this request's own
		// answer.
		String id = "r" + System.nanoTime();
		request.put("requestId", id);
		request.put("method", method);
		request.put("url", url);
		request.put("params", RuntimeProperties.getJSONProvider().getJSONObject());
		// A request body travels as the string params.json.
		if (json != null) request.getJSONObject("params").put("json", json);
		((WebViewJsInterface<?>) web.getJavascriptInterface("AppDispatch")).appWebData(request.toString());
		// Only a 200 answer for this id ends the wait, so any other status fails the test after
		// the timeout.
		until(() -> web.getLastEvaluatedJavascript().startsWith("handleWebData('" + id + "', 200, "));
		String answer = web.getLastEvaluatedJavascript();
		// For handleWebData('r1', 200, {"result":{…}}), the text from the first '{' up to the last
		// ')' is the answer object, and its "result" is returned.
		return RuntimeProperties.getJSONProvider().getJSONObject(answer.substring(answer.indexOf('{'), answer.lastIndexOf(')'))).getJSONObject("result");
	}

	private static void until(BooleanSupplier done) throws InterruptedException {
		// At most 600 rounds of 50 ms each, about 30 seconds, idling the main looper each time so
		// posted work runs.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more, so a timeout fails the test.
		assertTrue(done.getAsBoolean());
	}
}
