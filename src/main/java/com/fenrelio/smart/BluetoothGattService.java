/*
 * Bound service that connects to one BLE device, reads a single target characteristic and reports
 * each step as a broadcast. A client binds through LocalBinder, calls initialize, then connect
 * with an address. The GATT callback then runs the chain: on connection it starts service
 * discovery; after discovery it reads the target characteristic if it is readable; after a
 * successful read it broadcasts the value as hex and disconnects. btGatt, the stored address and
 * connectionState are shared between the caller's methods and the callback. Unbinding closes the
 * GATT and broadcasts ACTION_GATT_CLOSED.
 */
package com.fenrelio.smart;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * Reads a GATT characteristic from a BLE device.
 */
public class BluetoothGattService extends Service {
    private static final String TAG = BluetoothGattService.class.getSimpleName();
    /**
     * connect sets the connecting state; the callback sets connected or disconnected; close uses
     * the state to decide whether a disconnect is still needed.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    /**
     * Actions broadcast with no payload, except ACTION_DATA_AVAILABLE, which carries the hex
     * string under EXTRA_DATA.
     */
    static final String ACTION_GATT_CONNECTED = "com.fenrelio.sdk.assettracking.ACTION_GATT_CONNECTED";
    static final String ACTION_GATT_DISCONNECTED = "com.fenrelio.sdk.assettracking.ACTION_GATT_DISCONNECTED";
    static final String ACTION_GATT_SERVICES_DISCOVERED = "com.fenrelio.sdk.assettracking.ACTION_GATT_SERVICES_DISCOVERED";
    static final String ACTION_DATA_AVAILABLE = "com.fenrelio.sdk.assettracking.ACTION_DATA_AVAILABLE";
    static final String EXTRA_DATA = "com.fenrelio.sdk.assettracking.EXTRA_DATA";
    static final String ACTION_GATT_CLOSED = "com.fenrelio.sdk.assettracking.ACTION_GATT_CLOSED";
    /**
     * After discovery, only the characteristic with this UUID, inside the service with this UUID,
     * is looked for and read.
     */
    private static final UUID TARGET_SERVICE_UUID = UUID.fromString("669a9001-0008-968f-e311-6050400907b3");
    private static final UUID TARGET_CHARACTERISTICS_UUID = UUID.fromString("669a9040-0008-968f-e311-6050400907b3");

    private BluetoothAdapter btAdapter;
    private BluetoothGatt btGatt;
    private BluetoothManager btManager;
    private String bluetoothDeviceAddress;
    private int connectionState = STATE_DISCONNECTED;
    private final IBinder binder = new LocalBinder();
    /**
     * Receives GATT events and drives the connect, discover, read, disconnect sequence.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.write("[G A T T]", "Connected to " + bluetoothDeviceAddress);
                connectionState = STATE_CONNECTED;
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Discovery has to finish before getService can find the target, so reading
                // continues in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.write("[G A T T]", "Disconnected from: " + bluetoothDeviceAddress);
                connectionState = STATE_DISCONNECTED;
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // getService or getCharacteristic returns null if the device lacks the target UUIDs,
            // and nothing is read then.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
                android.bluetooth.BluetoothGattService service = gatt.getService(TARGET_SERVICE_UUID);
                BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(TARGET_CHARACTERISTICS_UUID);
                if (characteristic == null) {
                    return;
                }
                int charaProp = characteristic.getProperties();
                // A characteristic without the read property is skipped and nothing is read.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                    readCharacteristic(characteristic);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A read with a non-success status broadcasts nothing and leaves the connection as it
            // is.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.write("[G A T T]", "Data read from: " + bluetoothDeviceAddress);
                broadcastUpdate(characteristic);

                // Received value from target characteristic -> disconnect.
                disconnect();
            }
        }
    };

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Disconnects first only when the state is not already disconnected, then releases the GATT.
     * Setting btGatt to null makes later read and disconnect calls log and return.
     */
    private void close() {
        if (btGatt == null) {
            return;
        }

        if (connectionState != STATE_DISCONNECTED) {
            btGatt.disconnect();
        }
        btGatt.close();
        btGatt = null;

        broadcastUpdate(ACTION_GATT_CLOSED);
    }

    private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Reads need an initialized adapter and an open GATT; otherwise the call is only logged.
        if (btAdapter == null || btGatt == null) {
            Logger.write("[G A T T]", "Failed to read characteristics, BluetoothAdapter not initialized");
            return;
        }
        btGatt.readCharacteristic(characteristic);
    }

    /**
     * Strips the separators that the hex formatting adds, turning "0A FF " into "0AFF".
     */
    private static String removeSpaces(String str) {
        return str.replaceAll(" ", "");
    }

    /**
     * Returns false when initialize has not succeeded or the address is null. The same address
     * with an open GATT reuses it; a new address closes any previous GATT before connectGatt is
     * called with autoConnect false. A true result only means the attempt started; the outcome
     * arrives in onConnectionStateChange.
     */
    boolean connect(String address) {
        if (btAdapter == null || address == null) {
            Logger.write("[G A T T]", "Failed to connect. BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        if (address.equals(bluetoothDeviceAddress) && btGatt != null) {
            btGatt.connect();
            if (btGatt.connect()) {
                connectionState = STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = btAdapter.getRemoteDevice(address);
        if (device == null) {
            Logger.write("[G A T T]", bluetoothDeviceAddress + " device not found.  Unable to connect.");
            return false;
        }

        if (btGatt != null) {
            btGatt.close();
        }
        btGatt = device.connectGatt(this, false, gattCallback);
        bluetoothDeviceAddress = address;
        connectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * Asynchronous: the callback later reports the disconnected state. The GATT stays open until
     * close.
     */
    void disconnect() {
        if (btAdapter == null || btGatt == null) {
            Logger.write("[G A T T]", "Failed to disconnect, BluetoothAdapter not initialized");
            return;
        }

        btGatt.disconnect();
    }

    /**
     * Hands bound clients this service instance so they can call initialize, connect and
     * disconnect directly.
     */
    class LocalBinder extends Binder {
        BluetoothGattService getService() {
            return BluetoothGattService.this;
        }
    }

    /**
     * Must succeed before connect. The manager is fetched once and cached, while the adapter is
     * fetched again on every call.
     */
    boolean initialize() {
        if (btManager == null) {
            btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (btManager == null) {
                Logger.write("[G A T T]", TAG + " unable to initialize BluetoothManager");
                return false;
            }
        }

        btAdapter = btManager.getAdapter();
        if (btAdapter == null) {
            Logger.write("[G A T T]", TAG + " unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Releases the GATT when the client unbinds.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Encodes each byte as two uppercase hex digits; a negative byte such as -1 gives FF. A null
     * or empty value still broadcasts, just without EXTRA_DATA.
     */
    private void broadcastUpdate(final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(ACTION_DATA_AVAILABLE);

        final byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for (byte byteChar : data)
                stringBuilder.append(String.format("%02X ", byteChar));
            intent.putExtra(EXTRA_DATA, removeSpaces(stringBuilder.toString()));
        }
        sendBroadcast(intent);
    }
}
