/*
 * Runs a continuous low-latency Bluetooth LE scan and passes each result to the registered
 * BleScanCallback listeners, while watching adapter state and scan errors in order to recover.
 * start registers a receiver for adapter state changes and then begins the scan; stop removes the
 * receiver and stops the scan. Scan failures and adapter errors lead to one of three things: a
 * restart of the scan, a cycle of the adapter off and on (up to three times, with scanEnabled
 * telling the receiver to switch it back on), or a status broadcast carrying a reason and an error
 * code. The base-class state used here includes lastScanTime, scanEnabled and the inactivity check
 * that ends in onInactive.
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
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class BluetoothBeaconScanner extends BleScanner implements ScanCallbackHolder, ResourceTracker.Describable {

    /**
     * Each listener gets every single result through onDeviceFound and every non-empty batch
     * through onBatchResults, in the order listeners were added; a listener added twice is called
     * twice.
     */
    private List<BleScanCallback> listeners = new ArrayList<>();
    /**
     * Counts automatic adapter restarts; restartBluetoothAdapter cycles the adapter while this is
     * below 3 and gives up from the fourth call on.
     */
    private int restartCount = 0;
    /**
     * Counts registration failures since the last delivered scan result; values 0 and 1 lead to a
     * restart-recommended broadcast, and 2 or more lead to the fatal-error broadcast.
     */
    private int failureCount = 0;
    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructs the
     * scanner.
     */
    private Handler handler2 = new Handler();
    /**
     * Once set, scan results stop reaching listeners, and the next result is turned into a
     * registration failure instead.
     */
    private boolean errorInjected = false;
    /**
     * Limits that failure to a single report until scheduleFakeError clears it again on the next
     * scan start.
     */
    private boolean failureReported = false;
    private boolean stopped = false;
    private Context appContext;
    private BluetoothLeScanner leScanner;
    private ScanSettings scanSettings;
    private BluetoothAdapter bluetoothAdapter;
    private List<ScanFilter> scanFilters;
    private ScanCallback scanCallback;

    BluetoothBeaconScanner(Context context) {
        super(context);
        appContext = context;
        scanSettings = createScanSettings();
        scanFilters = new ArrayList<>(); // empty means no filter
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager.getAdapter();
        // getBluetoothLeScanner can return null while the adapter is off; the STATE_ON branch of
        // stateReceiver fetches it again.
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        Logger.write("[ PHONE ]", "multiple advertisement=" + bluetoothAdapter.isMultipleAdvertisementSupported() + ", offloaded filtering=" + bluetoothAdapter.isOffloadedFilteringSupported() + ", offloaded batching=" + bluetoothAdapter.isOffloadedScanBatchingSupported());

        if (leScanner == null) {
            Logger.write("[ ERROR ]", "failed to initialize BluetoothLeScanner!");
        }

        // Created once, so every startScan and stopScan passes the same callback object, which the
        // LE scanner uses to match a stop to its start.
        scanCallback = createScanCallback();
    }

    /**
     * Sets only the scan mode, so report delay and callback type keep their builder defaults;
     * onScanFailed rebuilds the settings from here.
     */
    private static ScanSettings createScanSettings() {
        ScanSettings.Builder settings = new ScanSettings.Builder();
        settings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        return settings.build();
    }

    /**
     * Listens for adapter on/off transitions and for discovery events, which the receiver ignores;
     * if registration fails, the failure is only logged and the scanner runs without adapter
     * recovery.
     */
    private void registerStateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); // BT STATUS CHANGE (ON/OFF)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        try {
            appContext.registerReceiver(stateReceiver, filter);
        } catch (Exception e) {
            Logger.write("[ ERROR ]", "failed to register bluetooth status listener: " + e.getLocalizedMessage());
        }
    }

    /**
     * Clears both error flags and any pending callback, then sets errorInjected after 30 seconds;
     * because this runs on each scan start, a restart within 30 seconds pushes the flag back.
     */
    private void scheduleFakeError() {
        errorInjected = false;
        failureReported = false;
        handler2.removeCallbacksAndMessages(null);
        handler2.postDelayed(() -> {
            Logger.write("[ DEBUG ]", "FAKING BLUETOOTH SCAN ERROR NOW");
            errorInjected = true;
        }, 30000L);
    }

    /**
     * The inactivity check and the 30-second flag are scheduled whenever a scanner exists, even
     * when the adapter is off and no scan began.
     */
    private void startScan() {

        Logger.write("[SCANNER]", "start scan: " + this);

        if (leScanner != null) {
            if (bluetoothAdapter.isEnabled()) {
                leScanner.startScan(scanFilters, scanSettings, scanCallback);
            } else {
                Logger.write("[ ERROR ]", "could not start scan: adapter is disabled");
            }
            scheduleInactivityCheck();
            scheduleFakeError();
        } else {
            Logger.write("[ ERROR ]", "could not start scan: no bluetooth scanner");
        }
    }

    /**
     * Stops the LE scan only while the adapter is enabled; the base-class stopScanning runs in
     * every case, including when no scanner exists.
     */
    private void stopScan() {

        Logger.write("[SCANNER]", "stop scan: " + this);

        if (leScanner != null) {
            if (bluetoothAdapter.isEnabled()) {
                leScanner.stopScan(scanCallback);
            } else {
                Logger.write("[ ERROR ]", "could not stop scan: adapter is disabled");
            }

        } else {
            Logger.write("[ ERROR ]", "could not stop scan: no bluetooth scanner");
        }
        stopScanning();
    }

    private void unregisterStateReceiver() {
        try {
            appContext.unregisterReceiver(stateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used when the adapter has just turned off: it skips the enabled check, swallows the
     * IllegalStateException the LE scanner may throw, and still runs stopScanning.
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
     * Stopping first keeps the same callback from being started twice, which the scanner reports
     * as SCAN_FAILED_ALREADY_STARTED.
     */
    public void restartScan() {
        Logger.write("[SCANNER]", "restarting scan...");
        stopScan();
        startScan();
    }

    @Override
    public String toString() {
        // Serves getDescription as well, so ResourceTracker shows the adapter state, the listener
        // count and the time since the last result.
        return SdkUtils.describeObject(this,
                "state=" + describeAdapterState(bluetoothAdapter),
                "callbacks=" + listeners.size(),
                "last=" + SdkUtils.formatElapsed(lastScanTime));
    }

    private ScanCallback createScanCallback() {
        return new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {

                // Drops a batch that arrives sooner than the report delay minus 5 ms after the
                // last result. With a 1000 ms delay, a batch 900 ms later is skipped because 900 <
                // 995. With the default delay of 0, only a lastScanTime more than 5 ms ahead of
                // the clock causes a skip.
                if (lastScanTime > System.currentTimeMillis() - scanSettings.getReportDelayMillis() + 5) {
                    return;
                }
                lastScanTime = System.currentTimeMillis();
                // An empty batch still updates lastScanTime but is not passed on.
                if (results.size() > 0) {
                    for (BleScanCallback callback : listeners) {
                        callback.onBatchResults(results);
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Logger.write("[ ERROR ]", "Bluetooth scan failure: " + errorCode);
                // The callback is already registered, so a stop-then-start cycle clears the
                // condition.
                if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                    restartScan();
                } else if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                    // Example: the first and second registration failures (failureCount 0 and 1)
                    // send restart-recommended, and the third sends fatal-error; a delivered scan
                    // result resets the count.
                    Intent intent;
                    if (failureCount < 2) {
                        intent = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED");
                    } else {
                        intent = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_STACK_FATAL_ERROR");
                    }
                    failureCount++;
                    intent.putExtra("com.fenrelio.sdk.location.bluetoothservices.REASON", 4);
                    intent.putExtra("com.fenrelio.sdk.location.bluetoothservices.ERROR_CODE", errorCode);
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                    // Scanning is stopped after either broadcast and is not restarted here.
                    stopScan();
                } else {
                    // createScanSettings sets no callback type, so rebuilding from it returns to
                    // the default CALLBACK_TYPE_ALL_MATCHES before the restart.
                    if (scanSettings.getCallbackType() != ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
                        Logger.write("[ PHONE ]", "hw callback types not supported");
                        scanSettings = createScanSettings();
                        restartScan();
                    } else {
                        // With the default callback type already in use, the adapter is cycled if
                        // BluetoothHelper allows it; otherwise the app is asked to restart
                        // Bluetooth with reason 1.
                        if (BluetoothHelper.isReady()) {
                            restartBluetoothAdapter();
                        } else {
                            Intent intent = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED");
                            intent.putExtra("com.fenrelio.sdk.location.bluetoothservices.REASON", 1);
                            intent.putExtra("com.fenrelio.sdk.location.bluetoothservices.ERROR_CODE", errorCode);
                            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                            stopScan();
                        }
                    }
                }
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {

                // A delivered result resets failureCount, so only registration failures that come
                // one after another are counted toward the fatal broadcast.
                if (!errorInjected && !stopped) {
                    failureCount = 0;
                    lastScanTime = System.currentTimeMillis();
                    for (BleScanCallback callback : listeners) {
                        callback.onDeviceFound(result.getDevice(),
                                result.getRssi(),
                                result.getScanRecord().getBytes(),
                                result.getTimestampNanos());
                    }
                } else if (!failureReported) {
                    // report the injected error only once
                    onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED);
                    failureReported = true;
                }
            }
        };
    }

    /**
     * Registered in start and removed in stop; it runs on the main thread for each adapter
     * broadcast.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                // discovery events are ignored
            } else if (action.equals("android.bluetooth.adapter.action.DISCOVERY_STARTED")) {
                // discovery events are ignored
            } else if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                // MIN_VALUE is returned when the extra is missing, so it marks a broadcast without
                // a state and sends it to the error branch below.
                int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
                if (state != Integer.MIN_VALUE) {
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            Logger.write("[SCANNER]", "Bluetooth OFF");
                            // The adapter is already off, so the scan is stopped without the
                            // enabled check; the adapter is switched back on only when a cycle
                            // begun by restartBluetoothAdapter has set scanEnabled.
                            stopScanQuietly();
                            if (scanEnabled) {
                                bluetoothAdapter.enable();
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Logger.write("[SCANNER]", "Bluetooth TURNING ON");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Logger.write("[SCANNER]", "Bluetooth ON");
                            // Clears the restart flag so that a later manual OFF does not switch
                            // the adapter on again; a restart begun below sets it again.
                            scanEnabled = false;
                            // A scanner that was null at construction is fetched again now that
                            // the adapter is on; if it is still null, the adapter is cycled if
                            // allowed, otherwise reason 2 and code 2 are broadcast through the
                            // receiving context.
                            if (leScanner == null) {
                                leScanner = bluetoothAdapter.getBluetoothLeScanner();
                                if (leScanner != null) {
                                    Logger.write("[ DEBUG ]", "obtained BluetoothLeScanner");
                                } else {
                                    if (BluetoothHelper.isReady()) {
                                        restartBluetoothAdapter();
                                    } else {
                                        Logger.write("[ DEBUG ]", "failed to obtain BluetoothLeScanner");
                                        Intent i = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED");
                                        i.putExtra("com.fenrelio.sdk.location.bluetoothservices.REASON", 2);
                                        i.putExtra("com.fenrelio.sdk.location.bluetoothservices.ERROR_CODE", 2);
                                        context.sendBroadcast(i);
                                    }
                                }
                            }
                            // Runs even when no scanner was obtained, in which case startScan only
                            // logs.
                            startScan();
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Logger.write("[SCANNER]", "Bluetooth TURNING OFF");
                            break;
                        default:
                            Logger.write("[SCANNER]", "WARNING - unhandled event: " + state);
                            break;
                    }
                } else {
                    // A broadcast without a state is treated as an adapter fault: the adapter is
                    // cycled if allowed, otherwise reason 0 and code 0 are broadcast.
                    Logger.write("[SCANNER]", "Bluetooth ERROR");
                    if (BluetoothHelper.isReady()) {
                        restartBluetoothAdapter();
                    } else {
                        Intent i = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED");
                        i.putExtra("com.fenrelio.sdk.location.bluetoothservices.REASON", 0);
                        i.putExtra("com.fenrelio.sdk.location.bluetoothservices.ERROR_CODE", 0);
                        context.sendBroadcast(i);
                    }
                }
            }
        }

    };

    /**
     * Each of the first three calls stops scanning, sets scanEnabled and disables the adapter;
     * stateReceiver then sees STATE_OFF and enables it, and on STATE_ON clears the flag and starts
     * the scan. The fourth and later calls disable the adapter without scanEnabled, so it stays
     * off, and they broadcast reason 0 with code 3.
     */
    private void restartBluetoothAdapter() {
        if (restartCount < 3) {
            Logger.write("[ DEBUG ]", "BluetoothAdapter auto restart " + (restartCount + 1) + File.separator + "3");
            restartCount++;
            stopScan();
            scanEnabled = true;
            bluetoothAdapter.disable();
            // the state receiver enables the adapter again and restarts the scan
        } else {
            Logger.write("[ DEBUG ]", "BluetoothAdapter auto restart failed. Tried " + 3 + " times.");
            stopScan();
            bluetoothAdapter.disable();
            Intent i = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED");
            i.putExtra("com.fenrelio.sdk.location.bluetoothservices.REASON", 0);
            i.putExtra("com.fenrelio.sdk.location.bluetoothservices.ERROR_CODE", 3);
            appContext.sendBroadcast(i);
        }
    }

    @Override
    public void addListener(BleScanCallback listener) {
        listeners.add(listener);
    }

    @Override
    protected BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    /**
     * Called by the base-class inactivity check; it warns the app by broadcast and then stops and
     * restarts the scan, which schedules the check again.
     */
    @Override
    protected void onInactive() {
        Logger.write("[SCANNER]", "Bluetooth inactivity warning");
        Intent intent = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_INACTIVITY_WARNING");
        appContext.sendBroadcast(intent);
        restartScan();
    }

    @Override
    public String getDescription() {
        return toString();
    }

    @Override
    public void stop() {

        unregisterStateReceiver();
        stopScan();
        ResourceTracker.unregister(this);
    }

    /**
     * Turns the adapter state into a label for toString; an unknown value shows as NOT_HANDLED-
     * followed by the number, and a null adapter gives a fixed message.
     */
    private static String describeAdapterState(BluetoothAdapter adapter) {
        String result;
        if (adapter != null) {
            int state = adapter.getState();
            if (state == BluetoothAdapter.STATE_OFF) {
                result = "OFF";
            } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                result = "TURNING_OFF";
            } else if (state == BluetoothAdapter.STATE_ON) {
                result = "ON";
            } else if (state == BluetoothAdapter.STATE_TURNING_ON) {
                result = "TURNING_ON";
            } else {
                result = "NOT_HANDLED-" + state;
            }
        } else {
            result = "adapter not initialized";
        }

        return result;
    }

    @Override
    public void removeListener(BleScanCallback listener) {
        listeners.remove(listener);
    }

    @Override
    public void start() {
        // The receiver is registered before scanning starts, so adapter transitions during the
        // first scan are already seen; the scanner is then listed with ResourceTracker.
        registerStateReceiver();
        startScan();
        ResourceTracker.register(this);
    }
}
