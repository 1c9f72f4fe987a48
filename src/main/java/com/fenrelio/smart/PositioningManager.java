/*
 * Merges location updates from the platform LocationManager and a beacon scanner into one stream
 * for registered callbacks, each wrapped in a ThrottledLocationListener. start must run first,
 * since addRequest rejects calls while the application context is unset. Each add or remove
 * recomputes one interval per provider as the smallest that any registered request asks for, and
 * providers are re-registered only when a value changes. Locations passed to onLocationChanged are
 * stored in BeaconFacade, reset the timeout and update deprecated floor listeners. While callbacks
 * exist, a main-thread poll every three seconds reports location age and flags a timeout when
 * Fenrelio locations stop.
 */
package com.fenrelio.smart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Serves both as the LocationCallback that receives merged updates and as the registry that
 * clients attach to; getDescription feeds the ResourceTracker report once enterStandby registers
 * it.
 */
@SuppressWarnings("deprecation")
class PositioningManager implements LegacyListener, LocationCallback, ResourceTracker.Describable {


    /**
     * Milliseconds without a dispatched location before notifyLocationAge starts reporting age, so
     * a 3 s gap reports nothing and a 6 s gap does.
     */
    private static final long LOCATION_HISTORY_THRESHOLD = 5000;

    /**
     * Cap on the reported age in seconds, e.g. a 1200 s gap is reported as 500.
     */
    private static final int MAX_LOCATION_AGE = 500;

    /**
     * Delay in milliseconds between poll runs; each run posts the next one.
     */
    private static final long POLL_INTERVAL = 3 * 1000L;

    /**
     * Set by start; checkStarted treats null as not started.
     */
    private Context appContext;

    private LocationManager locationManager;

    /**
     * A LocationFilter around this manager; the same object is registered with LocationManager and
     * the beacon scanner, so removeUpdates and removeListener must be given this instance.
     */
    private LocationCallback locationListener;

    /**
     * Created in start and started with a config in enterStandby.
     */
    private LocationUpdates beaconManager;

    /**
     * Time of the last dispatched location, used for the age report; set to -1 by stop.
     */
    private long lastUpdateTime;

    /**
     * Guarded by synchronizing on the list itself; insertion order is notification order.
     */
    private final LinkedList<ThrottledLocationListener> callbacks = new LinkedList<>();

    /**
     * Interval in ms currently registered with the GPS provider; Long.MAX_VALUE means not
     * registered, and updateLocationRequests compares against it to detect changes.
     */
    private long gpsRequestInterval = Long.MAX_VALUE;

    private long networkRequestInterval = Long.MAX_VALUE;

    private long passiveRequestInterval = Long.MAX_VALUE;

    private long beaconRequestInterval = Long.MAX_VALUE;

    /**
     * Lets setTimedOut act only on a change of state, not on every call.
     */
    private boolean locationTimedOut = false;

    /**
     * Time of the last dispatched location, used by checkLocationTimeout; -1 after stop.
     */
    private long lastLocationTime = -1;

    /**
     * Bound to the main looper, so every poll runs on the main thread;
     * removeCallbacksAndMessages(null) clears everything posted to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Five minutes without a Fenrelio location clears the user location through
     * setTimedOut(true).
     */
    private int timeoutMillis = 5 * 60 * 1000;

    /**
     * notifyLocationAge reports only while this is true.
     */
    private boolean running = true;

    /**
     * Created in start; holds the manager only weakly, so a queued poll does not keep it
     * reachable.
     */
    private PollingTask pollTask;

    // Deprecated members
    @Deprecated
    private Set<ResponseCallback> floorListeners = null;

    /**
     * Last building reported to the deprecated floor listeners; null when none is known.
     */
    @Deprecated
    private String buildingRef = null;

    /**
     * Last floor reported to the deprecated floor listeners.
     */
    @Deprecated
    private int floorIndex = 0;

