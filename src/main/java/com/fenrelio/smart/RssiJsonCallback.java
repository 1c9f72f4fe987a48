/*
 * Hands a parsed correction array to the options and device name held by its RssiFileCallback,
 * which pick and store the matching correction; read failures are only logged.
 */
package com.fenrelio.smart;

import org.json.JSONArray;

@SuppressWarnings("Convert2Lambda")
class RssiJsonCallback implements ResourceLoader.Callback2<JSONArray> {

    final RssiFileCallback callback;

    RssiJsonCallback(RssiFileCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(JSONArray result) {
        callback.options.loadRssiCorrection(result, callback.deviceName);
    }

    @Override
    public void onError(Exception e) {
        Logger.logError("failed read rssi config file: " + e);
    }

}
