/*
 * Ties one access token to a cache, a device manager and a V2 data stream manager, all built in
 * the constructor. Pause and resume go to the device manager first and then to the stream manager.
 * MiteNia must be initialized before a session is made, since the cache reads its context.
 */
package com.mitenia.aylasdk;

import com.mitenia.aylasdk.mqtt.AylaDSManagerV2;

/**
 * One signed-in user's session: made by the app with the user's access token.
 */
public class AylaSessionManager {
    private final String accessToken;
    private final AylaCache cache;
    private final AylaDeviceManager deviceManager;
    private final AylaDSManagerV2 dsManager;

    public AylaSessionManager(String accessToken) {
        this.accessToken = accessToken;
        this.cache = new AylaCache(MiteNia.sharedInstance().getContext());
        this.deviceManager = new AylaDeviceManager();
        // Built last, because the stream manager's constructor calls getDeviceManager() on this
        // session and registers with it.
        this.dsManager = new AylaDSManagerV2(this);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public AylaCache getCache() {
        return cache;
    }

    public AylaDeviceManager getDeviceManager() {
        return deviceManager;
    }

    public AylaDSManagerV2 getDSManager() {
        return dsManager;
    }

    public void onPause() {
        deviceManager.onPause();
        dsManager.onPause();
    }

    public void onResume() {
        deviceManager.onResume();
        dsManager.onResume();
    }
}
