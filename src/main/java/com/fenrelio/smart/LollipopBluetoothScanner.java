/*
 * Runs Android BLE scanning for the BleScanner base class and recovers from Bluetooth failures.
 * start registers an adapter-state receiver, builds low-latency settings, starts a filtered scan
 * and registers with ResourceTracker; stop unregisters the receiver, stops the scan and
 * unregisters from ResourceTracker. The ScanCallback from getScanCallback stamps lastScanTime,
 * records device addresses and hands results to every registered BleScanCallback. Failures
 * escalate from scan restarts to up to three adapter off/on cycles, driven by restartBluetooth
 * setting scanEnabled and the receiver's STATE_OFF and STATE_ON branches. After that come status
 * broadcasts asking the app to restart Bluetooth.
 */
package com.fenrelio.smart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class LollipopBluetoothScanner extends BleScanner
        implements ScanCallbackHolder, ResourceTracker.Describable {

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    private ScanSettings scanSettings;
    private ScanCallback scanCallback;
    /**
     * Addresses seen since the last clear; once it exceeds 500 entries, the next result or batch
     * clears it and restarts the scan instead of being delivered.
     */
    private HashSet<String> seenAddresses = new HashSet<>();
    /**
     * Copy-on-write, so listeners can be added or removed while a scan callback is iterating.
     */
    private CopyOnWriteArrayList<BleScanCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Only ACTION_STATE_CHANGED leads to work; EXTRA_STATE picks either error recovery or the
     * per-state branch.
     */
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // Defaulting to ERROR makes a broadcast without the extra take the error path.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.ERROR) {
                        Logger.write("[SCANNER]", "Bluetooth ERROR");
                        // If BluetoothHelper.isReady, the scanner cycles the adapter itself;
                        // otherwise it broadcasts reason 0, error code 0 with
                        // Context.sendBroadcast, which receivers registered only with
                        // LocalBroadcastManager do not get.
                        if (BluetoothHelper.isReady()) {
                            restartBluetooth();
                        } else {
                            Intent i = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED");
                            i.putExtra("com.fenrelio.sdk.location.bluetoothservices.REASON", 0);
                            i.putExtra("com.fenrelio.sdk.location.bluetoothservices.ERROR_CODE", 0);
                            context.sendBroadcast(i);
                        }
                    } else {
                        switch (state) {
                            case BluetoothAdapter.STATE_TURNING_ON:
                                Logger.write("[SCANNER]", "Bluetooth TURNING ON");
                                break;
                            case BluetoothAdapter.STATE_ON:
                                Logger.write("[SCANNER]", "Bluetooth ON");
                                // The scanner may not have been available before the adapter was on,
                                // so try to obtain it again.
                                if (leScanner == null) {
                                    leScanner = bluetoothAdapter.getBluetoothLeScanner();
                                    if (leScanner != null) {
                                        Logger.logDebug("obtained BluetoothLeScanner");
                                    } else if (BluetoothHelper.isReady()) {
                                        // restartBluetooth has already begun disabling the
                                        // adapter, so the break below skips startScan; the restart
                                        // cycle resumes scanning on the next STATE_ON.
                                        restartBluetooth();
                                        break;
                                    } else {
                                        Logger.logError("failed to obtain BluetoothLeScanner");
                                        Intent i = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED");
                                        i.putExtra("com.fenrelio.sdk.location.bluetoothservices.REASON", 2);
                                        i.putExtra("com.fenrelio.sdk.location.bluetoothservices.ERROR_CODE", 2);
                                        context.sendBroadcast(i);
                                    }
                                }
                                // Clear the auto restart flag and resume scanning
                                scanEnabled = false;
                                // With leScanner still null, startScan only logs an error and
                                // schedules nothing.
                                startScan();
                                break;
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                Logger.write("[SCANNER]", "Bluetooth TURNING OFF");
                                break;
                            case BluetoothAdapter.STATE_OFF:
                                Logger.write("[SCANNER]", "Bluetooth OFF");
                                // The quiet stop skips the isEnabled check, which would only log
                                // errors now that the adapter is off.
                                stopScanQuietly();
                                // restartBluetooth sets scanEnabled before disabling, so this
                                // re-enable completes its off/on cycle; the STATE_ON branch clears
                                // the flag.
                                if (scanEnabled) {
                                    bluetoothAdapter.enable();
                                }
                                break;
                            default:
                                Logger.write("[SCANNER]", "WARNING - unhandled event: " + state);
                                break;
                        }
                    }
                }
            }
        }
    };
    private Context context;
    /**
     * Private and never reset, so the limit of three adapter restarts covers the whole life of
     * this instance.
     */
    private int restartCount = 0;
    /**
     * Counts registration failures; any delivered scan result or batch sets it back to zero.
     */
    private int failureCount = 0;
    private List<ScanFilter> scanFilters;

    /**
     * Calls one to three log 1/3 to 3/3, call stopScan, set scanEnabled and disable the adapter,
     * so the receiver re-enables it on STATE_OFF and restarts scanning on STATE_ON. From the
     * fourth call on, the adapter is still disabled but scanEnabled is not set, and a broadcast
     * with reason 0, error code 3 is sent instead.
     */
    private void restartBluetooth() {
        if (restartCount < 3) {
            Logger.logDebug("BluetoothAdapter auto restart " + (restartCount + 1)
                    + File.separator + "3");
            restartCount++;
            // Stopping before disable, while the adapter is still enabled, lets stopScan actually
            // reach the platform scanner.
            stopScan();
            scanEnabled = true;
            bluetoothAdapter.disable();
        } else {
            Logger.logDebug("BluetoothAdapter auto restart failed. Tried 3 times.");
            stopScan();
            bluetoothAdapter.disable();
            Intent i = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED");
            i.putExtra("com.fenrelio.sdk.location.bluetoothservices.REASON", 0);
            i.putExtra("com.fenrelio.sdk.location.bluetoothservices.ERROR_CODE", 3);
            context.sendBroadcast(i);
        }
    }

    /**
     * Uses the settings built by start; a null scanner is the only case that skips everything
     * after the log.
     */
    private void startScan() {
        if (leScanner == null) {
            Logger.logError("could not start scan: no bluetooth scanner");
        } else {
            if (bluetoothAdapter.isEnabled()) {
                Logger.write("[SCANNER]", "start scan: " + this);
                leScanner.startScan(scanFilters, scanSettings, scanCallback);
            } else {
                Logger.logError("could not start scan: adapter is disabled");
            }
            // Scheduled whenever a scanner exists, even when the adapter was disabled and no scan
            // began.
            scheduleInactivityCheck();
        }
    }

    private void stopScan() {
        Logger.write("[SCANNER]", "stop scan: " + this);
        if (leScanner == null) {
            Logger.logError("could not stop scan: no bluetooth scanner");
        } else {
            if (bluetoothAdapter.isEnabled()) {
                leScanner.stopScan(scanCallback);
            } else {
                Logger.logError("could not stop scan: adapter is disabled");
            }
        }
        // Reached on every path, including when the platform call was skipped.
        stopScanning();
    }

    /**
     * Unregistering a receiver that was never registered throws IllegalArgumentException, e.g. on
     * stop after a failed registration; it is caught and printed.
     */
    private void unregisterScanReceiver() {
        try {
            context.unregisterReceiver(scanReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No isEnabled check; the platform scanner throws IllegalStateException when the adapter is
     * not on, and that exception is swallowed.
     */
    private void stopScanQuietly() {
        try {
            if (leScanner != null) {
                leScanner.stopScan(scanCallback);
            }
        } catch (IllegalStateException ignored) {
        }
        stopScanning();
    }

    /**
     * Keeps the current scanSettings and scanCallback; called after ALREADY_STARTED failures, the
     * settings fallback and inactivity.
     */
    public void restartScan() {
        Logger.write("[SCANNER]", "restarting scan...");
        stopScan();
        startScan();
    }

    @Override
    public String toString() {
        return SdkUtils.describeWithName("LollipopBluetoothScanner", this,
                "state=" + describeState(bluetoothAdapter),
                "scanMode=" + getScanMode(),
                "callbacks=" + callbacks.size(),
                "last=" + SdkUtils.formatElapsed(lastScanTime));
    }

    /**
     * batch true gives low-power scanning with a 500 ms report delay, so results arrive through
     * onBatchScanResults; false gives low-latency scanning with per-device onScanResult calls.
     */
    private static ScanSettings createScanSettings(boolean batch) {
        final ScanSettings.Builder settings;
        if (batch) {
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                    .setReportDelay(500L);
        } else {
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        }
        return settings.build();
    }

    private ScanCallback getScanCallback() {
        return new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Drops batches arriving within the report delay minus 5 ms of the last accepted
                // one: with a 500 ms delay at now 10,000 the threshold is 9,505, so a batch
                // accepted at 9,600 causes this one to be skipped.
                if (lastScanTime > System.currentTimeMillis() - scanSettings.getReportDelayMillis() + 5) {
                    // Skip results arriving within one report delay of the previous batch.
                } else {
                    // At 501 or more addresses the batch is dropped and lastScanTime is left
                    // unchanged.
                    if (seenAddresses.size() > 500) {
                        // Keep the set of seen addresses bounded.
                        seenAddresses.clear();
                        restartScanPreemptively();
                    } else {
                        lastScanTime = System.currentTimeMillis();
                        failureCount = 0;
                        // An empty batch still refreshes lastScanTime and failureCount but
                        // notifies no listener.
                        if (results.size() > 0) {
                            for (ScanResult result : results) {
                                seenAddresses.add(result.getDevice().getAddress());
                            }
                            for (BleScanCallback callback : callbacks) {
                                callback.onBatchResults(results);
                            }
                        }
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Logger.logError("Bluetooth scan failure: " + errorCode);
                // ALREADY_STARTED is handled by a stop-then-start restart; registration failures
                // escalate by count; other codes fall back to new settings, an adapter cycle or a
                // broadcast.
                if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                    restartScan();
                } else if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                    Intent i;
                    // A failureCount of 0 or 1 sends RESTART_RECOMMENDED, and 2 or above sends
                    // STACK_FATAL_ERROR, until a result resets the count.
                    if (failureCount < 2) {
                        i = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED");
                    } else {
                        i = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_STACK_FATAL_ERROR");
                    }
                    failureCount += 1;
                    i.putExtra("com.fenrelio.sdk.location.bluetoothservices.REASON", 4);
                    i.putExtra("com.fenrelio.sdk.location.bluetoothservices.ERROR_CODE", errorCode);
                    // Local broadcast: only receivers registered with LocalBroadcastManager in
                    // this process get it.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                    stopScan();
                } else {
                    // Settings whose callback type is not ALL_MATCHES are replaced with the
                    // low-latency defaults before retrying.
                    if (scanSettings.getCallbackType() != ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
                        Logger.write("[ PHONE ]", "hw callback types not supported");
                        scanSettings = createScanSettings(false);
                        restartScan();
                    } else {
                        if (BluetoothHelper.isReady()) {
                            restartBluetooth();
                        } else {
                            Intent i = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED");
                            i.putExtra("com.fenrelio.sdk.location.bluetoothservices.REASON", 1);
                            i.putExtra("com.fenrelio.sdk.location.bluetoothservices.ERROR_CODE", errorCode);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                            stopScan();
                        }
                    }
                }
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (seenAddresses.size() > 500) {
                    // Keep the set of seen addresses bounded.
                    seenAddresses.clear();
                    restartScanPreemptively();
                } else {
                    // Each accepted result stamps lastScanTime and clears failureCount before
                    // listeners get the device, RSSI, raw advertisement bytes and timestamp in
                    // nanoseconds.
                    lastScanTime = System.currentTimeMillis();
                    failureCount = 0;
                    seenAddresses.add(result.getDevice().getAddress());
                    for (BleScanCallback callback : callbacks) {
                        callback.onDeviceFound(result.getDevice(),
                                result.getRssi(),
                                result.getScanRecord().getBytes(),
                                result.getTimestampNanos());
                    }
                }
            }
        };
    }

    /**
     * Returns -1 before start builds settings; used only in toString.
     */
    private int getScanMode() {
        if (scanSettings != null) {
            return scanSettings.getScanMode();
        } else {
            return -1;
        }
    }

    /**
     * Requires both isEnabled and STATE_ON, so transitional states such as TURNING_ON count as not
     * ready.
     */
    private boolean isAdapterReady() {
        return bluetoothAdapter != null
                && bluetoothAdapter.isEnabled()
                && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    /**
     * Does nothing unless the adapter is fully on. Swaps in a new ScanCallback, so the restarted
     * scan is registered under a different object than the stopped one. Blocks the calling thread
     * for 500 ms between stop and start; when triggered from a scan result, that is the thread
     * delivering results.
     */
    private void restartScanPreemptively() {
        if (isAdapterReady()) {
            Logger.write("[SCANNER]", "preemptive scan restart: " + this);
            leScanner.stopScan(scanCallback);
            scanCallback = getScanCallback();
            stopScanning();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            leScanner.startScan(scanCallback);
            scheduleInactivityCheck();
        }
    }

    /**
     * A registration failure is logged, not rethrown, so start still scans, but without
     * adapter-state recovery.
     */
    private void registerScanReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        try {
            context.registerReceiver(scanReceiver, filter);
        } catch (Exception e) {
            Logger.logError("failed to register bluetooth status listener: " + e.getLocalizedMessage());
        }
    }

    @Override
    protected BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    /**
     * The warning goes out system-wide via Context.sendBroadcast, and the scan restarts regardless
     * of any receiver.
     */
    @Override
    protected void onInactive() {
        Logger.write("[SCANNER]", "Bluetooth inactivity warning");
        Intent intent = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_INACTIVITY_WARNING");
        context.sendBroadcast(intent);
        restartScan();
    }

    /**
     * Builds one service-UUID filter whose mask is all ones, so the UUID must match exactly.
     * leScanner can be null here, for example with Bluetooth off, and is filled in by the STATE_ON
     * branch; scanSettings stays null until start.
     */
    LollipopBluetoothScanner(Context context) {
        super(context);
        this.context = context;
        scanFilters = new ArrayList<>();
        ScanFilter.Builder builder = new ScanFilter.Builder();
        builder.setServiceUuid(ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF"));
        scanFilters.add(builder.build());
        BluetoothManager man = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = man.getAdapter();
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (leScanner == null) {
            Logger.logError("failed to initialize BluetoothLeScanner!");
        }
        scanCallback = getScanCallback();
    }

    @Override
    public String getDescription() {
        return toString();
    }

    /**
     * Any other state code is rendered with its number, e.g. 99 gives NOT_HANDLED-99; a null
     * adapter gives a fixed message.
     */
    private static String describeState(BluetoothAdapter adapter) {
        if (adapter != null) {
            int state = adapter.getState();
            if (state == BluetoothAdapter.STATE_OFF) {
                return "OFF";
            } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                return "TURNING_OFF";
            } else if (state == BluetoothAdapter.STATE_ON) {
                return "ON";
            } else if (state == BluetoothAdapter.STATE_TURNING_ON) {
                return "TURNING_ON";
            } else {
                return "NOT_HANDLED-" + state;
            }
        } else {
            return "adapter not initialized";
        }
    }

    @Override
    public void addListener(BleScanCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void removeListener(BleScanCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * The receiver is unregistered first, so later adapter events can no longer call startScan
     * after the stop.
     */
    @Override
    public void stop() {
        unregisterScanReceiver();
        stopScan();
        ResourceTracker.unregister(this);
    }

    /**
     * Settings must exist before startScan hands them to the platform, and the receiver is
     * registered first so a later STATE_ON can obtain the scanner and resume.
     */
    @Override
    public void start() {
        registerScanReceiver();
        scanSettings = createScanSettings(false);
        startScan();
        ResourceTracker.register(this);
    }
}
