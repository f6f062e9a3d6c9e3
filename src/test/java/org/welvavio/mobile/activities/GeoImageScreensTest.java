package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import org.welvavio.base.util.Formatting;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.MobileWebRequest;
import org.welvavio.compatibility.MobileWebSession;
import org.welvavio.mobile.R;
import org.welvavio.standin.OfflineFiles;

@RunWith(RobolectricTestRunner.class)
public class GeoImageScreensTest extends ScreensFixture {
	/**
	 * Id of the installed map sheet; pickedGeoImage sets it and awaitSaved uses it to build the
	 * saved file's name.
	 */
	private String image;

	/** Saves a map sheet to a signed-in account, picks it from the list and opens its details. */
	private GeoImageDetailsActivity pickedGeoImage() throws Exception {
		image = OfflineFiles.install(backend).addGeoImage("Quad", new double[] {-119.6, 38.4, -119.4, 38.6});
		String account = signIn();
		// the map page saves a map sheet to the account through the app's API
		IJSONObject request = RuntimeProperties.getJSONProvider().getJSONObject("{\"method\":\"POST\",\"url\":\"/api/v1/acct/" + account + "/UserGeoImage\",\"params\":{}}");
		request.getJSONObject("params").put("json", "{\"properties\":{\"title\":\"Quad\",\"backendImageId\":\"" + image + "\"}}");
		// A 200 means the account now holds the sheet, which the picker's sync below needs in
		// order to list it.
		assertEquals(200, app().injector.requestDispatcher().dispatch(MobileWebRequest.fromJSON(request, new MobileWebSession())).getStatus());

		GeoImagePickerActivity picker = Robolectric.buildActivity(GeoImagePickerActivity.class).setup().get();
		// The sync runs through the menu item; settle() and laidOut then give the list child
		// views, so the row can be found and clicked at position 0.
		shadowOf(picker).clickMenuItem(R.id.sync);
		settle();
		ListView list = laidOut((ListView) picker.findViewById(R.id.list));
		assertNotNull(row(list, "Quad"));
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Robolectric does not launch the started activity, so its intent is replayed into a
		// details activity built here.
		Intent details = shadowOf(picker).getNextStartedActivityForResult().intent;
		GeoImageDetailsActivity screen = Robolectric.buildActivity(GeoImageDetailsActivity.class, details).setup().get();
		settle();
		// A sheet freshly picked starts as not saved, so any later "Saved to device" can only come
		// from the download.
		assertEquals("Not saved to device", state(screen));
		return screen;
	}

	private static String state(GeoImageDetailsActivity screen) {
		return ((TextView) screen.findViewById(R.id.offline)).getText().toString();
	}

	private File awaitSaved(GeoImageDetailsActivity screen) throws Exception {
		// Polls for up to 20 settle rounds and stops as soon as the status reads saved; the
		// assertion after it fails if the download is still running.
		for (int i = 0; i < 20 && !state(screen).equals("Saved to device"); i++) settle();
		assertEquals("Saved to device", state(screen));
		// The saved file is named geoimage-<image id>.mbtiles and lives in the first tile storage
		// folder.
		File saved = new File(app().injector.fileProvider().getTileStorageFolders().get(0), "geoimage-" + image + ".mbtiles");
		assertTrue(saved.exists());
		return saved;
	}

	@Test
	public void pickingAGeoImageAndDownloadingItSavesItToTheDevice() throws Exception {
		GeoImageDetailsActivity screen = pickedGeoImage();
		shadowOf(screen).clickMenuItem(R.id.download);
		// the size shown beforehand is the file's
		assertEquals(Formatting.humanReadableBytes(awaitSaved(screen).length()), ((TextView) screen.findViewById(R.id.downloadable_size)).getText().toString());
	}

	@Test
	public void onCellularTheDownloadAsksFirstAndConfirmingAllowsCellular() throws Exception {
		GeoImageDetailsActivity screen = pickedGeoImage();
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
		shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
		shadowOf(cellular).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		// The active network now reports cellular transport with internet capability, which is the
		// case that makes the download ask first.
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), cellular);

		shadowOf(screen).clickMenuItem(R.id.download);
		settle();
		// Right after the menu click, nothing has been saved, because the download waits on the
		// dialog.
		assertEquals("Not saved to device", state(screen));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("unless connected to Wi-Fi"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// Confirming changes the offline setting for allowed networks to "any", and the download
		// then goes ahead.
		assertEquals("any", app().injector.mobileSettingsProvider().getOffline().getAllowedNetworks());
		awaitSaved(screen);
	}
}
