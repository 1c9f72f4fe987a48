/*
 * Process-wide singleton that runs a TelemetryClient session; while the session runs, it listens
 * to the location stream of SdkController's engine and writes tracking data every 30 seconds on
 * the main looper. start rebuilds the session only when the TelemetryConfig differs from the
 * current one: under PROCESS the session starts at once, while under ACTIVITY it waits for
 * foreground events and stops on background. started guards against double starts, and
 * stopTelemetry removes the location listener and every pending handler message.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

class TelemetryManager {
    private TelemetryConfig config = null;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private static TelemetryManager instance;
    private TelemetryClient session;
    private boolean started = false;
    private final LocationCallback locationListener;
    private Foreground.Listener foregroundListener;


    private TelemetryManager() {
        foregroundListener = null;
        // The location callback is adapted once and kept, so the same instance can be added and
        // removed on each start and stop.
        locationListener = SdkBridge.getInstance().adapt(createLocationListener());
    }

    private void startTelemetry() {
        if (session != null) {
            started = true;
            session.start();
            SdkController.getEngine().addListener(locationListener);
            scheduleRefresh(config);
        }
    }

    public static TelemetryManager getInstance() {
        if (instance == null) {
            instance = new TelemetryManager();
        }
        return instance;
    }

    private void handleBackground() {
        if (config != null) {
            // Only the ACTIVITY policy stops on background; a PROCESS session keeps running.
            if (config.backgroundPolicy.equals("ACTIVITY")) {
                stopTelemetry();
            }
        }
    }

    private void resetSession() {
        stopTelemetry();

        if (config != null) {
            // A PROCESS config and its session are dropped, while an ACTIVITY config stays so that
            // a later foreground event can restart it.
            if (config.backgroundPolicy.equals("PROCESS")) {
                config = null;
                session = null;
            }
        }

        started = false;
    }

    private void handleForeground() {
        if (config != null) {
            if (config.backgroundPolicy.equals("ACTIVITY")) {
                ensureStarted();
            }
        }
    }

    private void ensureStarted() {
        // started prevents a second start when foreground events repeat; startTelemetry sets it
        // only when a session exists.
        if (!started) {
            Logger.write("[ TLMTR ]", "Telemetry started: " + config);
            startTelemetry();
        }
    }
    private void stopTelemetry() {
        final boolean isRunning = session != null && session.isRunning();
        if (isRunning) {
            Logger.write("[ TLMTR ]", "Telemetry stopped");
            session.stop();
        }
        SdkController.getEngine().removeListener(locationListener);
        // Passing null removes all pending callbacks, which ends the self-rescheduling refresh
        // loop.
        handler.removeCallbacksAndMessages(null);
        started = false;
    }

    public void shutdown() {
        resetSession();
        // Clears the config under either policy, so handleForeground then finds no config and does
        // not restart, although the foreground listener stays registered.
        config = null;
    }

    private static Foreground.Listener createForegroundListener() {
        return new Foreground.Listener() {
            @Override
            public void onBecameForeground() {
                final TelemetryManager telemetryManager = getInstance();
                telemetryManager.handleForeground();
            }

            @Override
            public void onBecameBackground() {
                final TelemetryManager telemetryManager = getInstance();
                telemetryManager.handleBackground();
            }
        };
    }

    private void scheduleRefresh(final TelemetryConfig telemetryConfig) {
        // Each run posts itself again after 30000 ms, so one call starts a loop that only the
        // handler purge in stopTelemetry ends.
        handler.postDelayed(() -> {
            SdkBridge.getInstance().getSettings().writeTrackingData();

            scheduleRefresh(telemetryConfig);
        }, 30000L);
    }

    private LocationCallback createLocationListener() {
        return new LocationCallback() {
            @Override
            public void onLocationChanged(SteerLocation steersteerLocation) {
                SdkBridge.getInstance().getSettings().logChannel(steersteerLocation);
            }

            @Override
            public String toString() {
                return "LocationListener$j9";
            }
        };
    }

    public void start(Context context, TelemetryConfig telemetryConfig) throws SdkNotStartedException {
        // The SDK settings must already exist; otherwise start throws SdkNotStartedException and
        // nothing changes.
        if (SdkBridge.getInstance().getSettings() == null) {
            throw new SdkNotStartedException();
        }

        // Calling start again with a config that is equal by equals does nothing, so a running
        // session is not restarted.
        final boolean configChanged = config == null || !config.equals(telemetryConfig);

        if (configChanged) {
            resetSession();

            config = telemetryConfig;

            SdkBridge.getInstance().getSettings().logObject(telemetryConfig);
            session = new TelemetryClient(context, config);

            if (telemetryConfig.backgroundPolicy.equals("PROCESS")) {
                ensureStarted();
            } else {
                Logger.write("[ TLMTR ]", "Telemetry ready: " + telemetryConfig);
                // Any earlier foreground listener is removed first, so this manager keeps only one
                // registered.
                if(foregroundListener != null) {
                    Foreground.getInstance().removeListener(foregroundListener);
                }
                foregroundListener = createForegroundListener();
                Foreground.getInstance().addListener(foregroundListener);
            }
        }
    }
}
