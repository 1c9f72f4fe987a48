package com.fenrelio.smart;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;

/**
 * Base of the BLE scanners: keeps the time of the last scan result and calls onInactive when a
 * running scan has delivered nothing for INACTIVITY_TIMEOUT milliseconds.
 */
abstract class BleScanner {

    /**
     * Milliseconds without any scan result before the scan counts as inactive.
     */
    private static final long INACTIVITY_TIMEOUT = 30000L;

    /**
     * Wall-clock time of the last accepted scan result; 0 until the first one arrives.
     */
    protected long lastScanTime = 0L;

    /**
     * True only while an automatic adapter restart is cycling the adapter off and on.
     */
    protected boolean scanEnabled = false;

    private final Handler handler;

    private final Runnable inactivityCheck = new Runnable() {
        @Override
        public void run() {
            if (getBluetoothAdapter() != null
                    && System.currentTimeMillis() - lastScanTime > INACTIVITY_TIMEOUT) {
                onInactive();
            } else {
                scheduleInactivityCheck();
            }
        }
    };

    BleScanner(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    protected abstract BluetoothAdapter getBluetoothAdapter();

    /**
     * Called on the main thread when no result has arrived within the timeout.
     */
    protected abstract void onInactive();

    /**
     * Replaces any pending check, so only one is ever queued.
     */
    protected void scheduleInactivityCheck() {
        handler.removeCallbacks(inactivityCheck);
        handler.postDelayed(inactivityCheck, INACTIVITY_TIMEOUT);
    }

    protected void stopScanning() {
        handler.removeCallbacks(inactivityCheck);
    }
}
