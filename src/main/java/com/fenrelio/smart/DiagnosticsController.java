package com.fenrelio.smart;

import android.content.Context;

/**
 * The diagnostics module: starts telemetry on configure when the config enables it and the user
 * has not turned diagnostics off in the settings sheet, and shuts it down on release. Loading
 * this class registers it with SdkInstanceHolder.
 */
final class DiagnosticsController extends SdkInstanceHolder {

    static {
        SdkInstanceHolder.setInstance(new DiagnosticsController());
    }

    private DiagnosticsController() {
    }

    @Override
    protected void onInitialize(Context context) {
    }

    @Override
    protected void onConfigure(Context context, SdkConfig config) {
        if (config.isTelemetryEnabled()
                && SdkPreferences.getInstance().getBoolean("sp_preferences_diagnostics", true)) {
            try {
                TelemetryManager.getInstance().start(context.getApplicationContext(), TelemetryConfig.fromSettings(context, config));
            } catch (SdkNotStartedException e) {
                Logger.logException(e);
            }
        }
    }

    @Override
    protected void onRelease(Context context) {
        TelemetryManager.getInstance().shutdown();
    }

    @Override
    protected void onStop() {
    }
}
