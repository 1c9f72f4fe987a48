/*
 * Runs as a foreground service that scans for BLE advertisers named "SAB" and handles one tag at a
 * time. For each tag it parses the scan record into a JSON object (address, id, status), stops
 * scanning, and binds BluetoothGattService to connect to that address. Connection events arrive as
 * broadcasts. On data, the payload is uploaded with the tag's id and status and the link is
 * dropped. On disconnect, the address is blacklisted for 10 seconds and the service is unbound. On
 * close, the receiver is removed and scanning resumes. Bluetooth-state and permission receivers
 * gate when scanning first starts. The registration flags record what onDestroy must undo.
 */
package com.fenrelio.smart;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A background service that handles scanning, connection creation and data parsing.
 */

public class AssetGatewayService extends Service {

    private static final String TAG = "AssetGatewayService";
    /**
     * Status names stored in the parsed tag JSON, chosen in parseBytes from a single hex digit 0
     * to 3; power_off tags are never connected.
     */
    private static final String STATUS_POWER_OFF = "power_off";
    private static final String STATUS_STILL = "still";
    private static final String STATUS_MOVING = "moving";
    private static final String STATUS_BOOTED = "booted";

    /**
     * Set in onServiceConnected and cleared on ACTION_GATT_CLOSED or in onDestroy; onDestroy
     * unbinds only while it is non-null.
     */
    private BluetoothGattService btGattService;
    private ScanCallbackHolder scanner;
    /**
     * The tag being handled. It is assigned before createConnection so that onServiceConnected and
     * gattUpdateReceiver can read its address, id and status.
     */
    private JSONObject connectedTag;
    private LocationManager locationManager;

    /**
     * These flags let onDestroy undo only what was actually started or registered;
     * scanReceiverRegistered means the scanner is running.
     */
    private boolean scanReceiverRegistered = false;
    private boolean gattReceiverRegistered = false;
    private boolean permissionsReceiverRegistered = false;
    private boolean btStateReceiverRegistered = false;
    /**
     * Maps a tag address to the time in milliseconds when it disconnected. updateBlacklist drops
     * entries older than 10000 ms.
     */
    private Map<String, Long> blacklist = new HashMap<>();

    /**
     * Scanning is started only when both btEnabled and hasAllPermissions hold. init sets them, and
     * the two receivers below update them.
     */
    boolean btEnabled;
    boolean hasAllPermissions;

    private NotificationHelper notificationHandler;
    /**
     * Either passed in the start intent or built in init, then reused for startForeground.
     */
    private Notification notification = null;

    /**
     * Callback for BLE scan results.
     * <p>
     * Start the connection creation only if the found device is an Asset Tag.
     */
    private BleScanCallback leScanCallback = new BleScanCallback() {

        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord, long timestamp) {
            // getName is null for advertisers without a name, so the null check must come first.
            if (device.getName() != null && device.getName().equals("SAB")) { // Asset Tags advertise "SAB" as device name
                try {
                    JSONObject jsonTag = parseBytes(device.getAddress(), scanRecord);
                    // Expired entries are pruned before the lookup, so an address disconnected
                    // more than 10 s ago can connect again.
                    updateBlacklist();
                    // If the status digit was not 0 to 3, parseBytes stored no "status" key, so
                    // getString throws JSONException and the device is skipped by the catch below.
                    if (!jsonTag.getString("status").equals(STATUS_POWER_OFF) &&
                            !blacklist.containsKey(jsonTag.getString("address"))) {
                        // Once the scan stops, no further devices are reported, which keeps the
                        // service on a single connection until ACTION_GATT_CLOSED restarts
                        // scanning.
                        stopScan(); // stop scanning before creating connections to other devices
                        connectedTag = jsonTag;
                        createConnection();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onBatchResults(List<ScanResult> scanResults) {
        }
    };

    /**
     * Handles the life cycle of the BluetoothGattService.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            btGattService = ((BluetoothGattService.LocalBinder) iBinder).getService();
            // If the GATT service fails to initialize, no connect attempt is made for this tag.
            if (!btGattService.initialize()) {
                return;
            }
            try {
                Logger.write("[GATEWAY]", "Trying to connect: " + connectedTag.getString("address"));
                btGattService.connect(connectedTag.getString("address"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * Handles various gatt events.
     */
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // CONNECTED is ignored, and SERVICES_DISCOVERED is in the filter but matches no
            // branch, so neither changes state.
            if ("com.fenrelio.sdk.assettracking.ACTION_GATT_CONNECTED".equals(action)) {
                // Ignored.
            } else if ("com.fenrelio.sdk.assettracking.ACTION_GATT_DISCONNECTED".equals(action)) {
                try {
                    // Keep disconnected tags in blacklist for 10 seconds
                    blacklist.put(connectedTag.getString("address"), System.currentTimeMillis());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only the binding is released here; btGattService stays set until
                // ACTION_GATT_CLOSED clears it.
                unbindService(serviceConnection);
            } else if ("com.fenrelio.sdk.assettracking.ACTION_DATA_AVAILABLE".equals(action)) {
                // Data is available. Pass it on with the tag's id and status.
                try {
                    // Combines the id and status parsed from the advertisement with the payload
                    // string carried in the broadcast extra.
                    DataUploader.upload(
                            connectedTag.getString("id"),
                            connectedTag.getString("status"),
                            intent.getStringExtra("com.fenrelio.sdk.assettracking.EXTRA_DATA")
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only the first data broadcast per connection is used; the link is dropped right
                // after it.
                btGattService.disconnect(); // disconnect when data is received

            } else if ("com.fenrelio.sdk.assettracking.ACTION_GATT_CLOSED".equals(action)) {
                // Cleanup and start scan
                unregisterReceiver(gattUpdateReceiver);
                // Cleared so that onDestroy does not unregister the receiver a second time.
                gattReceiverRegistered = false;
                btGattService = null;
                // Scanning resumes here, and createConnection will register the receiver again for
                // the next tag.
                startScan();
            }
        }
    };

    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra yields -1, which matches neither case; intermediate states such
                // as turning on or off are ignored.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                    case BluetoothAdapter.STATE_ON:
                        btEnabled = true;
                        // Without permissions, scanning is left to permissionsReceiver, which
                        // starts it once permissions are granted.
                        if (hasAllPermissions)
                            startScan();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        btEnabled = false;
                        break;
                }
            }
        }
    };

