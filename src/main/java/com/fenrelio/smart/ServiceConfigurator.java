package com.fenrelio.smart;

import android.content.Context;

/**
 * Starts and stops the monitoring tasks according to the feature bits in the config's tag limit
 * value.
 */
final class ServiceConfigurator extends ServiceModule
{
    private EidMonitor primaryTask = null;
    private LocationSampleRecorder secondaryTask = null;

    /**
     * Chains onto the previous default handler. Each call wraps the current handler again, so
     * repeated configuration logs every exception more than once.
     */
    private void installCrashHandler() {
        final Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler((Thread thread, Throwable ex) -> {
            Logger.logException(ex);

            // pass the exception on to the previous handler
            if (originalHandler != null) {
                originalHandler.uncaughtException(thread, ex);
            }
            else {
                // With no previous handler, the process exits with status 2 so the failure still
                // ends it.
                System.exit(2);
            }
        });
    }

    @Override
    protected void onInitialize(Context context) {
    }

    @Override
    protected void onStop() {
    }

    @Override
    protected void onConfigure(Context context, SdkConfig config) {
        applyConfig(context, config);
    }

    @Override
    protected void onRelease(Context context) {
        if (primaryTask != null) {
            ResourceTracker.unregister(primaryTask);
            primaryTask = null;
        }
        if (secondaryTask != null) {
            secondaryTask.stop();
            ResourceTracker.unregister(secondaryTask);
            secondaryTask = null;
        }
    }

    private void applyConfig(Context appContext, SdkConfig config) {
        int limitValue = config.getDebugFlags();
        if (FlagUtils.hasCore(limitValue)) {
            ResourceTracker.startMonitoring();
            if (FlagUtils.hasEidMonitor(limitValue)) {
                // The new monitor is registered without unregistering any earlier one, so
                // configuring twice leaves the first instance registered.
                primaryTask = new EidMonitor(appContext);
                ResourceTracker.register(primaryTask);
            }
            else {
                ResourceTracker.unregister(primaryTask);
                primaryTask = null;
            }

            if (FlagUtils.isLocationMonitorEnabled(limitValue)) {
                // The old recorder is stopped before being replaced, so two recorders never run at
                // once. The old one is still not unregistered.
                if (secondaryTask != null) {
                    secondaryTask.stop();
                }
                // Sampling period 60, in the units of LocationSampleRecorder.
                secondaryTask = new LocationSampleRecorder(60);
                secondaryTask.start(appContext, FlagUtils.hasSampling(limitValue), true);
                ResourceTracker.register(secondaryTask);
            }
            else if (secondaryTask != null) {
                secondaryTask.stop();
                ResourceTracker.unregister(secondaryTask);
                secondaryTask = null;
            }
        }
        else {
            // Disable all
            ResourceTracker.unregister(primaryTask);
            primaryTask = null;
            if (secondaryTask != null) {
                secondaryTask.stop();
                secondaryTask = null;
            }
            ResourceTracker.stopMonitoring();
        }
        if (FlagUtils.isCrashHandlerEnabled(limitValue)) {
            installCrashHandler();
        }

        // Runs whether or not the core bit is set.
        OnUpgradeReceiver.setEnabled(FlagUtils.isUpgradeHandlingEnabled(limitValue));

        Telemetry.getInstance().onEnabled(FlagUtils.isTelemetryEnabled(limitValue));
    }
}
