/*
 * Wraps one GeofenceMonitor and forwards geofence and listener calls to it. Loading the class
 * loads the native library first. Construction starts the monitor and registers a local-broadcast
 * receiver that stops location updates when the provider is about to change and starts them again
 * once it has changed. getInstance lazily builds a shared instance with a null second argument,
 * while the public constructor can build more, each registering its own receiver. Three public
 * methods check RuntimeGuard before delegating and throw UnauthorizedApiAccessRuntimeException
 * when the check does not pass.
 */
package com.fenrelio.smart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

final class GeofenceManager {

    static {
        // Runs once, on first use of the class, before any instance builds its monitor.
        NativeLoader.loadNativeLibrary();
    }

    private final GeofenceMonitor locationEngine;
    private static GeofenceManager instance;

    /**
     * Only the two provider actions registered below reach this receiver; a null action or any
     * other action is ignored.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals("com.fenrelio.sdk.STATUS_LOCATION_PROVIDER_WILL_CHANGE")) {
                    locationEngine.stopLocationUpdates();
                } else if (intent.getAction().equals("com.fenrelio.sdk.STATUS_LOCATION_PROVIDER_CHANGED")) {
                    locationEngine.startLocationUpdates();
                }
            }
        }
    };

    public GeofenceManager(Context context, String str) {
        this.locationEngine = new GeofenceMonitor(context, str);
        // The monitor is started before the receiver is registered, so a provider broadcast can
        // only stop or restart an engine that has already begun.
        this.locationEngine.start();
        registerStatusReceivers(context);
    }

    private void registerStatusReceivers(Context context) {
        // The same receiver object is registered under both filters through LocalBroadcastManager,
        // so only broadcasts sent through that in-process manager arrive.
        LocalBroadcastManager.getInstance(context).registerReceiver(statusReceiver, new IntentFilter("com.fenrelio.sdk.STATUS_LOCATION_PROVIDER_WILL_CHANGE"));
        LocalBroadcastManager.getInstance(context).registerReceiver(statusReceiver, new IntentFilter("com.fenrelio.sdk.STATUS_LOCATION_PROVIDER_CHANGED"));
    }

    /**
     * Only removes the monitor's geofences; location updates keep running and both receivers stay
     * registered.
     */
    public void stop() {
        this.locationEngine.removeAllGeofences();
    }

    void configure(SdkConfig sdkConfig) {
        this.locationEngine.init(sdkConfig);
    }

    /**
     * The first call builds the instance with a null second argument, and later calls return it
     * and ignore the context they pass.
     */
    public static GeofenceManager getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceManager(context, null);
        }
        return instance;
    }

    public void addListener(ResponseHandler listener) {
        this.locationEngine.addListener(listener);
    }

    public void removeListener(ResponseHandler listener) {
        // Delegates only when the RuntimeGuard condition holds; otherwise it throws without
        // touching the monitor.
        if (!RuntimeGuard.isChecksumValid() || RuntimeGuard.isHookedStack()) {
            this.locationEngine.removeListener(listener);
        } else {
            throw new UnauthorizedApiAccessRuntimeException();
        }
    }

    void restart() {
        this.locationEngine.clearAll();
    }

    public void requestGeofence(Geofence geofence) {
        if (!RuntimeGuard.isChecksumValid() || RuntimeGuard.isHookedStack()) {
            addGeofence(geofence);
        } else {
            // This path alone logs the call stack before throwing.
            Logger.printCallStack();
            throw new UnauthorizedApiAccessRuntimeException();
        }
    }

    public List<Geofence> queryGeofences(SteerLocation query) {
        if (!RuntimeGuard.isChecksumValid() || RuntimeGuard.isHookedStack()) {
            return findGeofences(query);
        }
        throw new UnauthorizedApiAccessRuntimeException();
    }

    public void removeGeofence(String str) {
        this.locationEngine.removeGeofence(str);
    }

    public List<Geofence> getAllGeofences() {
        return this.locationEngine.loadGeofences();
    }

    /**
     * Gives the same result as queryGeofences but skips the RuntimeGuard check.
     */
    List<Geofence> findGeofences(SteerLocation query) {
        return this.locationEngine.geofencesAtLocation(query);
    }

    /**
     * Adds through the monitor directly, without the RuntimeGuard check that requestGeofence
     * applies.
     */
    void addGeofence(Geofence geofence) {
        this.locationEngine.addGeofence(geofence);
    }

    /**
     * Passes the id and option unchanged to the monitor's updateBeaconState.
     */
    void setGeofenceOption(String str, int option) {
        this.locationEngine.updateBeaconState(str, option);
    }
}
