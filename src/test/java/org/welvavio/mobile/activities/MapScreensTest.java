/*
 * Robolectric tests of the map picker and map details screens, run against the backend the fixture
 * starts and an app signed in to it. The first test follows a synced map from a tap in the picker
 * to the main screen's WebView. The second checks the link the details screen shows and the one it
 * shares read-only. Each step is followed by settle(), so background work and posted main-looper
 * tasks finish before anything is asserted.
 */
package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import org.welvavio.mobile.R;

@RunWith(RobolectricTestRunner.class)
public class MapScreensTest extends ScreensFixture {

	@Test
	public void aPickedMapOpensFromItsDetailsOnTheMainScreen() throws Exception {
		String accountId = signIn();
		String mapId = syncedMap(accountId, "Ridge");
		// The picker gets the account id and a title as a JSON payload extra.
		Intent start = new Intent().putExtra("payload", "{\"id\":\"" + accountId + "\",\"title\":\"Maps\"}");
		ActivityController<MapPickerActivity> picker = Robolectric.buildActivity(MapPickerActivity.class, start).setup();
		settle();
		// Without layout the list makes no rows, so getChildAt(0) would be null.
		ListView list = laidOut((ListView) picker.get().findViewById(R.id.list));
		// A fresh account holds only the map synced above.
		assertEquals(1, list.getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);

		// A tap ends the picker with a result instead of starting a screen.
		assertTrue(picker.get().isFinishing());
		Intent result = shadowOf(picker.get()).getResultIntent();
		assertEquals("map/open", result.getStringExtra("action"));
		// The payload is the map id as a JSON string literal, hence the added quotes.
		assertEquals("\"" + mapId + "\"", result.getStringExtra("payload"));

		// The map's details open it on the main screen.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent start2 = new Intent().putExtra("payload", "{\"map\":\"" + mapId + "\",\"canOpen\":true}");
		MapDetailsActivity details = Robolectric.buildActivity(MapDetailsActivity.class, start2).setup().get();
		settle();
		details.findViewById(R.id.open_button).performClick();
		// Robolectric launches nothing by itself, so the intent the details screen started is
		// handed to the running main screen as a new intent.
		main.newIntent(shadowOf(details).getNextStartedActivity());
		settle();
		assertTrue(loadedUrl(main.get()), loadedUrl(main.get()).contains(mapId));
	}

	@Test
	public void aSyncedMapsDetailsShareItsLink() throws Exception {
		String mapId = syncedMap(signIn(), "Ridge");
		Intent start = new Intent().putExtra("payload", "{\"map\":\"" + mapId + "\",\"canOpen\":true}");
		ActivityController<MapDetailsActivity> details = Robolectric.buildActivity(MapDetailsActivity.class, start).setup();
		settle();
		// The expected link is the backend's URL, then "/m/", then the map id.
		String link = backend.getUrl() + "/m/" + mapId;
		assertEquals(link, ((TextView) details.get().findViewById(R.id.link)).getText().toString());
		assertEquals("Your account", ((TextView) details.get().findViewById(R.id.account)).getText().toString());

		assertTrue(shadowOf(details.get()).clickMenuItem(R.id.share));
		settle();
		// The owner of a map shared by link may share it read-only without an access code.
		View read = row(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Read");
		while (!(read.getParent() instanceof ListView)) read = (View) read.getParent();
		// The walk up stops at the list's direct child, which is the view that performItemClick
		// and getPositionForView need.
		ListView types = (ListView) read.getParent();
		types.performItemClick(read, types.getPositionForView(read), 0);
		settle();
		Intent chooser = shadowOf(details.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is the bare link shown above, with no access code.
		assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
