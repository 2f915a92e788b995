/*
 * Registers one default-network callback with the system ConnectivityManager when built and, each
 * time a network becomes available, calls networkAvailable on every registered listener.
 */
package com.mitenia.aylasdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Watches the network and tells its listeners when it is available again.
 */
public class AylaConnectivity {
    public interface AylaConnectivityListener {
        void networkAvailable();
    }

    /**
     * A copy-on-write set, because the callback walks it on the system's callback thread while
     * listeners can be added from elsewhere; adding the same listener twice keeps one entry.
     */
    private final Set<AylaConnectivityListener> listeners = new CopyOnWriteArraySet<>();

    public AylaConnectivity(Context context) {
        context.getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(
                new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        // Also runs when the first default network appears after registration, not
                        // only after a loss.
                        for (AylaConnectivityListener listener : listeners) {
                            listener.networkAvailable();
                        }
                    }
                });
    }

    public void registerListener(AylaConnectivityListener listener) {
        listeners.add(listener);
    }
}