    /**
     * Handles the permissions result broadcast.
     */
    private BroadcastReceiver permissionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Permissions are re-checked directly rather than read from the broadcast. The
            // receiver unregisters itself once they are all granted, and keeps listening
            // otherwise.
            if (PermissionChecker2.hasAllRequiredPermissions(AssetGatewayService.this)) {
                hasAllPermissions = true;
                if (notificationHandler != null) {
                    notificationHandler.showNotification(true);
                }
                // If Bluetooth is off, bluetoothStateReceiver starts the scan when the adapter
                // reports STATE_ON.
                if (btEnabled) {
                    startScan();
                    Logger.write("[GATEWAY]", "Permissions granted");
                }
                LocalBroadcastManager.getInstance(AssetGatewayService.this).unregisterReceiver(this);
            } else {
                if (notificationHandler != null) {
                    notificationHandler.showNotification(false);
                }
            }
        }
    };

    /**
     * Binds the BluetoothGattService and registers a receiver to listen Gatt events
     * (Connected, disconnected, etc).
     */
    private void createConnection() {

        Intent gattServiceIntent = new Intent(this, BluetoothGattService.class);
        // BIND_AUTO_CREATE creates the GATT service if needed. The actual connect happens later in
        // onServiceConnected, once the binder arrives.
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        // Registered alongside the bind so that broadcasts for this connection are received.
        registerReceiver(gattUpdateReceiver, gattUpdateIntentFilter());

        gattReceiverRegistered = true;
    }

    /**
     * Registers to receive Gatt events.
     *
     * @return a list of filters.
     */
    private static IntentFilter gattUpdateIntentFilter() {
        // Covers the five GATT actions that gattUpdateReceiver checks.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fenrelio.sdk.assettracking.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.fenrelio.sdk.assettracking.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.fenrelio.sdk.assettracking.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.fenrelio.sdk.assettracking.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.fenrelio.sdk.assettracking.ACTION_GATT_CLOSED");
        return intentFilter;
    }

    /**
     * Initializes variables and starts scanning.
     */
    private void init() {

        Logger.write("[GATEWAY]", "AssetGatewayService started.");

        // Only used by isLocationEnabled, which reports false while this is null on API 23 and
        // above.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        hasAllPermissions = PermissionChecker2.hasAllRequiredPermissions(this);
        btEnabled = BluetoothHelper.isBluetoothEnabled();

        // Registered in every case, so Bluetooth being switched on later can still start scanning.
        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        btStateReceiverRegistered = true;

        if (hasAllPermissions && btEnabled) {
            startScan();
        }

        // Waits for the permissions result broadcast sent through LocalBroadcastManager.
        if (!hasAllPermissions) {
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(
                            permissionsReceiver,
                            new IntentFilter("com.fenrelio.sdk.BROADCAST_PERMISSIONS_RESULT"));
            permissionsReceiverRegistered = true;
        }

        // When a notification came with the start intent, notificationHandler stays null, so
        // permissionsReceiver skips updating the notification.
        if (notification == null) {
            notificationHandler = new NotificationHelper(this);
            notification = notificationHandler.getNotification(hasAllPermissions);
        }
        startForeground(2, notification);
    }

    /**
     * Parses the information needed from the byte array.
     *
     * @param scanRecord is a byte array that contains information of found advertiser.
     * @return information in a JSON object.
     */
    private JSONObject parseBytes(String address, byte[] scanRecord) throws JSONException {

        JSONObject tagInfo = new JSONObject();

        String bytes = SdkUtils.toHex(scanRecord);
        // The status is character 17 of the hex string and the id is the 12 characters from index
        // 22 to 33, so the string must be at least 34 characters long. For example, a '2' at index
        // 17 yields "moving".
        String sStatus = String.valueOf(bytes.charAt(17));
        String sId = bytes.substring(22, 34).toLowerCase(Locale.US);

        tagInfo.put("address", address);
        tagInfo.put("id", sId);

        // Any other digit leaves "status" unset, which onDeviceFound treats as a parse failure.
        if (sStatus.equals("0")) {
            tagInfo.put("status", STATUS_POWER_OFF);
        } else if (sStatus.equals("1")) {
            tagInfo.put("status", STATUS_STILL);
        } else if (sStatus.equals("2")) {
            tagInfo.put("status", STATUS_MOVING);
        } else if (sStatus.equals("3")) {
            tagInfo.put("status", STATUS_BOOTED);
        }
        return tagInfo;
    }

    /**
     * Starts scanning and logs whether location services are enabled.
     */
    private void startScan() {
        // The scanner is created once and reused; each start re-adds the callback because stopScan
        // removes it.
        if (scanner == null) {
            scanner = BluetoothHelper.createScanner(this);
        }
        scanner.addListener(leScanCallback);
        scanner.start();

        scanReceiverRegistered = true;

        // The location check only affects the log message; the scan starts either way.
        if (!isLocationEnabled()) {
            Logger.write("[GATEWAY]", "Enable location services to get scan results.");
        } else {
            Logger.write("[GATEWAY]", "Started scanning.");
        }

    }

    /**
     * Stops scanning and removes the scan listener.
     */
    private void stopScan() {
        // Only reached from onDeviceFound, which only runs after startScan has created the
        // scanner.
        scanner.removeListener(leScanCallback);
        scanner.stop();

        scanReceiverRegistered = false;
        Logger.write("[GATEWAY]", "Scanning stopped.");
    }

    /**
     * Removes old addresses from the blackList map after the blacklist duration (10 seconds).
     */
    private void updateBlacklist() {
        // Removal goes through the iterator, so entries can be deleted while iterating. An entry
        // stamped at t=0 is kept at t=10000 and removed at t=10001, because the comparison is
        // strict.
        for (Iterator<Map.Entry<String, Long>> it = blacklist.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> record = it.next();
            if (System.currentTimeMillis() - record.getValue() > 10000) {
                it.remove();
            }
        }
    }

    boolean isLocationEnabled() {
        // Below API 23 the method reports true without checking any provider.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        } else {
            if (locationManager != null) {
                return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
            Logger.write("[GATEWAY]", "No location provider.");
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so it returns no binder.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stops the gateway when the app's task is removed from recents.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // the intent is null when the system restarts the service
        String action = intent != null ? intent.getAction() : null;
        // An intent without a recognised action leaves the service running unchanged.
        if (action != null) {
            if (action.equals("START_GATEWAY_SERVICE")) {
                if (intent.hasExtra("notification")) {
                    // The supplied notification replaces any earlier one; init then skips building
                    // its own.
                    notification = intent.getParcelableExtra("notification");
                }
                init(); // Starts scanning.
            } else if (action.equals("STOP_GATEWAY_SERVICE")) {
                stopSelf();
            }
        }
        // START_STICKY asks the system to restart the service, with a null intent, after it is
        // killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.write("[GATEWAY]", "AssetGatewayService stopped.");
        if (btGattService != null) {
            unbindService(serviceConnection);
            btGattService = null;
        }
        // The scanner is only touched if it is currently running.
        if (scanReceiverRegistered) {
            scanner.stop();
            scanner.removeListener(leScanCallback);
        }
        if (gattReceiverRegistered) {
            unregisterReceiver(gattUpdateReceiver);
        }
        if (permissionsReceiverRegistered) {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(permissionsReceiver);
        }
        // Unregistered only if init registered it.
        if (btStateReceiverRegistered) {
            unregisterReceiver(bluetoothStateReceiver);
            btStateReceiverRegistered = false;
        }

        super.onDestroy();
    }
}