    /**
     * Reports the age of the last location to all listeners when no fresh location has arrived.
     */
    private void notifyLocationAge() {
        // Skipped entirely while no user location is stored.
        if (running && BeaconFacade.getPrimaryChannel() != null) {
            if ((lastUpdateTime + LOCATION_HISTORY_THRESHOLD) < System.currentTimeMillis()) {
                // Age in whole seconds, e.g. 12,400 ms since the last update gives 12.
                int delta = (int) (System.currentTimeMillis() - lastUpdateTime) / 1000;

                if (delta > MAX_LOCATION_AGE) {
                    delta = MAX_LOCATION_AGE;
                }

                // Send update to all location listeners so that they can get latest age info
                for (ThrottledLocationListener callback : callbacks) {
                    callback.onLocationAgeChanged(delta);
                }
            }
        }
    }

    /**
     * Triggers a timeout when no Fenrelio location has arrived within {@link #timeoutMillis}.
     */
    private void checkLocationTimeout() {
        // Only a location whose source is "Fenrelio" can time out; other sources never trigger a
        // timeout here.
        if (BeaconFacade.getBuilder() != null
                && BeaconFacade.getBuilder().getSource().equals("Fenrelio")
                && (lastLocationTime + timeoutMillis) < System.currentTimeMillis()) {
            // With the default five minutes, a last location at time t triggers this on the first
            // poll after t + 300000 ms; setTimedOut ignores the repeats on later polls.
            setTimedOut(true);
        }
    }

    private void checkStarted() {
        // Guards every request path against use before start.
        if (appContext == null) throw new SdkNotStartedRuntimeException();
    }

    /**
     * Used by toString; two callbacks give "2 --> {a, b}", none gives "0".
     */
    private String describeCallbacks() {
        if (!callbacks.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append(callbacks.size()).append(" --> {");
            for (ThrottledLocationListener callback : callbacks) {
                sb.append(callback.getListener().toString());
                // Compares by identity with the last element to leave out the trailing separator.
                if (callback != callbacks.get(callbacks.size() - 1)) {
                    sb.append(", ");
                }
            }
            sb.append("}");

            return sb.toString();
        } else {
            return "0";
        }
    }

    private void schedulePoll() {
        // Clears any pending poll first, so at most one poll is queued even if this is called
        // repeatedly.
        handler.removeCallbacksAndMessages(null);

        handler.postDelayed(pollTask, POLL_INTERVAL);
    }

    private void cancelPoll() {
        // Drops the pending poll, which ends the self-rescheduling chain.
        handler.removeCallbacksAndMessages(null);
    }

    private void unregisterPermissionReceiver() {
        try {
            // Any exception is swallowed so that a failure here does not escape from stop.
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(permissionReceiver);
        } catch (Exception e) {
            // No need to do anything
        }
    }

    @Override
    public void onStop() {
        // Forwards the stop event to every wrapped listener under the list lock.
        synchronized (callbacks) {
            for (ThrottledLocationListener callback : callbacks) {
                callback.onStop();
            }
        }
    }

    @Override
    public String getDescription() {
        // Reuses toString so the health report shows callbacks, age, interval and user location.
        return toString();
    }

    /**
     * Cease all requests for location and abort all queued tasks.
     */
    void stop() {
        // Cancels polling before tearing down providers so no age or timeout check runs against
        // the cleared state.
        cancelPoll();
        locationManager.removeUpdates(locationListener);
        beaconManager.release();

        // Resets both timestamps and the timeout flag so a later restart begins with no stale age
        // or pending timeout.
        lastLocationTime = -1;
        locationTimedOut = false;
        lastUpdateTime = -1;

        // Drops the stored user location along with the other channels.
        BeaconFacade.clearChannels();

        // Stop listening for permission changes
        unregisterPermissionReceiver();
    }

    boolean isBeaconScanning() {
        // Delegates to the beacon scanner's own state.
        return beaconManager.isActive();
    }

