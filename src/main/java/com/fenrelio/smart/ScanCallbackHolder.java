/*
 * Lets callers start and stop a BLE scanner and register or remove BleScanCallback listeners.
 */
package com.fenrelio.smart;

interface ScanCallbackHolder {
    void start();
    void addListener(BleScanCallback listener);
    void stop();
    void removeListener(BleScanCallback listener);
}
