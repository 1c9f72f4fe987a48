/*
 * Tracks Bluetooth state in static flags and drives adapter enable, disable and restart requests.
 * initialize registers one receiver, only on devices with Bluetooth LE, that sets the
 * restart-recommended flag from an SDK local broadcast and from system adapter state changes.
 * restartBluetooth disables the adapter and marks a restart as pending; the receiver re-enables
 * the adapter when it sees the resulting STATE_OFF. The ready flag is separate: setReady sets it
 * and isReady reads it, and the receiver never touches it. The debug flag gates every log call
 * here except the SecurityException log.
 */
package com.fenrelio.smart;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;

class BluetoothHelper {
    /**
     * Set only through setDebug; when false, debug and error logging is suppressed, but
     * SecurityExceptions are still logged.
     */
    private static boolean debug;
    /**
     * Set by the SDK local broadcast, then overwritten on every adapter state change with whether
     * that state is ERROR.
     */
    private static boolean adapterRestartRecommended;
    /**
     * True from restartBluetooth until the receiver sees the adapter reach STATE_OFF.
     */
    private static boolean restartingAdapter;
    private static boolean bluetoothReady;

    private BluetoothHelper() {}

    /**
     * Set ready state.
     * @param ready true for ready, false for not ready.
     */
    static void setReady(final boolean ready) {
        BluetoothHelper.bluetoothReady = ready;
    }

    /**
     * The same receiver instance is registered twice: with LocalBroadcastManager for the
     * in-process SDK action, and with the context for the system adapter broadcast, which
     * LocalBroadcastManager does not deliver.
     */
    private static void registerStateReceiver(final Context context) {
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (debug) {
                    Logger.logDebug(SdkUtils.describeWithName(
                            "o",
                            this,
                            intent.toString(),
                            "extras=" + intent.getExtras(),
                            "process=" + SdkUtils.getCurrentProcessName(context),
                            "isAdapterRestartRecommended=" + isAdapterRestartRecommended(),
                            "isRestartingAdapter=" + restartingAdapter,
                            "granted permissions=" + Arrays.toString(PermissionChecker2.getGrantedRequiredPermissions(context)))
                    );
                }
                if (intent.getAction().equals("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED")) {
                    adapterRestartRecommended = true;
                } else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // A broadcast without EXTRA_STATE defaults to ERROR, so it counts as a restart
                    // recommendation.
                    final int state = intent.getIntExtra(
                            BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);
                    // Any non-error state clears an earlier recommendation; for example, STATE_ON
                    // sets the flag to false.
                    adapterRestartRecommended = (state == BluetoothAdapter.ERROR);
                    // The flag is cleared before re-enabling, so only the first STATE_OFF after
                    // restartBluetooth re-enables the adapter and later OFF events do not.
                    if (restartingAdapter && state == BluetoothAdapter.STATE_OFF) {
                        restartingAdapter = false;
                        setBluetoothEnabled(true);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED");
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(receiver, filter);

        filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
    }

    /**
     * Is Bluetooth stack ready to use?
     * @return Bluetooth readiness (true if Bluetooth is expected to be ready to use).
     */
    public static boolean isReady() {
        return bluetoothReady;
    }

    /**
     * Check Bluetooth
     * @return Bluetooth enabled?
     */
    public static boolean isBluetoothEnabled() {
        // No default adapter means the device has no Bluetooth, which is reported as disabled.
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        if (bt == null) {
            return false;
        }
        return bt.isEnabled();
    }


    /**
     * Restart Bluetooth: disable, -> enable. Works asynchronously.
     */
    public static void restartBluetooth() {
        // The flag must be set before disabling, so the STATE_OFF broadcast finds it and triggers
        // the re-enable.
        BluetoothHelper.restartingAdapter = true;
        setBluetoothEnabled(false);
    }

    /**
     * Enable or disable Bluetooth.
     *
     * @param enabled true to enable, false to disable.
     */
    public static void setBluetoothEnabled(boolean enabled) {
        if (debug) {
            Logger.logDebug("enableBluetooth: " + enabled);
        }
        final BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        if (bt != null) {
            // enable and disable only request a change and can throw SecurityException without
            // Bluetooth permission; the exception is logged rather than rethrown.
            try {
                if (enabled) {
                    boolean success = bt.enable(); // Request only; asynchronous
                    if (!success && debug) {
                        Logger.logDebug("Bluetooth was not enabled");
                    }
                } else {
                    bt.disable();
                }
            } catch (SecurityException e) {
                Logger.logException(e);
            }
        } else if (debug) {
            Logger.logError("Unable to enable Bluetooth: invalid BluetoothAdapter");
        }
    }

    /**
     * Enable or disable debug logging.
     * @param value true if enabled, false otherwise.
     */
    public static void setDebug(final boolean value) {
        debug = value;
    }

    public static ScanCallbackHolder createScanner(Context context) {
        // Each call returns a new scanner instance.
        return new LollipopBluetoothScanner(context);
    }

    /**
     * Without Bluetooth LE no receiver is registered, so restart recommendations and automatic
     * re-enabling after restartBluetooth never happen.
     */
    static void initialize(Context context) {
        if (hasBluetoothLe(context)) {
            registerStateReceiver(context);
        }
    }

    public static boolean hasBluetoothLe(final Context context) {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Platform suggests the app to restart Bluetooth / the app
     * @return true if suggested
     */
    public static boolean isAdapterRestartRecommended() {
        return adapterRestartRecommended;
    }
}
