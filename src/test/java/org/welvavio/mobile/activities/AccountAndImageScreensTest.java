/*
 * Drives the image viewer, account details and team join screens over the app and backend that
 * ScreensFixture provides. Each test signs in first and prepares data through the injector's
 * services or the DAO. It then builds the screen from its intent and calls settle after each
 * action. Last, it checks views, started intents, dialogs and stored state. The photo helper saves
 * a media record and its PNG before it makes the viewer payload, and viewer opens the screen on
 * that payload.
 */
package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.mapobject.BackendMediaService;
import org.welvavio.common.model.DownstreamBackendMediaObject;
import org.welvavio.common.model.FolderItem;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.R;
import org.welvavio.mobile.viewmodel.FolderItemViewModel;

@RunWith(RobolectricTestRunner.class)
public class AccountAndImageScreensTest extends ScreensFixture {

	/**
	 * A 40 by 30 RGB image encoded as PNG; the viewer test checks the 40.
	 */
	private static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** A photo M1 on this device, as the camera leaves it or a sync brings it; the media viewer's payload. */
	private static String photo(DownstreamBackendMediaObject.State state) throws Exception {
		// The record is filled from GeoJSON with id M1 and filename photo.png, then given the
		// requested state before it is saved.
		DownstreamBackendMediaObject media = new DownstreamBackendMediaObject();
		media.fromGeoJSON(RuntimeProperties.getJSONProvider().getJSONObject(
				"{\"id\":\"M1\",\"properties\":{\"filename\":\"photo.png\",\"format\":\"png\"}}"));
		media.setState(state);
		app().getDAO().saveGenericObject(media);
		// The image bytes are stored as the ORIGINAL for M1.
		app().injector.backendMediaService().persistMediaDataToStorage("M1", png(), BackendMediaService.ORIGINAL);
		// Index 0 of a count of 1, which the viewer titles 1/1.
		return app().injector.mediaService().getMediaViewerPayload(0, 1, "M1").toString();
	}

