/*
 * Callback for Bluetooth LE scans, reporting single devices with RSSI, raw bytes and time, or
 * batched results.
 */
package com.fenrelio.smart;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import java.util.List;

interface BleScanCallback {

  void onDeviceFound(BluetoothDevice device, int rssi, byte[] bytes, long time);

  void onBatchResults(List<ScanResult> results);
}
