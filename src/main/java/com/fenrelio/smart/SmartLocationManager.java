/*
 * Keeps SmartLocationListeners in one static list and passes them location updates from the SDK
 * engine. Listeners added before setSdkConfig are queued as tasks and replayed once a config
 * arrives. When the list reaches one listener, initPositioning builds a callback that fans each
 * update out to the list and attaches it to the engine. Removing the last listener detaches that
 * callback.
 */
package com.fenrelio.smart;

import com.fenrelio.smart.listeners.SmartLocationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The SmartLocationManager forwards location updates to registered SmartLocationListeners.
 */
public final class SmartLocationManager {

    private static final List<SmartLocationListener> listeners = new ArrayList<>();
    private static SdkConfig sdkConfig;
    private static LocationCallback coreSdkListener;
    private static List<Runnable> pendingTasks;

    /**
     * Add a new listener for Indoor Positioning System updates.
     *
     * @param listener est un SmartLocationListener
     */
    public static synchronized void addLocationListener(final SmartLocationListener listener) {
        if (sdkConfig == null) {
            // The lambda reads the static sdkConfig field when it runs, not now, so it sees the
            // config that setSdkConfig stores before replaying the queue.
            addPendingTask(() -> doAddLocationListener(sdkConfig, listener));
        } else {
            doAddLocationListener(sdkConfig, listener);
        }
    }

    private static void addPendingTask(Runnable task) {
        if (pendingTasks == null) {
            pendingTasks = new ArrayList<>();
        }

        pendingTasks.add(task);
    }

    private static LocationRequestOptions createLocationRequestWithGpsEnabled(SdkConfig sdkConfig) {
        LocationRequestOptions req = new LocationRequestOptions().setPriority(100);
        req.setNumUpdates(sdkConfig.getMaxRetries());
        return req;
    }

    private static void doAddLocationListener(SdkConfig sdkConfig, final SmartLocationListener listener) {
        // A listener already in the list is not added twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

        // Positioning starts only when the list holds exactly one listener after the add, as on
        // the first registration; later listeners just join the existing fan-out.
        if (listeners.size() == 1) {
            initPositioning(sdkConfig);
        }
    }

    private static void initPositioning(SdkConfig sdkConfig) {

        coreSdkListener = loc -> {
            for (final SmartLocationListener l : listeners) {
                // A building ref of "no-building" reaches listeners as null; any other ref is
                // passed through unchanged.
                String bref = loc.getBuildingRef().compareTo("no-building") == 0 ? null : loc.getBuildingRef();
                l.onLocationChanged(loc.getLongitude(), loc.getLatitude(), bref, loc.getFloorIndex());
            }
        };

        final boolean verboseLogging = sdkConfig.isVerboseLogging();
        final boolean debugMode = sdkConfig.isDebugMode();
        // debugMode picks the GPS-enabled request whatever verboseLogging is; verboseLogging alone
        // uses default options; with neither flag the options stay null and nothing is attached,
        // so listeners get no updates.
        LocationRequestOptions locationRequestOptions = null;
        if (verboseLogging) {
            if (debugMode) {
                locationRequestOptions = createLocationRequestWithGpsEnabled(sdkConfig);
            } else {
                locationRequestOptions = LocationRequestOptions.create();
            }
        } else {
            if (debugMode) {
                locationRequestOptions = createLocationRequestWithGpsEnabled(sdkConfig);
            }
        }

        if (locationRequestOptions != null) {
            SdkController.getEngine().attach(locationRequestOptions, coreSdkListener);
        }
    }

    /**
     * Remove a SmartLocationListener.
     *
     * @param listener a SmartLocationListener
     */
    public static synchronized void removeLocationListener(final SmartLocationListener listener) {
        listeners.remove(listener);

        if (listeners.size() == 0) {
            // Detaching when the list empties stops engine callbacks; the next first add attaches
            // a new callback through initPositioning.
            SdkController.getEngine().removeListener(coreSdkListener);
        }
    }

    private static void runPendingTasks() {
        if (pendingTasks != null && !pendingTasks.isEmpty()) {
            for (Runnable action : pendingTasks) {
                action.run();
            }
            pendingTasks = null;
        }
    }

    synchronized static void setSdkConfig(SdkConfig sdkConfig) {
        // The field is set before the queued tasks run because those lambdas read it.
        SmartLocationManager.sdkConfig = sdkConfig;
        runPendingTasks();
    }
}
