package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.media.Image;
import android.net.Uri;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.base.util.Pair;
import org.welvavio.common.admin.TestDevice;
import org.welvavio.common.events.AccountObjectIdChangeEvent;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.ShortLink;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.Launcher;
import org.welvavio.mobile.R;

@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest extends ScreensFixture {
	/**
	 * Gives each TestDevice made in a test its own storage folder.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A camera frame whose luminance plane shows the given QR code. */
	private static Image qrFrame(String text) throws Exception {
		// A 320 by 320 size is requested, but the size used afterwards is read back from the
		// matrix.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 320, 320);
		int size = matrix.getWidth();
		ByteBuffer y = ByteBuffer.allocateDirect(size * size);
		for (int row = 0; row < size; row++) {
			// One byte per pixel in row order, dark modules as 0 and light ones as 255; the row
			// stride therefore equals the width and the pixel stride is 1, for example 320 by 320
			// gives 102400 bytes.
			for (int col = 0; col < size; col++) y.put((byte) (matrix.get(col, row) ? 0 : 255));
		}
		// Rewinds after the puts so reads start at the first byte.
		y.rewind();
		Image.Plane plane = new Image.Plane() {
			@Override public int getRowStride() { return size; }
			@Override public int getPixelStride() { return 1; }
			// Each reader gets a duplicate with its own position over the same bytes, so a reader
			// that consumes the buffer does not leave later reads empty.
			@Override public ByteBuffer getBuffer() { return y.duplicate(); }
		};
		return new Image() {
			@Override public int getFormat() { return ImageFormat.YUV_420_888; }
			@Override public int getWidth() { return size; }
			@Override public int getHeight() { return size; }
			@Override public long getTimestamp() { return 0; }
			// Only one plane, the luminance plane, is supplied.
			@Override public Plane[] getPlanes() { return new Plane[] {plane}; }
			@Override public int getScalingMode() { return 0; }
			@Override public int getTransform() { return 0; }
			@Override public void close() { }
		};
	}

	@Test
	public void scanningAMapLinkHandsTheLinkToTheMainScreen() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ActivityController<QRScannerActivity> controller = Robolectric.buildActivity(QRScannerActivity.class).setup();
		settle();
		// Frames are pushed through the scanner's camera provider; each deliverFrame call is
		// asserted to return true.
		ProcessCameraProvider camera = ProcessCameraProvider.getInstance(controller.get()).get();
		String link = backend.getUrl() + "/m/ABCD";
		// The code must stay in view for more than a second before it is taken.
		for (int i = 0; i < 3 && !controller.get().isFinishing(); i++) {
			assertTrue(camera.deliverFrame(qrFrame(link), 0));
			Thread.sleep(700);
			settle();
		}
		settle();

		assertTrue(controller.get().isFinishing());
		Intent result = shadowOf(controller.get()).getResultIntent();
		assertEquals("qr/scan_result", result.getAction());
		IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(result.getStringExtra("payload"));
		assertEquals("link", payload.getString("type"));
		// The path /m/ABCD comes back split into its segments, ["m","ABCD"], with type link.
		assertEquals("[\"m\",\"ABCD\"]", payload.getJSONArray("segments").toString());
	}

	/** Starts the main screen signed out and signs in through the login screen it opens. */
	private ActivityController<MainActivity> signedIn(String activationPage) throws Exception {
		Launcher.online(RuntimeEnvironment.getApplication());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		// A signed-out main screen starts the login screen for a result, so that is the first
		// activity it starts.
		Intent login = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The activation page gives a code, and the backend's return link carrying that code is
		// rebuilt here as a VIEW intent.
		String code = TestDevice.linkCode(activationPage);
		login = new Intent(Intent.ACTION_VIEW, Uri.parse(backend.getUrl() + "/app/activated?code=" + code + "&name=Phone"));
		// the backend's return link opens the login screen
		assertEquals(LoginActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(login, 0).activityInfo.name);
		ActivityController<LoginActivity> loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup();
		settle();
		assertTrue(loginScreen.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(loginScreen.get()).getResultCode());
		// Robolectric does not pass results between separately built activities, so the login
		// screen's OK is delivered to the main screen by hand.
		shadowOf(main.get()).receiveResult(shadowOf(main.get()).peekNextStartedActivity(), Activity.RESULT_OK, null);
		settle();
		return main;
	}

	@Test
	public void signingInFromTheStartOpensAMapFromTheLocalServer() throws Exception {
		ActivityController<MainActivity> main = signedIn(backend.getUrl() + "/app/activate/mobile");
		String url = loadedUrl(main.get());
		assertNotNull(url);
		assertTrue(url, url.startsWith("http://127.0.0.1:") && !url.startsWith(backend.getUrl()) && url.contains("map.html"));
	}

	/** Signs in to an account with a saved map, made on another device, and follows its app link (or a short link to it). */
	private ActivityController<MainActivity> mapOpenedByLink(String[] mapId, boolean shortLink) throws Exception {
		TestDevice other = new TestDevice(folder.newFolder());
		UserAccount account = other.signIn(backend.getUrl() + "/app/activate/mobile");
		// The map is made and pushed on the other device; the backend id that the push returns
		// goes into mapId[0] for the caller.
		String made = other.api("POST", "/api/v1/acct/" + account.getId() + "/CollaborativeMap", "{\"properties\":{\"title\":\"Ridge\"}}").getString("id");
		mapId[0] = other.api.pushPendingMap(other.dao.getAccountObject(CollaborativeMap.class, made)).getId();
		// A signed activation page from the other device signs the main screen into the same
		// account.
		Pair<String, StringBuilder> page = other.api.generateSignedAPIURL("GET", backend.getUrl(), "/app/activate/mobile", null);
		ActivityController<MainActivity> main = signedIn(page.getFirst() + "?" + page.getSecond());
		// Before the link is followed, the loaded page must not already show the map.
		assertFalse(loadedUrl(main.get()), loadedUrl(main.get()).contains(mapId[0]));

		// The link carries the id in lower case, while the callers check the loaded URL for the id
		// in its original case.
		String link = backend.getUrl() + "/m/" + mapId[0].toLowerCase();
		if (shortLink) {
			other.api("POST", "/api/v1/acct/" + account.getId() + "/ShortLink", "{\"properties\":{\"url\":\"" + link + "\"}}");
			other.api.pushPendingSyncItems();
			// The short link's public id is the new id given in the ShortLink's id-change event
			// after the push.
			link = backend.getUrl() + "/l/" + other.events(AccountObjectIdChangeEvent.class).stream().filter(e -> e.type == ShortLink.class).findFirst().get().newId;
		}
		// The link reaches the running main screen as a new VIEW intent.
		main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		settle();
		return main;
	}

	@Test
	public void followingAnAppLinkOpensThatMap() throws Exception {
		String[] mapId = new String[1];
		ActivityController<MainActivity> main = mapOpenedByLink(mapId, false);
		assertTrue(loadedUrl(main.get()), loadedUrl(main.get()).contains(mapId[0]));
	}

	@Test
	public void followingAShortLinkOpensTheMapItNames() throws Exception {
		String[] mapId = new String[1];
		ActivityController<MainActivity> main = mapOpenedByLink(mapId, true);
		assertTrue(loadedUrl(main.get()), loadedUrl(main.get()).contains(mapId[0]));
	}

	@Test
	public void closingTheMapFromTheDrawerOpensTheStartupMapAgain() throws Exception {
		String[] mapId = new String[1];
		ActivityController<MainActivity> main = mapOpenedByLink(mapId, false);
		// The home button opens the navigation drawer at the start edge.
		shadowOf(main.get()).clickMenuItem(android.R.id.home);
		settle();
		DrawerLayout drawer = main.get().findViewById(R.id.drawer_layout);
		assertTrue(drawer.isDrawerOpen(Gravity.START));
		TextView row = row(laidOut(main.get().findViewById(R.id.nav_list)), main.get().getString(R.string.nav_close_map));
		assertNotNull(row);
		row.performClick();
		settle();
		assertFalse(drawer.isDrawerOpen(Gravity.START));
		// After the drawer row is clicked, the drawer is closed and the linked map is no longer
		// loaded.
		assertFalse(loadedUrl(main.get()), loadedUrl(main.get()).contains(mapId[0]));
	}

	@Test
	public void savingTheMapFromTheDrawerKeepsItOpenOnceItIsPushed() throws Exception {
		ActivityController<MainActivity> main = signedIn(backend.getUrl() + "/app/activate/mobile");
		// A marker drawn on the unsaved map, as the page keeps it.
		String marker = "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[-120.1,38.5]},\"properties\":{\"class\":\"Marker\",\"label\":\"Camp\"}}]}";
		// Stores the marker as the draft of the unsaved map before the save is started from the
		// drawer.
		app().injector.openMapOptionsService().saveDraftConfig(RuntimeProperties.getJSONProvider().getJSONObject(marker));
		shadowOf(main.get()).clickMenuItem(android.R.id.home);
		settle();
		row(laidOut(main.get().findViewById(R.id.nav_list)), main.get().getString(R.string.nav_save_map)).performClick();
		settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.title)).setText("Ridge");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// The page answers the app's request for its state (Robolectric's WebView runs no script).
		WebView webView = ReflectionHelpers.getField(main.get(), "webView");
		// The app's last script evaluation is answered by hand with the page's state, holding the
		// marker.
		shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"state\":" + marker + "}");
		settle();
		// Waits up to 100 times 50 ms, about 5 s, for the pushed map to reach SYNCED, then up to
		// 10 settle rounds for the page to switch to it.
		for (int i = 0; i < 100 && app().getDAO().getAccountObjectsByState(CollaborativeMap.class, AccountObject.State.SYNCED).isEmpty(); i++) Thread.sleep(50);
		String saved = app().getDAO().getAccountObjectsByState(CollaborativeMap.class, AccountObject.State.SYNCED).get(0).getId();
		for (int i = 0; i < 10 && !loadedUrl(main.get()).contains(saved); i++) settle();
		assertTrue(loadedUrl(main.get()), loadedUrl(main.get()).contains(saved));
	}

	@Test
	public void sharingMyLocationStartsOnceLocationIsAllowed() throws Exception {
		ActivityController<MainActivity> main = signedIn(backend.getUrl() + "/app/activate/mobile");
		// Location is denied first, so starting to share has to request the permission.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		hostLocationService();
		// The page asks the app to share, as its sharing dialog does.
		IJSONObject request = RuntimeProperties.getJSONProvider().getJSONObject("{\"method\":\"POST\",\"url\":\"/api/v1/app/location/sharing-start\",\"params\":{}}");
		request.getJSONObject("params").put("json", "{\"name\":\"Jo\",\"recipients\":[\"team@example.org\"]}");
		// The request answers 200 while the permission request is still outstanding.
		assertEquals(200, app().injector.appService().handleUrl(request).getStatus());
		settle();
		ShadowActivity.PermissionsRequest asked = shadowOf(main.get()).getLastRequestedPermission();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// The grant is simulated by calling the permission callback with the request code the
		// screen used.
		main.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		settle();
		// the page reads what is shared from the app's status
		assertEquals("[\"team@example.org\"]", app().injector.gpsService().getStatus().getJSONObject("sharing").getJSONArray("recipients").toString());
		// Ends the sharing that this test started.
		app().injector.gpsService().sharingStop();
	}
}
