/*
 * Gives the connectivity service a cellular network with internet and checks that
 * AndroidNetworkInformation reports it online and cellular. It then forces offline and checks that
 * one change is announced and that requests are refused.
 */
package org.welvavio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The network state comes from Android's connectivity service; the user's offline switch
 * overrides a live connection and is announced to the listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidNetworkInformationTest {

	@Test
	public void offlineSwitchOverridesConnection() {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
		NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
		shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
		shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		// Attached to the active network so the connection looks live.
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

		AndroidNetworkInformation network = AndroidNetworkInformation_Factory.newInstance(context);
		assertTrue(network.isOnline());
		assertTrue(network.isCellular());
		assertTrue(network.canMakeTileRequest());

		AtomicInteger changes = new AtomicInteger();
		// Counts each change notification.
		network.addChangeListener(changes::incrementAndGet);
		network.setOfflineForced(true);
		// Exactly one notification for the one switch.
		assertEquals(1, changes.get());
		assertTrue(network.isOffline());
		// The forced state wins over the live cellular connection, for general requests and tile
		// requests alike.
		assertFalse(network.canMakeGeneralRequest());
		assertFalse(network.canMakeTileRequest());
	}
}
