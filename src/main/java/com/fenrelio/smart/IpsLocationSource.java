/*
 * Turns BLE scan data into indoor locations and delivers them to registered LocationCallbacks on
 * the main thread. Scan results from the provider go to a LowLevelGuide installed as the
 * BeaconFacade event sink, which reports back through onItem and onIndexedStrings; valid locations
 * get the current building and a floor index before being posted. start(config) sets up the
 * provider, but positioning runs only while at least one listener is registered: addListener
 * starts it and removing the last listener stops it. Once scheduled, a self-rescheduling task asks
 * the event sink for a position every second.
 */
package com.fenrelio.smart;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class IpsLocationSource extends SdkCallbackAdapter implements ResourceTracker.Describable {

    private final RequestOptions beaconSource;

    private final NddManager offlineManager;

    private SdkConfig startConfig;

    /**
     * Main-looper handler for listener posts and the restart task; stopPositioning clears
     * everything queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean started = false;

    private final OrientationSensors beaconCollector;

    /**
     * Null when the device lacks BLE; every use checks for null.
     */
    private ScanCallbackHolder positioningProvider;

    /**
     * LinkedHashSet keeps callbacks in registration order and ignores a second add of the same
     * callback.
     */
    private final Set<LocationCallback> listeners = new LinkedHashSet<>();

    private final BleScanCallback scanCallback;

    private final Runnable restartTask;

    private final Context context;

    private long lastLocationTime = -1;

    /**
     * Holds the source weakly so the queued runnable does not keep it alive; once it is collected,
     * the chain of reschedules ends.
     */
    private static class PeriodicRestarter implements Runnable {

        private final WeakReference<IpsLocationSource> owner;

        @Override
        @SuppressWarnings("ConstantConditions")
        public void run() {

            if (owner.get() != null) {

                BeaconFacade.getEventSink().requestPosition();

                owner.get().scheduleRestart();
            }
        }

        private PeriodicRestarter(IpsLocationSource owner) {

            this.owner = new WeakReference<>(owner);
        }
    }

    @Override
    public void onItem(final SteerLocation location) {

        // An invalid location makes listeners stop, but only while Bluetooth is on; either way it
        // is neither annotated nor delivered.
        if (!location.isValid()) {
            if (BluetoothHelper.isBluetoothEnabled()) {
                Logger.write("[BLUEDOT]", "Bogus Indoor Location: " + positioningProvider);
                handler.post(() -> {for (LocationCallback x : listeners) {x.onStop();}});
            }
            return;
        }

        annotateLocation(location);

        lastLocationTime = System.currentTimeMillis();

        // Posting moves delivery to the main thread; every listener receives the same location
        // object.
        handler.post(() -> {for (LocationCallback x : listeners) {x.onLocationChanged(location);}});
    }

    IpsLocationSource(Context context) {

        this.context = context;

        final LowLevelGuide guide = new LowLevelGuide();

        guide.init();

        beaconCollector = new OrientationSensors();

        beaconSource = new RssiOptions(context, beaconCollector);

        BeaconFacade.setOptions(beaconSource);

        // The facade is static, so the BeaconFacade.getEventSink() calls throughout this class
        // reach this guide.
        BeaconFacade.setEventSink(guide);

        offlineManager = new NddManager(context);

        offlineManager.addListener(new SdkCallbackAdapter() {

            @Override
            public void onFile(File dbFile, String originalUrl) {

                // A new offline database resets the beacon options and pushes the next position
                // request one second out.
                beaconSource.reset();

                scheduleRestart();
            }
        });

        scanCallback = new BleScanCallback() {

            @Override
            public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord, long timestamp) {

                guide.logBytes(device.getAddress(), scanRecord, rssi, timestamp);
            }

            @Override
            public void onBatchResults(List<ScanResult> results) {

                guide.logScans(results);
            }
        };

        guide.addCallback(this);

        restartTask = new PeriodicRestarter(this);
    }

    /**
     * Removing first keeps at most one restart queued; calls at 0 ms and 600 ms give a single run
     * at 1600 ms.
     */
    private void scheduleRestart() {

        handler.removeCallbacks(restartTask);
        handler.postDelayed(restartTask, 1000L);
    }

    private void stopPositioning() {

        if (started) {

            // Null clears every queued callback and message, including the restart task and
            // location posts that have not run yet.
            handler.removeCallbacksAndMessages(null);

            offlineManager.stop();

            beaconCollector.stop(context);

            if (positioningProvider != null) {
                positioningProvider.stop();
            }
            started = false;
        }
    }

    void shutdown() {

        ResourceTracker.unregister(this);

        if (positioningProvider != null) {
            positioningProvider.removeListener(scanCallback);
        }

        BeaconFacade.getEventSink().writeTrackingData();

        stopPositioning();
    }

    @Override
    public String getDescription() {

        return SdkUtils.describeWithName(
                "IpsLocationSource", this,
                "isStarted=" + started,
                "callbacks=" + listeners.size(),
                "last=" + (lastLocationTime != 0 ? SdkUtils.formatElapsed(lastLocationTime) : "NaN")
        );
    }

    @Override
    public String toString() {

        return SdkUtils.describeObject(
                this,
                "isStarted=" + started,
                "callbacks=" + listeners.size(),
                "last=" + (lastLocationTime != 0 ? SdkUtils.formatElapsed(lastLocationTime) : "NaN")
        );
    }

    /**
     * Keeps the config for later addListener calls; positioning starts here only if listeners were
     * added before start.
     */
    void start(final SdkConfig config) {

        startConfig = config;

        if (FlagUtils.isHealthMonitorEnabled(config.getDebugFlags())) {
            ResourceTracker.register(this);
        }

        positioningProvider = createProvider(context, config);

        if (positioningProvider != null) {
            positioningProvider.addListener(scanCallback);
        }

        BeaconFacade.getEventSink().start();

        if (!listeners.isEmpty()) {
            startPositioning(config);
        }
    }

    boolean isStarted() {

        return started;
    }

    private void startPositioning(final SdkConfig config) {

        if (!started) {

            if (BeaconFacade.getEventSink().isActive()) {

                Logger.write("[  IPS  ]", "Positioning wakes up");

                started = true;

                // Stopping before starting resets the collector even when it was already running.
                beaconCollector.stop(context);
                beaconCollector.start(context);

                offlineManager.start(config);

                if (positioningProvider != null) {
                    positioningProvider.start();
                }

                // The periodic position requests begin only when a building is known.
                if (!offlineManager.getCurrentBuilding().equals("no-building")) {

                    scheduleRestart();
                }

            } else {
                // started stays false, so the next addListener tries again.
                Logger.logError("Positioning not started");
            }
        }
    }

    private static ScanCallbackHolder createProvider(Context context, final SdkConfig config) {

        if (!BluetoothHelper.hasBluetoothLe(context)) {
            return null;
        }
        /**
         * Use the beacon scanner when the config flag asks for it
         */
        if (FlagUtils.isScannerFailureTest(config.getDebugFlags())) {

            return new BluetoothBeaconScanner(context);
        }

        /**
         * Otherwise fall back to the default BLE scanner
         */
        return BluetoothHelper.createScanner(context);
    }

    public void removeListener(LocationCallback callback) {

        listeners.remove(callback);

        // Emptying the set stops positioning; stopPositioning does nothing when it was not
        // started.
        if (listeners.isEmpty()) {
            Logger.write("[  IPS  ]", "Positioning goes to sleep, so boring... zzZzzz");
            stopPositioning();
        }
    }

    @SuppressWarnings("JavadocReference")
    private void annotateLocation(SteerLocation location) {

        location.setBuildingRef(offlineManager.getCurrentBuilding());

        // Floor index is the altitude divided by 3 and truncated toward zero, e.g.
        // 7.5 gives 2 and -2.9 gives 0.
        int floorIndex = (int) (location.getAltitude() / 3.0);

        location.setFloorIndex(floorIndex);
    }

    @Override
    public void onIndexedStrings(final String[] strings, final int count) {

        if (strings != null) {

            // Expects at least two strings, a location at index 0 and a tag at index 1; only the
            // "beaconfence" tag is recorded.
            String location = strings[0];

            String tag = strings[1];

            if (tag.compareTo("beaconfence") == 0) {

                final TelemetryHolder telemetry = TelemetryHolder.getInstance();

                if (telemetry != null) {

                    // The recorded count adds the beacon options' limit, e.g. a count of 3 with a
                    // limit of 5 records 8.
                    telemetry.recordEvent(context, location, count + beaconSource.getLimit());
                }
            }
        }
    }

    public void addListener(LocationCallback callback) {

        listeners.add(callback);

        // Every add calls startPositioning, which returns at once when already started.
        startPositioning(startConfig);
    }

    /**
     * Shuts positioning down and registers this source again as the
     * beacon facade callback before releasing the facade.
     */
    void release() {

        shutdown();

        BeaconFacade.getEventSink().addCallback(this);

        BeaconFacade.getEventSink().release();
    }
}
