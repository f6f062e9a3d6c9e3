/*
 * The map page's scripts are run in Rhino against a minimal window and document, with the main
 * screen's AppDispatch Java interface bound into that window. The PageWebView shadow queues every
 * script the app evaluates instead of running it. pump() runs the queued scripts in Rhino and
 * feeds their JSON results to the callbacks, until three settle rounds pass with nothing queued.
 * loadPage must come before share() or run(), because it enters the Rhino context that leaveScript
 * exits after each test. The tests cover a shared GPX import, a draft that survives a restart, a
 * marker placed from the location panel, and offline tiles of a saved geo image.
 */
package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import io.reactivex.Single;
import io.reactivex.observers.TestObserver;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.model.FolderItem;
import org.welvavio.common.model.Marker;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.MobileWebRequest;
import org.welvavio.compatibility.MobileWebSession;
import org.welvavio.geoimage.GeoImageService;
import org.welvavio.mobile.AndroidNetworkInformation;
import org.welvavio.mobile.viewmodel.FolderItemViewModel;
import org.welvavio.standin.OfflineFiles;

/**
 * The map page's script (all.js, as the local server serves it) run in a JavaScript engine against
 * a plain window, with the main screen's bridge: what the app evaluates in its WebView runs there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapPageScriptTest.PageWebView.class)
public class MapPageScriptTest extends ScreensFixture {
	/**
	 * One waypoint, Camp; the two-waypoint file below adds Lake and Pass, which gives the counts
	 * of 1, 2 and 3 in the tests.
	 */
	private static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\"><wpt lat=\"38.5\" lon=\"-119.5\"><name>Camp</name></wpt></gpx>";
	private static final String TWO_WAYPOINTS = "<?xml version=\"1.0\"?><gpx version=\"1.1\"><wpt lat=\"38.6\" lon=\"-119.6\"><name>Lake</name></wpt>"
			+ "<wpt lat=\"38.7\" lon=\"-119.7\"><name>Pass</name></wpt></gpx>";

	/** The WebView keeping, in order, every script the app evaluates in its page. */
	@Implements(WebView.class)
	public static class PageWebView extends ShadowWebView {
		/**
		 * A static, thread-safe queue, so scripts can be added from any thread while pump() polls;
		 * loadPage clears it.
		 */
		static final Queue<Pair<String, ValueCallback<String>>> evaluated = new ConcurrentLinkedQueue<>();

		@Override
		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			// Nothing runs here; the callback is answered only when pump() runs the script.
			evaluated.add(new Pair<>(script, callback));
		}
	}

	private Context js;
	private Scriptable window;

	@After
	public void leaveScript() {
		// Context.enter binds the Rhino context to the current thread; exiting releases it, and
		// this runs only if loadPage entered it.
		if (js != null) Context.exit();
	}

	/** A page of the local server; it may be restarting (the main screen does so on network changes). */
	private static HttpURLConnection get(String url) throws Exception {
		// Retries a refused connection every 250 ms, 21 attempts in all (about 5 s), then
		// rethrows; other I/O errors propagate at once.
		for (int i = 0; ; i++, Thread.sleep(250)) {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				connection.connect();
				return connection;
			} catch (ConnectException e) {
				if (i == 20) throw e;
			}
		}
	}

	private static String text(String url) throws Exception {
		return IOUtils.toString(get(url).getInputStream(), StandardCharsets.UTF_8);
	}

	private Object run(String script) {
		return js.evaluateString(window, script, "page", 1, null);
	}

	/** Loads the page the main screen shows, as its WebView would: the scripts in order, then load. */
	private void loadPage(MainActivity main) throws Exception {
		WebView webView = ReflectionHelpers.getField(main, "webView");
		PageWebView.evaluated.clear();
		js = Context.enter();
		// Optimization level -1 makes Rhino interpret the scripts rather than compile them to
		// classes.
		js.setOptimizationLevel(-1);
		// initSafeStandardObjects gives the JavaScript built-ins without access to Java packages.
		window = js.initSafeStandardObjects();
		// window refers to itself, so window.x and a global x are the same property.
		ScriptableObject.putProperty(window, "window", window);
		ScriptableObject.putProperty(window, "AppDispatch", Context.javaToJS(shadowOf(webView).getJavascriptInterface("AppDispatch"), window));
		// addEventListener keeps only load listeners; they run after every script has been
		// evaluated, as they would on page load.
		run("var loaded = []; function addEventListener(type, listener) { if (type === 'load') loaded.push(listener); }");
		// a plain document, enough for the page's panels and lines
		run("function Node(tag) { this.tagName = tag; this.childNodes = []; }"
				+ "Node.prototype.appendChild = function (c) { c.parentNode = this; this.childNodes.push(c); return c; };"
				+ "Node.prototype.removeChild = function (c) { this.childNodes.splice(this.childNodes.indexOf(c), 1); };"
				+ "var document = {body: new Node('body'), createElement: function (tag) { return new Node(tag); }, getElementById: function () { return null; }};"
				+ "function shown(tag) { var all = []; (function walk(n) { if (n.tagName === tag) all.push(n); n.childNodes.forEach(walk); })(document.body); return all; }");
		String url = loadedUrl(main);
		// the WebView asks its client for the page first
		WebResourceResponse page = askClient(shadowOf(webView).getWebViewClient(), webView, url);
		// (?s) lets each script body span lines; tags are matched in document order, a src
		// attribute is resolved against the page URL and fetched, and otherwise the inline body
		// runs.
		Matcher script = Pattern.compile("(?s)<script([^>]*)>(.*?)</script>").matcher(page == null ? text(url) : IOUtils.toString(page.getData(), StandardCharsets.UTF_8));
		while (script.find()) {
			Matcher src = Pattern.compile("src=\"([^\"]+)\"").matcher(script.group(1));
			run(src.find() ? text(URI.create(url).resolve(src.group(1)).toString()) : script.group(2));
		}
		run("loaded.forEach(function (listener) { listener(); })");
		// the page ends its load with AppDispatch.mapLoaded(); the shim's own class is not public, so Rhino can't call it
		ReflectionHelpers.callInstanceMethod(shadowOf(webView).getJavascriptInterface("AppDispatch"), "mapLoaded");
		pump();
	}

	/** Runs in the page what the app evaluates there, answering its callbacks, until the app is quiet. */
	private void pump() throws Exception {
		// Ends after three consecutive settle rounds with nothing queued; each polled script
		// resets the count to 0, so a script found in round 2 needs three more quiet rounds after
		// it.
		for (int quiet = 0; quiet < 3; quiet++) {
			settle();
			for (Pair<String, ValueCallback<String>> call; (call = PageWebView.evaluated.poll()) != null; quiet = 0) {
				Object result = run(call.getFirst());
				if (call.getSecond() != null) {
					// An undefined result is answered as "null", and anything else as its
					// JSON.stringify text, matching the JSON string that evaluateJavascript
					// delivers.
					call.getSecond().onReceiveValue(result instanceof Undefined ? "null" : (String) NativeJSON.stringify(js, window, result, null, null));
				}
			}
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aSharedFileIsImportedIntoTheOpenMapThroughThePage() throws Exception {
		String mapId = syncedMap(signIn(), "Ridge");
		// The map is chosen before the main screen is built, so the page opens on it.
		app().injector.openMapOptionsService().switchToMap(mapId);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		loadPage(main.get());

		share(main, "camp.gpx", GPX);
		List<Marker> kept = app().getDAO().getMapObjects(Marker.class, mapId);
		// Importing camp.gpx saved exactly one Marker, labelled Camp, on that map.
		assertEquals(1, kept.size());
		assertEquals("Camp", kept.get(0).getLabel());

		// "Save map" and export read the open map from the page
		TestObserver<IJSONObject> state = ((Single<IJSONObject>) ReflectionHelpers.callInstanceMethod(main.get(), "evaluateInWebView",
				ClassParameter.from(String.class, "getMapStateAndLayers()"))).test();
		pump();
		IJSONArray features = state.values().get(0).getJSONObject("state").getJSONArray("features");
		assertEquals(1, features.size());
		// The marker on the page carries the same id as the one stored, so the page and the store
		// agree.
		assertEquals(kept.get(0).getId(), features.getJSONObject(0).getString("id"));
	}

	/** A GPX file shared with the app while the main screen shows the page. */
	private void share(ActivityController<MainActivity> main, String name, String gpx) throws Exception {
		Uri shared = Uri.parse("content://files/" + name);
		// The content resolver serves the GPX bytes for this URI when the screen opens it from the
		// VIEW intent.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(shared, new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8)));
		main.newIntent(new Intent(Intent.ACTION_VIEW, shared));
		pump();
	}

	private int objectsOnThePage() {
		// Reads the number of features straight from the page's state.
		return ((Number) run("WebViewAppInterface.getMapStateAndLayers().state.features.length")).intValue();
	}

	@Test
	public void anUnsavedMapsDraftIsOnThePageAgainAfterARestart() throws Exception {
		signIn();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		loadPage(main.get());
		share(main, "lake.gpx", TWO_WAYPOINTS);
		// Two features from the two-waypoint file.
		assertEquals(2, objectsOnThePage());

		main.pause().stop().destroy();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		loadPage(main.get());
		// The rebuilt screen's page shows the same two features again, restored from the draft.
		assertEquals(2, objectsOnThePage());
		// more are added to the draft, which "Save map" reads from the page
		share(main, "camp.gpx", GPX);
		assertEquals(3, objectsOnThePage());
		// The stored draft also holds 3 features, so what the page shows and the draft agree.
		assertEquals(3, RuntimeProperties.getJSONProvider().getJSONObject(app().injector.openMapOptionsService().getOpenMapOptions()
				.getDraftState(app().getDAO())).getJSONArray("features").size());
	}

	@Test
	public void aMarkerAtMyLocationIsSavedOnTheOpenMapThroughThePagesPanel() throws Exception {
		String mapId = syncedMap(signIn(), "Ridge");
		app().injector.openMapOptionsService().switchToMap(mapId);
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		hostLocationService();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		loadPage(main.get());
		// Following and marker placement are started through the page's own request function.
		run("request('POST', '/api/v1/app/location/follow-start'); request('POST', '/api/v1/app/location/marker-start')");
		pump();

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(38.5);
		fix.setLongitude(-119.5);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		// The fix carries both wall-clock time and elapsed-realtime time.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) application.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
		pump();
		// The last non-panel div shows the fix as five-decimal coordinates and accuracy in metres,
		// for example 38.5 as 38.50000 and 5 as ±5 m.
		assertEquals("My location 38.50000, -119.50000 \u00b15 m", run("shown('div').filter(function (d) { return d.className !== 'panel'; }).pop().textContent"));
		// the add-marker panel is open at the fix
		run("var inputs = shown('input'); inputs[0].value = 'Spring';"
				+ "shown('button').filter(function (b) { return b.textContent === 'Add'; })[0].onclick()");
		pump();
		List<Marker> markers = app().getDAO().getMapObjects(Marker.class, mapId);
		assertEquals(1, markers.size());
		assertEquals("Spring", markers.get(0).getLabel());
		app().injector.gpsService().locationStopFollow();
	}

	@Test
	public void aGeoImageSavedOnTheDeviceShowsFromThereOffline() throws Exception {
		String image = OfflineFiles.install(backend).addGeoImage("Quad", new double[] {-119.6, 38.4, -119.4, 38.6});
		String account = signIn();
		IJSONObject request = RuntimeProperties.getJSONProvider().getJSONObject("{\"method\":\"POST\",\"url\":\"/api/v1/acct/" + account + "/UserGeoImage\",\"params\":{}}");
		// downloadableSize is set to 1 on the saved sheet.
		request.getJSONObject("params").put("json", "{\"properties\":{\"title\":\"Quad\",\"backendImageId\":\"" + image + "\",\"downloadableSize\":1}}");
		assertEquals(200, app().injector.requestDispatcher().dispatch(MobileWebRequest.fromJSON(request, new MobileWebSession())).getStatus());
		GeoImageService geoImages = app().getComponents().get(GeoImageService.class);
		IJSONArray ids = RuntimeProperties.getJSONProvider().getJSONArray();
		ids.add(image);
		// Queues the download, then waits up to 30 settle rounds for the local state.
		geoImages.queueDownloads(ids);
		for (int i = 0; i < 30 && !GeoImageService.DownloadState.LOCAL.equals(geoImages.getLocalDataStatus(image)); i++) settle();
		assertEquals(GeoImageService.DownloadState.LOCAL, geoImages.getLocalDataStatus(image));

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		loadPage(main.get());
		((AndroidNetworkInformation) app().injector.networkInformationProvider()).setOfflineForced(true);
		main.newIntent(new Intent(MainActivity.IntentActions.OPEN_GEO_IMAGE)
				.putExtra("folder_item", new FolderItemViewModel(FolderItem.Type.GeoImage, "Quad", image, account)));
		pump();
		// The first layer's tile path is resolved against the local server URL and fetched; it
		// must return 200 with a PNG content type.
		HttpURLConnection tile = get(app().getLocalUrl().resolve((String) run("WebViewAppInterface.getMapStateAndLayers().config.layers[0].tile")).toString());
		assertEquals(200, tile.getResponseCode());
		assertTrue(tile.getContentType(), tile.getContentType().startsWith("image/png"));
	}
}
