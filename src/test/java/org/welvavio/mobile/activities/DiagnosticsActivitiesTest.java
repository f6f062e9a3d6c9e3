/*
 * Robolectric tests drive two diagnostics screens: the list of pending media uploads, with its
 * per-row retry, and the GPS diagnostics screen, which is fed a simulated fix through a location
 * service bound by hand. settle() alternates short real sleeps with draining the main looper, so
 * work done on other threads and posted back to the main thread is applied before each assertion.
 * In the GPS test, the service must be registered for binding before the activity is set up,
 * because setup is when the screen binds to it.
 */
package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import org.welvavio.common.model.DownstreamBackendMediaObject;
import org.welvavio.mobile.CTApplication;
import org.welvavio.mobile.R;
import org.welvavio.mobile.location.AndroidLocationService;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsActivitiesTest {

	/**
	 * Runs 20 rounds of a 50 ms sleep followed by an idle of the main looper, about one second in
	 * all, so results posted from background threads run before the caller asserts.
	 */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void retryOfStuckUploadReportsWhyItFailedAndKeepsTheRow() throws Exception {
		CTApplication app = (CTApplication) RuntimeEnvironment.getApplication();
		DownstreamBackendMediaObject media = new DownstreamBackendMediaObject();
		// The id M1 and filename photo.jpg are what the bound row is later checked against.
		media.fromGeoJSON(org.welvavio.base.util.RuntimeProperties.getJSONProvider().getJSONObject(
				"{\"id\":\"M1\",\"properties\":{\"filename\":\"photo.jpg\"}}"));
		// The media is saved before the screen is built, so the screen's first load already finds
		// it, which gives the count of 1 below.
		media.setState(DownstreamBackendMediaObject.State.PENDING);
		app.getApp().getDAO().saveGenericObject(media);

		PhotowaypointsDiagnosticsActivity activity = Robolectric.buildActivity(PhotowaypointsDiagnosticsActivity.class).setup().get();
		settle();
		RecyclerView list = activity.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getItemCount());
		// A view holder is created and bound straight from the adapter, so the row's views can be
		// read and clicked without waiting for the list to lay out children.
		RecyclerView.ViewHolder row = list.getAdapter().onCreateViewHolder(list, 0);
		((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(row, 0);
		assertEquals("photo.jpg", ((TextView) row.itemView.findViewById(R.id.filename)).getText().toString());

		// The retry's failure surfaces as an alert dialog only after settle() lets the sync
		// attempt finish.
		row.itemView.findViewById(R.id.sync_button).performClick();
		settle();
		// Nobody is signed in, so the backend refuses the details and the upload stays stuck.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Error syncing media: "));
		assertEquals(1, list.getAdapter().getItemCount());
	}

	@Test
	public void gpsDiagnosticsReportsAFedFix() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Location permission and an enabled GPS provider let the service request GPS updates, so
		// simulateLocation below reaches it.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// the host's part: Robolectric creates no bound service by itself
		AndroidLocationService service = Robolectric.buildService(AndroidLocationService.class).create().get();
		// Any bindService for this component now receives this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AndroidLocationService.class), service.onBind(null));

		ActivityController<GpsDiagnosticActivity> screen = Robolectric.buildActivity(GpsDiagnosticActivity.class).setup();
		GpsDiagnosticActivity activity = screen.get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(46.5);
		fix.setLongitude(7.25);
		fix.setAccuracy(4f);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(fix);
		settle();

		String report = ((TextView) activity.findViewById(R.id.debug_text)).getText().toString();
		// The fix is reported with four decimals per coordinate and one for accuracy: 46.5 becomes
		// 46.5000, 7.25 becomes 7.2500 and 4f becomes 4.0m.
		assertTrue(report, report.contains("GPS Provider: 46.5000,7.2500 +/-4.0m"));

		// away and back: one airplane-mode receiver stays, and tracking another part began goes on
		screen.pause().stop();
		// A second client of the same service starts tracking while the screen is stopped, so the
		// screen's own stop and restart must leave that client's tracking running.
		AndroidLocationService.Client other = (AndroidLocationService.Client) service.onBind(null);
		other.startTracking(5000, false);
		screen.start().resume();
		settle();
		// Exactly one receiver for airplane-mode changes is expected, so resuming after a stop
		// must not register a second one.
		assertEquals(1, shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.getIntentFilter().hasAction(Intent.ACTION_AIRPLANE_MODE_CHANGED)).count());
		screen.pause();
		assertTrue(other.isTracking());
	}
}
