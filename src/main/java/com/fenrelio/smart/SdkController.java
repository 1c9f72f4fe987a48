/*
 * Owns the running positioning engine and the background location service. init creates and starts
 * a PositioningManager and stores the controller behind an accessor. That accessor throws
 * UnauthorizedApiAccessRuntimeException whenever RuntimeGuard reports a compromised runtime.
 * Before init, getEngine and getSecondaryEngine hand out no-op engines and getAllEngines returns
 * an empty list, while methods that call accessor.get directly need init first. Background mode is
 * driven by intents to BackgroundModeService, and the EID status is kept in fields and sent as a
 * local broadcast.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A controller for the Smart SDK.
 */
final class SdkController {

    private interface SdkAccessor {
        SdkController get();
    }

    /**
     * Null until init; each get re-checks RuntimeGuard before returning the controller.
     */
    private static SdkAccessor accessor;
    /**
     * Set only by updateNoEidState, from the result of the background instructions dialog.
     */
    private static boolean noValidEid;
    /**
     * True from init until stop; isBackgroundActive and shutdownIfActive check it before touching
     * the accessor.
     */
    private static boolean started;
    private final LocationFloorTracker listeners = new LocationFloorTracker();
    private LegacyListener engine;
    private IndoorController secondaryEngine;
    private boolean locationValid = false;

    private SdkController() {
    }

    /**
     * Calling init again replaces the accessor with a new controller and engine; the earlier
     * engine is not stopped here.
     */
    static void init(Context context) {
        started = true;
        SdkController sdk = new SdkController();
        sdk.engine = new PositioningManager();
        ((PositioningManager) sdk.engine).start(context);
        // Both fields hold the same PositioningManager, so getAllEngines lists it once.
        sdk.secondaryEngine = sdk.engine;

        accessor = () -> {
            if (RuntimeGuard.isCompromised()) {
                throw new UnauthorizedApiAccessRuntimeException();
            }
            return sdk;
        };
    }

    public static boolean isLocationEnabled(Context context) {
        boolean retval = false;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True when either the GPS or the network provider is enabled, so a device with only
        // network location on still counts.
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (gpsEnabled || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            retval = true;
        }
        return retval;
    }

    static void stop() {
        started = false;
        // Requires a prior init, because accessor is null before it; started is cleared first, so
        // isBackgroundActive reports false from here on.
        LegacyListener engine = accessor.get().engine;
        if (engine instanceof PositioningManager) {
            ((PositioningManager) engine).stop();
        }
    }

    public static LegacyListener getEngine() {
        // Before init, a fresh no-op engine is returned on each call, so callers need no null
        // check.
        return accessor == null ? createNullEngine() : accessor.get().engine;
    }

    public static RequestOptions getLicenseCheck() {
        return BeaconFacade.getOptions();
    }

    public static IndoorController getSecondaryEngine() {
        return accessor == null ? createNullSecondaryEngine() : accessor.get().secondaryEngine;
    }

    public static List<IndoorController> getAllEngines() {
        List<IndoorController> result = new ArrayList<>();
        if (accessor == null) {
            return result;
        }

        SdkController sdk = accessor.get();
        result.add(sdk.engine);
        IndoorController secondary = sdk.secondaryEngine;
        // Compared by identity, so the secondary engine is added only when it is a different,
        // non-null object.
        if (secondary != null && secondary != sdk.engine) {
            result.add(secondary);
        }
        return result;
    }

    /**
     * Requires init; the value is the one last passed to broadcastEidStatus, and is false until
     * then.
     */
    public static boolean isLocationValid() {
        SdkController sdk = accessor.get();
        return sdk.locationValid;
    }

    public static boolean isNoValidEid() {
        return noValidEid;
    }

    public static boolean isBackgroundActive() {
        if (!started) {
            return false;
        }
        LegacyListener engine = accessor.get().engine;
        if (engine instanceof PositioningManager) {
            // Background activity means the PositioningManager is scanning for beacons; any other
            // engine type reports false.
            return ((PositioningManager) engine).isBeaconScanning();
        }
        return false;
    }

    /**
     * Throws SdkNotStartedException before init or after stop; otherwise it shuts the engine down
     * only while the engine is scanning, so an idle engine is left alone.
     */
    public static void shutdownIfActive() throws SdkNotStartedException {
        if (!started) {
            throw new SdkNotStartedException();
        }

        if (isBackgroundActive()) {
            LegacyListener engine = accessor.get().engine;
            if (engine instanceof PositioningManager) {
                ((PositioningManager) engine).shutdown();
            }
        }
    }

    public static IndoorController createNullSecondaryEngine() {
        // A no-op controller: it has no location, every state query returns false, and listener
        // calls are ignored.
        return new IndoorController() {

            @Override
            public SteerLocation getLocation() {
                return null;
            }

            @Override
            public void attach(LocationRequestOptions locationRequestOptions, LocationCallback locationListener) {
            }

            @Override
            public void addListener(LocationCallback locationCallback) {
            }

            @Override
            public void removeListener(LocationCallback locationCallback) {
            }

            @Override
            public boolean isActive() {
                return false;
            }

            @Override
            public boolean isLocationValid() {
                return false;
            }

            @Override
            public boolean isPaused() {
                return false;
            }
        };
    }

