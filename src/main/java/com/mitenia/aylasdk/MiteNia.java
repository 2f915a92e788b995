/*
 * Holds the one SDK instance made by initialize: the app's settings, a shared Gson, and the
 * connectivity watcher, which registers its network callback with the settings' context as it is
 * built. Other classes reach these through sharedInstance(), so initialize has to run first.
 */
package com.mitenia.aylasdk;

import android.content.Context;

import com.mitenia.aylasdk.util.ServiceUrls;
import com.google.gson.Gson;

/**
 * The SDK's entry point: the app initializes it once with its settings.
 */
public class MiteNia {
    private static MiteNia sharedInstance;

    private final AylaSystemSettings systemSettings;
    private final Gson gson = new Gson();
    private final AylaConnectivity connectivity;

    private MiteNia(AylaSystemSettings systemSettings) {
        this.systemSettings = systemSettings;
        this.connectivity = new AylaConnectivity(systemSettings.context);
    }

    public static synchronized void initialize(AylaSystemSettings systemSettings) {
        // Each call replaces the instance and builds another AylaConnectivity, which registers one
        // more network callback.
        sharedInstance = new MiteNia(systemSettings);
    }

    /**
     * Null until initialize has run.
     */
    public static synchronized MiteNia sharedInstance() {
        return sharedInstance;
    }

    public Context getContext() {
        return systemSettings.context;
    }

    public AylaSystemSettings getSystemSettings() {
        return systemSettings;
    }

    public Gson getGson() {
        return gson;
    }

    public AylaConnectivity getConnectivity() {
        return connectivity;
    }

    /**
     * The settings' base URL of the service followed by the path.
     */
    public String getServiceUrl(ServiceUrls.CloudService service, String path) {
        return systemSettings.serviceUrls.get(service) + path;
    }
}
