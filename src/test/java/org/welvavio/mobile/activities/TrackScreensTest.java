/*
 * Robolectric tests of the track picker and track details screens. recordTrack finishes a
 * two-point recording through TrackRecorder. The first test shows a recording that could not be
 * saved while signed out, then saved and synced after sign-in. It then opens the track from the
 * picker, exports it as GPX through the FileProvider, and marks it shown. The shown track goes
 * back through the picker's result and is stored under "visible_tracks". The second test stops the
 * backend so the track cannot sync, and checks that export then shows an error and starts nothing.
 */
package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import org.welvavio.common.model.AccountObject;
import org.welvavio.compatibility.LogFactory;
import org.welvavio.mobile.R;
import org.welvavio.mobile.location.TrackRecorder;

@RunWith(RobolectricTestRunner.class)
public class TrackScreensTest extends ScreensFixture {

	/** Ends a recording as the GPS service ends it: the track is saved to the account. */
	private static void recordTrack() {
		TrackRecorder recorder = new TrackRecorder(null, "Ridge walk", app().getComponents(), LogFactory.getLogger(TrackScreensTest.class));
		// Two points whose timestamps are 60 000 ms apart. The second point's 46.51 and 7.93 are
		// looked for later in the GPX.
		recorder.append(46.5, 7.9, 1200.0, 1_700_000_000_000L);
		recorder.append(46.51, 7.93, 1250.0, 1_700_000_060_000L);
		recorder.persistTracks();
		recorder.finalizeTrack(true);
	}

	@Test
	public void pickingATrackShowsAndExportsIt() throws Exception {
		// a recording finished while signed out can't be saved; it is kept, and saved once signed in
		assertThrows(RuntimeException.class, TrackScreensTest::recordTrack);
		String accountId = signIn();
		// With an account present, the recording kept from the failed save is saved now.
		TrackRecorder.saveRecoveredTrack(app().getComponents());
		// the app's background sync gives the track the backend's id before the list shows it
		for (int i = 0; i < 200 && app().getDAO().getOfflineAccount().getTracks().get(0).getState() != AccountObject.State.SYNCED; i++) Thread.sleep(50);

		// The picker's payload carries a title and the account id.
		Intent start = new Intent().putExtra("payload", "{\"title\":\"Tracks\",\"id\":\"" + accountId + "\"}");
		ActivityController<TrackPickerActivity> picker = Robolectric.buildActivity(TrackPickerActivity.class, start).setup();
		settle();
		// The row is found by its text after the list is laid out, and is null if the track is
		// missing.
		TextView row = row(laidOut(picker.get().findViewById(R.id.list)), "Ridge walk");
		assertNotNull(row);
		// The row's info icon opens the track's details.
		((ViewGroup) ((ViewGroup) row.getParent().getParent()).findViewById(R.id.more_container)).getChildAt(0).performClick();
		// The details screen is started for a result. Its intent is kept so it can be handed back
		// through receiveResult later.
		Intent open = shadowOf(picker.get()).getNextStartedActivityForResult().intent;
		assertEquals(TrackDetailsActivity.class.getName(), open.getComponent().getClassName());
		ActivityController<TrackDetailsActivity> details = Robolectric.buildActivity(TrackDetailsActivity.class, open).setup();
		settle();
		assertEquals("Ridge walk", ((TextView) details.get().findViewById(R.id.track_title)).getText().toString());

		// Export as GPX: the track is synced first, then the file is shared through the FileProvider.
		shadowOf(details.get()).clickMenuItem(R.id.share);
		// Item 1 of the share dialog is the GPX export.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		settle();
		Intent chooser = shadowOf(details.get()).getNextStartedActivityForResult().intent;
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The file's URI authority is the package name plus ".fileprovider".
		assertEquals(details.get().getPackageName() + ".fileprovider", file.getAuthority());
		String gpx;
		// The file is read through the content resolver, as an app receiving the share would read
		// it.
		try (InputStream in = details.get().getContentResolver().openInputStream(file)) {
			gpx = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The export holds the title and the second point's values.
		assertTrue(gpx, gpx.contains("Ridge walk") && gpx.contains("46.51") && gpx.contains("7.93"));

		// Show puts the track on the map's layer list; back reports it to the picker, and the picker to the map.
		shadowOf(details.get()).clickMenuItem(R.id.show);
		// Back sets the details screen's result, and the test hands it to the picker as if the
		// platform delivered it.
		details.get().onBackPressed();
		Intent result = shadowOf(details.get()).getResultIntent();
		shadowOf(picker.get()).receiveResult(open, Activity.RESULT_OK, result);
		settle();
		picker.get().onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
		// The picker passes the change on to the map under this action.
		assertEquals("maps:tracks/updated_visible", shadowOf(picker.get()).getResultIntent().getStringExtra("action"));
		// The DAO is opened for these reads and closed right after.
		app().getDAO().open();
		String visible = app().getDAO().getSetting("visible_tracks", "[]");
		String code = app().getDAO().getOfflineAccount().getTracks().get(0).getCode();
		app().getDAO().close();
		// The setting is a JSON array of track codes, here only this track's code.
		assertEquals("[\"" + code + "\"]", visible);
	}

	@Test
	public void aTrackThatCannotBeSyncedIsNotExported() throws Exception {
		signIn();
		// The backend stops after sign-in, so the track is saved on the device but cannot sync.
		backend.stop();
		recordTrack();
		app().getDAO().open();
		String code = app().getDAO().getOfflineAccount().getTracks().get(0).getCode();
		app().getDAO().close();
		// The details screen's payload is the track code as a JSON string.
		ActivityController<TrackDetailsActivity> details = Robolectric.buildActivity(TrackDetailsActivity.class, new Intent().putExtra("payload", "\"" + code + "\"")).setup();
		settle();
		shadowOf(details.get()).clickMenuItem(R.id.share);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		settle();
		// The sync failure is shown as a dialog.
		assertNotNull(row(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Unable to sync track."));
		// No share chooser is started.
		assertNull(shadowOf(details.get()).getNextStartedActivity());
	}
}