	private static ImageActivity viewer(String payload) throws Exception {
		// The payload travels as the intent's payload extra; settle lets the screen finish
		// loading.
		ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, new Intent().putExtra("payload", payload)).setup().get();
		settle();
		return activity;
	}

	@Test
	public void mediaViewerShowsThePhotoAndSharesIt() throws Exception {
		signIn();
		ImageActivity activity = viewer(photo(DownstreamBackendMediaObject.State.SYNCED));
		// Index 0 is shown as 1, out of 1 item.
		assertEquals("1/1", activity.getTitle().toString());
		Drawable shown = ((ImageView) activity.findViewById(R.id.image)).getDrawable();
		assertNotNull(shown);
		// Matches the 40-pixel width of the image from png().
		assertEquals(40, shown.getIntrinsicWidth());

		assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
		// Share goes through a chooser that wraps the send intent.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("photo.png", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The photo is shared by content URI, with its filename as the subject.
		assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
	}

	@Test
	public void aPhotoMissingOnTheDeviceIsFetchedFromTheBackendFirst() throws Exception {
		signIn();
		// PENDING first, then pushed, so the backend holds a copy to fetch.
		String payload = photo(DownstreamBackendMediaObject.State.PENDING);
		assertEquals("", app().injector.mediaService().pushMedia("M1"));
		File local = new File(app().injector.backendMediaService().getLocalMediaPath("M1"));
		// The delete must succeed, or the existence check below would pass without any fetch.
		assertTrue(local.delete());

		ImageActivity activity = viewer(payload);
		// The file is back on the device once the viewer has settled.
		assertTrue(local.exists());
		assertNotNull(((ImageView) activity.findViewById(R.id.image)).getDrawable());
		// the waiting dialog came and went, and no alert followed it
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aQRCodeShowsFromItsBytesWithoutShare() throws Exception {
		String accountId = signIn();
		// A QR payload for a user track T1 named Ridge in the signed-in account.
		IJSONObject qr = app().injector.accountObjectsService().getQRCodePayload(null,
				new FolderItemViewModel(FolderItem.Type.UserTrack, "Ridge", "T1", accountId));
		ImageActivity activity = viewer(qr.toString());
		assertEquals("QR Code", activity.getTitle().toString());
		assertNotNull(((ImageView) activity.findViewById(R.id.image)).getDrawable());
		// A QR code gets no share item.
		assertFalse(((Toolbar) activity.findViewById(R.id.top_app_bar)).getMenu().findItem(R.id.share).isVisible());
	}

	@Test
	public void accountDetailsShowTheAccountSyncAndSignOut() throws Exception {
		signIn();
		// the last sync is long past
		UserAccount account = app().getDAO().getOfflineAccount();
		// A last sync 1 millisecond past the epoch, saved before the screen opens.
		account.setLastSync(1L);
		app().getDAO().saveAccount(account, true);
		AccountDetailsActivity activity = Robolectric.buildActivity(AccountDetailsActivity.class).setup().get();
		settle();
		assertEquals(account.getEmail(), ((TextView) activity.findViewById(R.id.account_name)).getText().toString());
		assertTrue(((TextView) activity.findViewById(R.id.update_time)).getText().toString().contains("Synced with "));

		// The sync runs against the backend; settle lets it finish.
		activity.findViewById(R.id.sync_button).performClick();
		settle();
		assertTrue(activity.findViewById(R.id.sign_out_button).isEnabled());
		// The sync moved the last-sync time past 1, and no dialog was shown for it.
		assertTrue(app().getDAO().getOfflineAccount().getLastSync() > 1L);
		assertNull(ShadowDialog.getLatestDialog());

		// With no unsynced maps, sign-out asks nothing: the account is removed, LoginActivity
		// starts and this screen finishes.
		activity.findViewById(R.id.sign_out_button).performClick();
		settle();
		assertNull(app().getDAO().getOfflineAccount());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void signOutWarnsOfMapsNotSyncedYetAndCancelKeepsTheAccount() throws Exception {
		String accountId = signIn();
		// A map made locally and not synced, which sign-out then names in its warning.
		app().injector.accountObjectsService().createMap("Ridge", accountId, null, null, null);
		AccountDetailsActivity activity = Robolectric.buildActivity(AccountDetailsActivity.class).setup().get();
		settle();
		activity.findViewById(R.id.sign_out_button).performClick();
		settle();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Signing out may lose updated data for your map: Ridge. Do you want to continue without syncing this map?",
				((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		// The negative button cancels the sign-out.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertTrue(activity.findViewById(R.id.sign_out_button).isEnabled());
		assertNotNull(app().getDAO().getOfflineAccount());
	}

	@Test
	public void aPhotoPointOnAMapKeepsItsPhotoAndUploadsIt() throws Exception {
		String mapId = syncedMap(signIn(), "Ridge");
		// the camera's photo, as the map screen hands it over, then the point the page saves for it
		String media = app().injector.mediaService().acceptCapturedMedia(png(), "photo.png", "UTC").getJSONObject("media").getString("id");
		// The camera's photo is accepted with time zone UTC, and its media id ties the point to
		// it; the request is what the page sends: a POST to the map's MapMediaObject route with
		// the feature in the json parameter.
		IJSONObject request = RuntimeProperties.getJSONProvider().getJSONObject("{\"method\":\"POST\",\"url\":\"/api/v1/map/" + mapId + "/MapMediaObject\",\"params\":{}}");
		request.getJSONObject("params").put("json", "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[-120.1,38.5]},\"properties\":{\"class\":\"MapMediaObject\",\"backendMediaId\":\"" + media + "\"}}");
		assertEquals(200, app().injector.appService().handleUrl(request).getStatus());

		app().injector.mediaService().syncAllStuckMedia();
		// The upload finishes in the background, so the state is polled up to 100 times at 50 ms,
		// about 5 seconds, before the final check.
		for (int i = 0; i < 100 && app().injector.backendMediaService().getBackendMediaObject(media).getState() != DownstreamBackendMediaObject.State.SYNCED; i++) Thread.sleep(50);
		assertEquals(DownstreamBackendMediaObject.State.SYNCED, app().injector.backendMediaService().getBackendMediaObject(media).getState());
	}

	@Test
	public void aTeamJoinLinkJoinsTheAccountToTheTeam() throws Exception {
		signIn();
		String[] link = backend.addTeam("Rescue").split("/");
		TeamJoinActivity join = Robolectric.buildActivity(TeamJoinActivity.class,
				new Intent().putExtra("groupId", link[4]).putExtra("groupJoinCode", link[6])).setup().get();
		WebView web = join.findViewById(R.id.webview);
		// the web view's part: the signed login sends it on, signed in, to the team's signup page, whose script reports to the app
		HttpURLConnection login = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the Location and the session cookie of the login reply
		// can be read.
		login.setInstanceFollowRedirects(false);
		// Location is resolved against the backend URL, so a relative path works.
		HttpURLConnection signup = (HttpURLConnection) new URL(new URL(backend.getUrl()), login.getHeaderField("Location")).openConnection();
		signup.setRequestProperty("Cookie", login.getHeaderField("Set-Cookie").split(";")[0]);
		// The signup page's script calls nativeBridge.onSuccess, and the next line makes that call
		// itself through the interface the web view registered.
		assertTrue(new String(signup.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("nativeBridge.onSuccess()"));
		ReflectionHelpers.callInstanceMethod(shadowOf(web).getJavascriptInterface("nativeBridge"), "onSuccess");
		settle();
		// the account synced and the main screen reloads; the team is a place to save maps
		assertTrue(shadowOf(join).getNextStartedActivity().getBooleanExtra("should_reload", false));
		// The new team follows the existing workspace, at index 1.
		IJSONArray workspaces = app().injector.accountService().getWorkspaces(true).getJSONArray("workspaces");
		assertEquals(2, workspaces.size());
		assertEquals("Rescue", workspaces.getJSONObject(1).getString("alias"));
	}
}