    @Override
    public void onLocationChanged(SteerLocation location) {
        synchronized (callbacks) {
            // Collects first and notifies afterwards, so listeners whose throttle rejects this
            // location are skipped without affecting the rest.
            Iterator<ThrottledLocationListener> iterator = callbacks.iterator();
            List<ThrottledLocationListener> toNotify = new ArrayList<>();

            // Check which listeners wish to be notified of locations
            while (iterator.hasNext()) {
                ThrottledLocationListener listener = iterator.next();

                // A nonzero result means the listener does not want this location yet.
                if (listener.checkThrottle(location) != 0) {
                    continue;
                }

                toNotify.add(listener);
            }

            // Finally, send the location event
            if (!toNotify.isEmpty()) {
                // Stored before notifying, so getLocation already returns it inside the listener
                // callbacks.
                BeaconFacade.setPrimaryAndSecondary(location);

                // Reset the timeout flag
                setTimedOut(false);
                // Both timestamps get the same instant, restarting both the age report and the
                // timeout window.
                lastUpdateTime = lastLocationTime = System.currentTimeMillis();

                for (ThrottledLocationListener listener : toNotify) {
                    listener.onLocationChanged(location);
                }

                // Floor listeners are told after the location listeners.
                notifyFloorChange(location);
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Forwards provider changes to every wrapped listener.
        synchronized (callbacks) {
            for (ThrottledLocationListener callback : callbacks) {
                callback.onProviderDisabled(provider);
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        synchronized (callbacks) {
            for (ThrottledLocationListener callback : callbacks) {
                callback.onProviderEnabled(provider);
            }
        }

        // Recomputed after the listeners are told, so a provider that was unavailable at the last
        // computation can now be registered.
        updateLocationRequests();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        synchronized (callbacks) {
            for (ThrottledLocationListener callback : callbacks) {
                callback.onStatusChanged(provider, status, extras);
            }
        }
    }

    /**
     * For each provider, takes the smallest interval over all requests according to their
     * priority; e.g. one request with priority 100 at 1000 ms and one with priority 102 at 400 ms
     * give GPS min(1000, 2000) = 1000, network 400 and beacon 400. Priorities outside the switch
     * add nothing.
     */
    public void updateLocationRequests() {

        // Recalculate the right value for the intervals
        // Defaults, if there is no callbacks
        long newGpsFrequency = Long.MAX_VALUE;
        long newNetworkFrequency = Long.MAX_VALUE;
        long newPassiveFrequency = Long.MAX_VALUE;
        long newBeaconFrequency = Long.MAX_VALUE;

        // Reads the requests under the lock; registration below runs after it is released.
        synchronized (callbacks) {
            for (ThrottledLocationListener callback : callbacks) {
                LocationRequestOptions r = callback.getRequest();

                switch (r.getPriority()) {
                    case 100:
                        newGpsFrequency = Math.min(r.getInterval(), newGpsFrequency);
                        newNetworkFrequency = Math.min(r.getInterval(), newNetworkFrequency);
                        newBeaconFrequency = Math.min(r.getInterval(), newBeaconFrequency);
                        break;
                    case 102:
                        // Priority 102 asks GPS at five times its interval, e.g. 2000 ms becomes
                        // 10000 ms.
                        newGpsFrequency = Math.min(r.getInterval() * 5L, newGpsFrequency);
                        newNetworkFrequency = Math.min(r.getInterval(), newNetworkFrequency);
                        newBeaconFrequency = Math.min(r.getInterval(), newBeaconFrequency);
                        break;
                    case 104:
                        newNetworkFrequency = Math.min(r.getInterval(), newNetworkFrequency);
                        break;
                    case 105:
                        newPassiveFrequency = Math.min(r.getInterval(), newPassiveFrequency);
                        break;
                    case 200:
                        newBeaconFrequency = Math.min(r.getInterval(), newBeaconFrequency);
                        break;
                }
            }
        }

        // Any changes?
        if (gpsRequestInterval != newGpsFrequency || networkRequestInterval != newNetworkFrequency
                || passiveRequestInterval != newPassiveFrequency || beaconRequestInterval != newBeaconFrequency) {

            try {
                // Clean start
                locationManager.removeUpdates(locationListener);

                // Reset before registering, so a provider skipped for lack of permission or
                // hardware stays at Long.MAX_VALUE and differs from the requested value on the
                // next call, which retries it.
                gpsRequestInterval = Long.MAX_VALUE;
                networkRequestInterval = Long.MAX_VALUE;
                passiveRequestInterval = Long.MAX_VALUE;

                // GPS needs the location check, network the coarse check and passive the fine
                // check, each plus the provider being present.
                if (newGpsFrequency < Long.MAX_VALUE && PermissionChecker2.isLocationReady(appContext)) {
                    if (SdkController.hasProvider(appContext, LocationManager.GPS_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, newGpsFrequency, 0.0f, locationListener);
                        gpsRequestInterval = newGpsFrequency;
                    }
                }
                if (newNetworkFrequency < Long.MAX_VALUE && PermissionChecker2.isCoarseLocationReady(appContext)) {
                    if (SdkController.hasProvider(appContext, LocationManager.NETWORK_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, newNetworkFrequency, 0.0f, locationListener);
                        networkRequestInterval = newNetworkFrequency;
                    }
                }
                if (newPassiveFrequency < Long.MAX_VALUE && PermissionChecker2.isFineLocationReady(appContext)) {
                    if (SdkController.hasProvider(appContext, LocationManager.PASSIVE_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, newPassiveFrequency, 0.0f, locationListener);
                        passiveRequestInterval = newPassiveFrequency;
                    }
                }

                // The beacon listener is touched only when its own interval changed; its field is
                // not reset above, so platform re-registration leaves it alone.
                if (newBeaconFrequency != beaconRequestInterval) {
                    int beaconStatus = PermissionChecker2.checkBluetoothStatus(appContext);
                    // A non-negative status allows the change; on -4, logged as permissions not
                    // granted, or any other negative status, the old interval stays so a later
                    // call tries again.
                    if (beaconStatus >= 0) {
                        if (newBeaconFrequency != Long.MAX_VALUE) {
                            beaconManager.addListener(newBeaconFrequency, 0, locationListener);
                        } else {
                            beaconManager.removeListener(locationListener);
                        }
                        beaconRequestInterval = newBeaconFrequency;
                    } else if (beaconStatus == -4) {
                        Logger.logError("Cannot use Beacons: permissions not granted");
                    } else {
                        Logger.logError("Cannot use Beacons: " + beaconStatus);
                    }
                }
            } catch (SecurityException e) {
                // Providers registered before the exception keep their new intervals; the rest
                // stay at Long.MAX_VALUE.
                Logger.logException(e);
            }
        }
    }

    void shutdown() {
        // Unlike stop, this shuts the beacon scanner down and leaves the tracker, but does not
        // remove platform location updates.
        Logger.write("[  IPS  ]", "positioning shutdown");
        cancelPoll();
        beaconManager.shutdown();
        ResourceTracker.unregister(this);
    }

    @Override
    public String toString() {
        // Summarizes callbacks, time since the last location, the beacon interval and the stored
        // user location.
        return SdkUtils.describeWithName("r2",
                this,
                "callbacks=" + describeCallbacks(),
                "last=" + SdkUtils.formatElapsed(lastLocationTime),
                "refreshInterval=" + beaconRequestInterval,
                "user location=" + BeaconFacade.getPrimaryChannel()
        );
    }


    /**
     * One run reports age, checks the timeout and then posts itself again; once the manager is
     * collected the weak reference is empty and the chain ends.
     */
    private static final class PollingTask implements Runnable {

        private final WeakReference<PositioningManager> owner;

        @Override
        public void run() {
            PositioningManager owner = this.owner.get();

            if (owner != null) {
                owner.notifyLocationAge();
                owner.checkLocationTimeout();
                // Rescheduled last, so the next run is POLL_INTERVAL after this one finishes.
                owner.schedulePoll();
            }
        }

        private PollingTask(PositioningManager owner) {
            this.owner = new WeakReference<>(owner);
        }

    } // PollingTask


    /**
     * Recomputes the requests when a permission result is broadcast, so newly granted permissions
     * take effect without a new request.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on an exact match of the action string.
            if (intent.getAction().compareTo("com.fenrelio.sdk.BROADCAST_PERMISSIONS_RESULT") == 0) {
                updateLocationRequests();
            }
        }
    };

    private void registerPermissionReceiver(Context context) {
        // Listens through the in-process local broadcast channel only.
        LocalBroadcastManager.getInstance(context).registerReceiver(permissionReceiver, new IntentFilter("com.fenrelio.sdk.BROADCAST_PERMISSIONS_RESULT"));
    }

    /**
     * Must run before any request method; keeps the application context rather than the caller's
     * context.
     */
    void start(Context context) {
        appContext = context.getApplicationContext();

        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);

        // Created once here and reused for every later registration and removal.
        locationListener = new LocationFilter(this);

        beaconManager = new LocationUpdates(appContext);

        pollTask = new PollingTask(this);

        // Registered last, after every object the receiver relies on exists.
        registerPermissionReceiver(context);
    }

    @Override
    public boolean isActive() {
        // True whenever a user location is stored.
        return BeaconFacade.getPrimaryChannel() != null;
    }

    /**
     * Validates manifest permissions for the request's priority and throws
     * IllegalArgumentException when one is missing, then adds the wrapped callback and recomputes
     * provider requests.
     */
    private void addRequest(LocationRequestOptions request, LocationCallback callback) throws IllegalArgumentException {
        checkStarted();

        // A status of -3 means the permission is missing from the manifest
        switch (request.getPriority()) {
            // Priorities 100 and 105 need both the location and the Bluetooth permissions; 102 and
            // 104 need coarse location; 200 needs Bluetooth; any other priority skips the checks.
            case 100:
            case 105:
                if (PermissionChecker2.checkLocationStatus(appContext) == -3) {
                    throw new IllegalArgumentException("Necessary permission ACCESS_FINE_LOCATION not in manifest");
                }
                if (PermissionChecker2.checkBluetoothStatus(appContext) == -3) {
                    // From API level 31 the message names the newer Bluetooth permissions.
                    if (Build.VERSION.SDK_INT >= 31) {
                        throw new IllegalArgumentException("Necessary permissions BLUETOOTH_SCAN and BLUETOOTH_CONNECT not in manifest");
                    } else {
                        throw new IllegalArgumentException("Necessary permissions BLUETOOTH and BLUETOOTH_ADMIN not in manifest");
                    }
                }
                break;
            case 102:
            case 104:
                if (PermissionChecker2.checkCoarseLocation(appContext) == -3) {
                    throw new IllegalArgumentException("Necessary permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION not in manifest");
                }
                break;
            case 200:
                if (PermissionChecker2.checkBluetoothStatus(appContext) == -3) {
                    if (Build.VERSION.SDK_INT >= 31) {
                        throw new IllegalArgumentException("Necessary permissions BLUETOOTH_SCAN and BLUETOOTH_CONNECT not in manifest");
                    } else {
                        throw new IllegalArgumentException("Necessary permissions BLUETOOTH and BLUETOOTH_ADMIN not in manifest");
                    }
                }
                break;
            default:
                break;
        }

        synchronized (callbacks) {
            // The first callback starts the poll; removeListener cancels it when the last one
            // leaves.
            if (callbacks.size() == 0) {
                schedulePoll();
            }

            // Duplicates are allowed: adding the same callback twice gives two wrappers, and
            // removeListener removes both.
            callbacks.add(new ThrottledLocationListener(request, callback));
        }

        // Runs after the lock is released; updateLocationRequests takes the lock itself to read
        // the requests.
        updateLocationRequests();
    }

    void enterStandby(SdkConfig config) {
        Logger.write("[  IPS  ]", "positioning in standby");

        // The health report registration happens only when the debug flags enable it.
        beaconManager.start(config);

        if (FlagUtils.isHealthMonitorEnabled(config.getDebugFlags())) {
            ResourceTracker.register(this);
        }
    }

    @Override
    public SteerLocation getLocation() {
        // Null before the first dispatched location and after a timeout or stop.
        return BeaconFacade.getPrimaryChannel();
    }

    @Override
    public void addListener(LocationCallback callback) {
        // While RuntimeGuard.isChecksumValid returns true, only GuardedApiBase callbacks are
        // accepted; any other callback throws here.
        if (RuntimeGuard.isChecksumValid() && !(callback instanceof GuardedApiBase)) {
            throw new UnauthorizedApiAccessRuntimeException();
        }

        try {
            // Uses default options; a missing permission is logged instead of thrown, and the
            // callback is then not added.
            addRequest(LocationRequestOptions.create(), callback);
        } catch (IllegalArgumentException e) {
            Logger.logException(e);
        }
    }

    @Override
    public void attach(LocationRequestOptions request, LocationCallback callback) {
        if (RuntimeGuard.isChecksumValid() && !(callback instanceof GuardedApiBase)) {
            throw new UnauthorizedApiAccessRuntimeException();
        }

        try {
            // Same path as addListener but with the caller's options.
            addRequest(request, callback);
        } catch (IllegalArgumentException e) {
            Logger.logException(e);
        }
    }

    private void setTimedOut(boolean state) {
        // onLocationChanged calls this with false on every dispatch; the check makes those calls
        // do nothing unless a timeout was active.
        if (locationTimedOut != state) {
            locationTimedOut = state;
            // On timeout the user location is cleared and each listener is restarted; the floor
            // state is set to a sentinel so the next Fenrelio location reports a floor change.
            if (state) {
                Logger.write("[BLUEDOT]", "Location timeout");

                // Forget the last user location
                BeaconFacade.setPrimaryChannel(null);

                // Each wrapped listener gets onStart after the user location is cleared.
                for (ThrottledLocationListener callback : callbacks) {
                    callback.onStart();
                }

                // Deprecated members
                buildingRef = null;
                floorIndex = Integer.MIN_VALUE;
            } else {
                Logger.write("[BLUEDOT]", "Location restored after timeout");
            }
        }
    }

    //--- DEPRECATED MEMBERS ---------------------------------------------------------------------

    @Deprecated
    public void handle(ResponseCallback callback) {
        // Does nothing while no floor listener set exists.
        if (floorListeners != null) {
            floorListeners.remove(callback);
        }
    }

    /**
     * Notifies floor listeners when the building or floor of a Fenrelio location changes,
     * or when the location comes from another source.
     */
    @Deprecated
    private void notifyFloorChange(SteerLocation location) {
        int tempFloor;
        String tempBuilding;

        // Nothing is tracked or reported while no floor listener set exists.
        if (floorListeners != null) {
            if (location.getSource().compareTo("Fenrelio") == 0) {
                tempBuilding = location.getBuildingRef();
                tempFloor = location.getFloorIndex();

                // With an empty set the stored building and floor are not updated either.
                if (floorListeners != null && !floorListeners.isEmpty()) {
                    boolean buildingChanged = false;
                    boolean floorChanged = false;

                    // Check for building changes; a first location without a building is not reported
                    if (buildingRef != null || !tempBuilding.equals("no-building")) {
                        // E.g. stored null and incoming "B1" stores and reports; stored "B1" and
                        // incoming "no-building" reports the change; stored null and incoming
                        // "no-building" changes nothing.
                        if (buildingRef == null && !tempBuilding.equals("no-building")) {
                            buildingRef = tempBuilding;
                            buildingChanged = true;
                        } else if (tempBuilding.compareTo(buildingRef) != 0) {
                            buildingRef = tempBuilding;
                            buildingChanged = true; // Report
                        }
                    }

                    // Check for floor changes
                    if (tempFloor != floorIndex) {
                        // Checked separately from the building; if either changed, listeners get
                        // one event with both current values.
                        floorIndex = tempFloor;
                        floorChanged = true;
                    }

                    if (buildingChanged || floorChanged) {
                        for (ResponseCallback listener : floorListeners) {
                            listener.onEvent(floorIndex, buildingRef);
                        }
                    }
                }
            } else {
                // Any non-Fenrelio location resets to floor 0 with no building and is reported
                // every time, even when nothing changed.
                buildingRef = null;
                floorIndex = 0;
                // Report floor changed for outdoor
                for (ResponseCallback listener : floorListeners) {
                    listener.onEvent(floorIndex, buildingRef);
                }
            }
        }
    }

    @Override
    public void removeListener(LocationCallback callback) {
        synchronized (callbacks) {
            // Removes through the iterator, the only way to delete while walking the list.
            Iterator<ThrottledLocationListener> iterator = callbacks.iterator();

            while (iterator.hasNext()) {
                ThrottledLocationListener listener = iterator.next();
                if (listener.wrapsListener(callback)) {
                    iterator.remove();
                }
            }
            // With no callbacks left, polling stops.
            if (callbacks.size() == 0) {
                cancelPoll();
            }
        }

        // With no callbacks every new interval is Long.MAX_VALUE, so platform updates are removed
        // and, if Bluetooth status allows, the beacon listener too.
        updateLocationRequests();
    }

    @Override
    public boolean isLocationValid() {
        // Returns true without checking any state.
        return true;
    }

    @Override
    public boolean isPaused() {
        return true;
    }

}
