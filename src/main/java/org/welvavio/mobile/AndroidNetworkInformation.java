/*
 * Answers the app's network questions from Android's ConnectivityManager, asking about the current
 * active network on every call rather than caching it. The constructor registers a default-network
 * callback that runs every change listener when a network appears, is lost or changes
 * capabilities; setOfflineForced runs them too. The forced-offline flag is the only stored state.
 * It makes isOffline true whatever the connection, so canMakeGeneralRequest, canMakeCheapRequest
 * and canMakeTileRequest all answer false while it is set.
 */
package org.welvavio.mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.offline.NetworkInformation;

/**
 * What the device's network allows, read from Android's connectivity service on each call. The
 * user's "work offline" switch (setOfflineForced) overrides a live connection.
 */
@Singleton
public class AndroidNetworkInformation implements NetworkInformation {
    private final ConnectivityManager connectivity;
    /**
     * Copy-on-write, so a listener can be added while the callback thread is iterating; each
     * notification walks a snapshot.
     */
    private final List<Runnable> changeListeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile because setOfflineForced may run on any thread while isOffline is read on others.
     */
    private volatile boolean offlineForced;

    @Inject
    public AndroidNetworkInformation(Context context) {
        this.connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivity.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                notifyListeners();
            }

            @Override
            public void onLost(Network network) {
                notifyListeners();
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                notifyListeners();
            }
        });
    }

    /**
     * The listener runs on the connectivity callback's thread whenever the network or the offline
     * switch changes.
     */
    public void addChangeListener(Runnable listener) {
        changeListeners.add(listener);
    }

    private void notifyListeners() {
        for (Runnable listener : changeListeners) listener.run();
    }

    /**
     * Null when there is no active network, or when Android reports no capabilities for it.
     * Callers treat null as no transport and no internet.
     */
    private NetworkCapabilities capabilities() {
        Network network = connectivity.getActiveNetwork();
        return network == null ? null : connectivity.getNetworkCapabilities(network);
    }

    private boolean hasTransport(int transport) {
        NetworkCapabilities capabilities = capabilities();
        return capabilities != null && capabilities.hasTransport(transport);
    }

    @Override
    public boolean canMakeGeneralRequest() {
        return !isOffline();
    }

    @Override
    public boolean canMakeCheapRequest() {
        // Cheap means online and unmetered: Wi-Fi that Android marks unmetered passes, while a
        // metered cellular link fails.
        return canMakeGeneralRequest() && !isConnectionExpensive();
    }

    @Override
    public boolean canMakeTileRequest() {
        return !isOffline();
    }

    @Override
    public boolean isOffline() {
        // For example, with the switch on, Wi-Fi still counts as offline; with it off, an active
        // network lacking the INTERNET capability also counts as offline.
        return offlineForced || !isConnectionAvailable();
    }

    @Override
    public boolean isOnline() {
        return !isOffline();
    }

    @Override
    public boolean isSatellite() {
        return hasTransport(NetworkCapabilities.TRANSPORT_SATELLITE);
    }

    @Override
    public boolean isConnectionAvailable() {
        NetworkCapabilities capabilities = capabilities();
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    @Override
    public boolean isConnectionExpensive() {
        // Reads metering straight from Android and ignores the forced-offline switch.
        return connectivity.isActiveNetworkMetered();
    }

    @Override
    public boolean isCellular() {
        return hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    @Override
    public boolean isOfflineForced() {
        return offlineForced;
    }

    @Override
    public void setOfflineForced(boolean offlineForced) {
        // When the switch changes, listeners run on the caller's thread, not the connectivity
        // callback's thread.
        this.offlineForced = offlineForced;
        notifyListeners();
    }
}
