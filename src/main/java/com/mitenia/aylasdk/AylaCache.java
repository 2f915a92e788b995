package com.mitenia.aylasdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the session's values in SharedPreferences, so they outlive a restart.
 */
public class AylaCache {
    private static final String PREFERENCES_NAME = "com.mitenia.aylasdk.cache";
    private final SharedPreferences preferences;

    public AylaCache(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Saving null removes the key.
     */
    public void save(String key, String value) {
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, value).apply();
        }
    }

    public String getData(String key) {
        return preferences.getString(key, null);
    }
}
