package com.fenrelio.smart;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide holder of the "fenrelio-sdk-prefs" store. init must run before any get or put,
 * otherwise prefs and appContext are null.
 */
class SdkPreferences {

    private static SdkPreferences instance = null;
    private SharedPreferences prefs;
    private Context appContext;

    private SdkPreferences() {
    }

    /**
     * Lazy creation without synchronization; the first call is expected on a single thread.
     */
    public static SdkPreferences getInstance() {
        if (instance == null) {
            instance = new SdkPreferences();
        }
        return instance;
    }

    // mode private: Saved file can be accessed only by this application.
    private static final int MODE_PRIVATE = 0;

    /**
     * Writes through the prefs captured in init; the other methods reopen the same store by name
     * each time.
     */
    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // apply() writes to disk asynchronously, so a reader in another process may see the old
        // value briefly.
        editor.apply();
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences("fenrelio-sdk-prefs", MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    void init(Context context) {
        appContext = context.getApplicationContext();
        prefs = context.getSharedPreferences("fenrelio-sdk-prefs", MODE_PRIVATE);
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences("fenrelio-sdk-prefs", MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences prefs = appContext.getSharedPreferences("fenrelio-sdk-prefs", MODE_PRIVATE);
        return prefs.getBoolean(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        SharedPreferences prefs = appContext.getSharedPreferences("fenrelio-sdk-prefs", MODE_PRIVATE);
        return prefs.getString(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        SharedPreferences prefs = appContext.getSharedPreferences("fenrelio-sdk-prefs", MODE_PRIVATE);
        return prefs.getLong(key, defaultValue);
    }
}
