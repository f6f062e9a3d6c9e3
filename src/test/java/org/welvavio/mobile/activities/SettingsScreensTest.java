/*
 * Robolectric tests of the settings screens and two diagnostics screens. Each test builds a
 * screen, acts as a user would, and then checks what was kept: spinner choices and a map display
 * switch read back by a fresh activity, a tile cache entry that survives a cancelled clear, a sync
 * action with nothing queued, and the GPS report after a refused location permission. Night mode
 * lives in a static field of AppCompatDelegate. It outlives a test, so resetNightMode puts it back
 * after each test.
 */
package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import org.welvavio.mobile.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest extends ScreensFixture {
	@After
	public void resetNightMode() {
		// The static is written through reflection. The night mode test also calls this part-way
		// through, to show that the mode comes back from saved settings.
		ReflectionHelpers.setStaticField(AppCompatDelegate.class, "defaultNightMode", AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
	}

	/** Picks option index in a settings spinner, as a tap does: the spinner tells its listener on layout. */
	private static void choose(Activity activity, int id, int index) throws InterruptedException {
		Spinner spinner = activity.findViewById(id);
		// setSelection alone does not reach the listener.
		spinner.setSelection(index);
		// The listener is told during layout, and settle then lets the save run.
		laidOut(spinner);
		settle();
	}

	@Test
	public void nightModeAndUnitsChangedInSettingsAreKept() throws Exception {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Index 1 in each spinner is the choice read back below: "Dark" for night mode, "Metric"
		// for units.
		choose(activity, R.id.night_mode, 1);
		choose(activity, R.id.units, 1);

		// The mode takes effect at once, not only at the next start.
		assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
		// A second activity shows what was saved, not what the first one still holds.
		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("Dark", ((Spinner) again.findViewById(R.id.night_mode)).getSelectedItem());
		assertEquals("Metric", ((Spinner) again.findViewById(R.id.units)).getSelectedItem());
		resetNightMode();
		// With the static cleared, the application's onCreate has to set the mode again from the
		// saved choice.
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals("applied at the next start", AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
	}

	@Test
	public void displayValueChangedInMapSettingsIsKept() throws Exception {
		MapSettingsActivity activity = Robolectric.buildActivity(MapSettingsActivity.class).setup().get();
		((Switch) activity.findViewById(R.id.show_scalebar)).setChecked(false);

		// Unchecking alone is enough for the new activity to show the switch off, with no save
		// step.
		MapSettingsActivity again = Robolectric.buildActivity(MapSettingsActivity.class).setup().get();
		assertFalse(((Switch) again.findViewById(R.id.show_scalebar)).isChecked());
	}

	@Test
	public void clearingTheCacheCanBeCalledOff() throws Exception {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// One tile is seeded under the key "10/1/2" so the test can check whether it survives.
		app().injector.localTileProvider().putInCache("10/1/2", new byte[] {1});
		activity.findViewById(R.id.clear_cache).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Clear tile cache?", shadowOf(confirm).getMessage().toString());
		// The negative button calls the clear off.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		// The seeded entry still holds its single byte.
		assertEquals(1, app().injector.localTileProvider().getFromCache("10/1/2").get().length);
	}

	@Test
	public void retryAllWithNothingStuckOnlyQueues() throws Exception {
		PhotowaypointsDiagnosticsActivity activity = Robolectric.buildActivity(PhotowaypointsDiagnosticsActivity.class).setup().get();
		settle();
		// The sync menu item retries all media, and the freshly set up app has none stuck.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.sync));
		settle();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Media is queued for sync."));
		// Nothing was stuck, so the list stays empty.
		assertEquals(0, ((RecyclerView) activity.findViewById(R.id.list)).getAdapter().getItemCount());
	}

	@Test
	public void gpsDiagnosticsReportsARefusedLocationPermission() throws Exception {
		GpsDiagnosticActivity activity = Robolectric.buildActivity(GpsDiagnosticActivity.class).setup().get();
		// The screen asks for location permission during setup, and the answer reuses that
		// request's code and permissions.
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		// Two results are passed, one denial for each permission the test expects to have been
		// asked.
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		settle();
		String report = ((TextView) activity.findViewById(R.id.debug_text)).getText().toString();
		assertTrue(report, report.contains("Permission: User denied access to location\n"));
		assertTrue(report, report.contains("Location permission not granted: -1"));
	}
}
