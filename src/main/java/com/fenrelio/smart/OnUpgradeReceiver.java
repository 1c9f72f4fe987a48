package com.fenrelio.smart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * On an app upgrade (ACTION_MY_PACKAGE_REPLACED) marks the installed offline bundle for removal,
 * which the next SDK start carries out. Marking is off while the config keeps the bundle
 * (persistentOfflineBundle). The mark is kept in the app's own preferences, since the SDK's
 * preferences are not set up when the receiver runs.
 */
public class OnUpgradeReceiver extends BroadcastReceiver {

    private static final String PREFS_NAME = "fenrelio_upgrade";
    private static final String KEY_UNINSTALL = "uninstall_offline_bundle";

    private static boolean enabled = true;

    static void setEnabled(boolean enabled) {
        OnUpgradeReceiver.enabled = enabled;
    }

    static boolean shouldUninstallOfflineBundle(Context context) {
        return getPreferences(context).getBoolean(KEY_UNINSTALL, false);
    }

    static void setShouldUninstallOfflineBundle(Context context, boolean uninstall) {
        getPreferences(context).edit().putBoolean(KEY_UNINSTALL, uninstall).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (enabled && Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            setShouldUninstallOfflineBundle(context, true);
        }
    }
}