    public static void startBackgroundService(Context context, SdkConfig config, boolean addApiListeners) {
        updateBackgroundService(context, config, addApiListeners);
    }

    public static void addListener(ResponseCallback listener) {
        accessor.get().listeners.addListener(listener);
    }

    public static boolean hasProvider(Context context, String provider) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getAllProviders();
        return providers.contains(provider);
    }

    /**
     * Only refreshes the no-valid-EID flag; no service intent is sent.
     */
    public static void requestTracking(Context context, SdkConfig config) {
        updateNoEidState(context, config);
    }

    public static void removeListener(ResponseCallback listener) {
        accessor.get().listeners.removeListener(listener);
    }

    /**
     * Runs only while the engine is not scanning. It puts the PositioningManager into standby with
     * this config and copies the config's region, map, auto-trigger and session values onto the
     * license-check options.
     */
    static void onSessionStart(SdkConfig config) {
        if (!isBackgroundActive()) {
            LegacyListener engine = accessor.get().engine;
            if (engine instanceof PositioningManager) {
                ((PositioningManager) engine).enterStandby(config);
                getLicenseCheck()
                        .withAutoRetry(config.isRegionEnabled())
                        .withStrict(config.isMapEnabled())
                        .withCompression(config.isAutoTrigger())
                        .withSessionId(config.getSessionId());
            }

            // Checked even when the engine is not a PositioningManager.
            if (config.isAnalyticsEnabled()) {
                BackgroundModeDialog.markInstructionsShown();
            }
        }
    }

    static void broadcastEidStatus(Context context, boolean isValid) {
        SdkController sdk = accessor.get();
        // The flag is stored first, then one of two intents goes out through
        // LocalBroadcastManager, which delivers only within this app.
        sdk.locationValid = isValid;
        Intent intent = isValid
                ? new Intent("com.fenrelio.sdk.STATUS_LOCATION_VALID_EID")
                : new Intent("com.fenrelio.sdk.STATUS_LOCATION_NO_VALID_EID");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static LegacyListener createNullEngine() {
        return new LegacyListener() {

            @Override
            public SteerLocation getLocation() {
                return null;
            }

            @Override
            public void attach(LocationRequestOptions locationRequestOptions, LocationCallback locationListener) {
            }

            @Override
            public void addListener(LocationCallback locationCallback) {
            }

            @Override
            public void removeListener(LocationCallback locationCallback) {
            }

            @Override
            public void handle(ResponseCallback listener) {
            }

            @Override
            public boolean isLocationValid() {
                return false;
            }

            @Override
            public boolean isPaused() {
                return false;
            }

            @Override
            public boolean isActive() {
                return false;
            }
        };
    }

    private static void updateBackgroundService(Context context, SdkConfig config, boolean addApiListeners) {
        if (addApiListeners) {
            Intent locationService = new Intent(context, BackgroundModeService.class);
            // Chooses REQUEST_START if BackgroundModeService is not running and REQUEST_UPDATE if
            // it is; the extras bundle carries the config's offline-mode flag.
            if (!SdkUtils.isServiceRunning(context, BackgroundModeService.class)) {
                locationService.setAction("com.fenrelio.sdk.location.REQUEST_START");
            } else {
                locationService.setAction("com.fenrelio.sdk.location.REQUEST_UPDATE");
            }

            Bundle extras = new Bundle();
            extras.putBoolean("com.fenrelio.sdk.location.EXTRAS_TASK", config.isOfflineMode());
            locationService.putExtra("com.fenrelio.sdk.location.ARGUMENT_EXTRAS", extras);
            try {
                context.startService(locationService);
                // Skipped when startService throws IllegalStateException, as Android may refuse to
                // start a service while the app is in the background; the exception is only
                // logged.
                updateNoEidState(context, config);
            } catch (IllegalStateException ex) {
                Logger.logException(ex);
            }

        } else {
            // With addApiListeners false, the service is sent REQUEST_STOP whether or not it is
            // running.
            Intent locationService = new Intent(context, BackgroundModeService.class);
            locationService.setAction("com.fenrelio.sdk.location.REQUEST_STOP");
            try {
                context.startService(locationService);
            } catch (IllegalStateException ex) {
                Logger.logException(ex);
            }
        }
    }

    private static void updateNoEidState(Context context, SdkConfig config) {
        // When no instructions are due, noValidEid keeps its previous value; otherwise it becomes
        // true exactly when showInstructions returns false.
        if (BackgroundModeDialog.shouldShowInstructions()) {
            noValidEid = !BackgroundModeDialog.showInstructions(context, config.isAnalyticsEnabled());
        }
    }
}
