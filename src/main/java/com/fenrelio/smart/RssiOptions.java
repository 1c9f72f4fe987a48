/*
 * Collects positioning options through the with* methods and applies them on reset by logging each
 * one, writing it to the event sink as a keyed value and restarting the sensors. With no RSSI
 * correction known, reset resolves the device name, downloads a correction file, and
 * loadRssiCorrection picks a value by matching salted hashes of the device name and the device id.
 * A value that is found is kept for getLimit and for later resets.
 */
package com.fenrelio.smart;

import android.content.Context;

import com.jaredrummler.android.device.DeviceName;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RssiOptions implements RequestOptions {

    private final OrientationSensors sensorConfig;

    private final Context context;

    /**
     * Integer.MIN_VALUE means no correction is known; getLimit then returns 0 and reset starts a
     * lookup.
     */
    private int rssiCorrection = Integer.MIN_VALUE;

    private boolean compassEnabled = false;

    private boolean gyroscopeEnabled = false;

    private boolean accelerometerEnabled = false;

    /**
     * Each entry is written unchanged to the event sink on every reset.
     */
    private HashMap<String, Object> extraOptions = new HashMap<>();

    private UUID iBeaconUuid = null;

    private String eddystoneNamespace = null;

    /**
     * Null means not set; reset writes this and minimumProcessTrust only when set.
     */
    private Boolean rawDebugMode = null;

    private Integer minimumProcessTrust = null;

    RssiOptions(Context context, OrientationSensors sensorConfig) {
        this.context = context;
        this.sensorConfig = sensorConfig;
    }

    private void setAccelerometerEnabled(boolean enable) {
        Logger.write("[  IPS  ]", " * accelerometer: " + enable);
        sensorConfig.setAccelEnabled(enable);
        BeaconFacade.getEventSink().logKeyed("guide_use_accelerometer", Boolean.valueOf(enable));
    }

    private void setCompassEnabled(boolean enable) {
        Logger.write("[  IPS  ]", " * compass: " + enable);
        sensorConfig.setHeadingEnabled(enable);
        BeaconFacade.getEventSink().logKeyed("guide_use_compass", Boolean.valueOf(enable));
    }

    private void setGyroscopeEnabled(boolean enable) {
        Logger.write("[  IPS  ]", " * gyroscope: " + enable);
        sensorConfig.setGyroEnabled(enable);
        BeaconFacade.getEventSink().logKeyed("guide_use_gyro", Boolean.valueOf(enable));
    }

    private void setRawDebugMode(boolean enable) {
        Logger.write("[  IPS  ]", " * raw debug mode: " + enable);
        // Stored as 1 or 0 rather than a boolean.
        BeaconFacade.getEventSink().logKeyed("guide_rssi_debug", Integer.valueOf(enable ? 1 : 0));
    }

    @Override
    public int getLimit() {
        // E.g. a correction of -5 returns -5; with none known it returns 0.
        return rssiCorrection != Integer.MIN_VALUE ? rssiCorrection : 0;
    }

    @Override
    public RequestOptions withCompression(boolean enabled) {
        // Stores the accelerometer flag; sensors change only on the next reset.
        accelerometerEnabled = enabled;
        return this;
    }

    private void loadDeviceName() {
        // A resolved name starts the correction download; an error is logged; if both are null
        // nothing happens.
        DeviceName.with(context).request((info, error) -> {
            String deviceName;

            if (info != null) {
                deviceName = info.getName();
                loadRssiConfig(deviceName);
            } else if (error != null) {
                Logger.logError("failed load device name: " + error);
            }
        });
    }

    @Override
    public RequestOptions withStrict(boolean enabled) {
        // Stores the gyroscope flag, applied on the next reset.
        gyroscopeEnabled = enabled;
        return this;
    }

    @Override
    public RequestOptions withAutoRetry(boolean enabled) {
        // Stores the compass flag, applied on the next reset.
        compassEnabled = enabled;
        return this;
    }

    private static void storeRssiCorrection(int correction) {
        Logger.write("[  IPS  ]", " * rssi: " + correction);
        BeaconFacade.getEventSink().logKeyed("guide_rssi_correction", Integer.valueOf(correction));
    }

    @Override
    public RequestOptions withSessionId(UUID uuid) {
        // Stores the iBeacon UUID, written to the event sink on the next reset.
        iBeaconUuid = uuid;
        return this;
    }

    private void reloadSensors() {
        // Unregisters first so the restart picks up the sensor flags set just before.
        sensorConfig.unregisterSensors();
        sensorConfig.start(context);
    }

    @Override
    public void reset() {
        Logger.write("[  IPS  ]", "options changed:");

        // A known correction is written again directly; otherwise the lookup runs asynchronously
        // and its value arrives after reset returns.
        if (rssiCorrection != Integer.MIN_VALUE) {
            storeRssiCorrection(rssiCorrection);
        } else {
            loadDeviceName();
        }

        setCompassEnabled(compassEnabled);
        setGyroscopeEnabled(gyroscopeEnabled);
        setAccelerometerEnabled(accelerometerEnabled);

        // Runs after all three sensor flags are set, so the restart sees the new values.
        reloadSensors();

        for (Map.Entry<String, ?> entry : extraOptions.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            BeaconFacade.getEventSink().logKeyed(key, value);
        }

        if (iBeaconUuid != null) {
            storeIBeaconUuid(iBeaconUuid);
        }

        if (eddystoneNamespace != null) {
            storeEddystoneNamespace(eddystoneNamespace);
        }

        if (rawDebugMode != null) {
            setRawDebugMode(rawDebugMode);
        }

        if (minimumProcessTrust != null) {
            setMinimumProcessTrust(minimumProcessTrust);
        }
    }

    /**
     * Called from RssiJsonCallback. When both lookups match the model value wins, e.g. device 3
     * and model -2 give -2; a single match is used as is; with none the stored correction is left
     * unchanged.
     */
    final void loadRssiCorrection(JSONArray corrections, String deviceName) {
        if (corrections != null) {
            // Both lookups append the same salt before hashing, so only entries hashed with it can
            // match.
            String hashSalt = "n5Q!##l0au";
            int deviceCorrection = lookupRssiByDevice(corrections, deviceName, hashSalt);
            int modelCorrection = lookupRssiByModel(corrections, hashSalt);

            if (deviceCorrection != Integer.MIN_VALUE && modelCorrection != Integer.MIN_VALUE) {
                rssiCorrection = modelCorrection;
                storeRssiCorrection(modelCorrection);
            } else if (deviceCorrection != Integer.MIN_VALUE && modelCorrection == Integer.MIN_VALUE) {
                rssiCorrection = deviceCorrection;
                storeRssiCorrection(deviceCorrection);
            } else if (deviceCorrection == Integer.MIN_VALUE && modelCorrection != Integer.MIN_VALUE) {
                rssiCorrection = modelCorrection;
                storeRssiCorrection(modelCorrection);
            } else {
                Logger.logDebug("no rssi correction for " + deviceName);
            }
        } else {
            Logger.logError("failed to adjust rssi due to malformed json");
        }
    }

    private static int findRssiValue(JSONArray corrections, String keySelector, String hash) throws JSONException {
        // The first object whose selected field equals the hash wins and later duplicates are
        // ignored; a JSONException from a malformed entry reaches the callers, which turn it into
        // Integer.MIN_VALUE.
        for (int i = 0; i < corrections.length(); i++) {
            JSONObject obj = corrections.getJSONObject(i);
            if (obj.has(keySelector) && obj.getString(keySelector).equals(hash)) {
                return obj.getInt("value");
            }
        }
        return Integer.MIN_VALUE;
    }

    private void storeIBeaconUuid(UUID uuid) {
        Logger.write("[  IPS  ]", " * iBeacon UUID: " + uuid.toString());
        BeaconFacade.getEventSink().logKeyed("guide_ibeacon_uuid", uuid.toString());
    }

    private void storeEddystoneNamespace(String namespace) {
        Logger.write("[  IPS  ]", " * eddystone namespace: " + namespace);
        BeaconFacade.getEventSink().logKeyed("guide_eddystone_namespace", namespace);
    }

    private void loadRssiConfig(String deviceName) {
        // The downloaded file flows through RssiFileCallback and RssiJsonCallback back into
        // loadRssiCorrection.
        FileServices.downloadRssiCorrections(new RssiFileCallback(this, deviceName));
    }

    private static int lookupRssiByDevice(JSONArray corrections, String deviceName, String hashSalt) {
        // Matches entries under "device" by the hash of the resolved device name.
        String hash = SdkUtils.sha1(deviceName + hashSalt);
        try {
            return findRssiValue(corrections, "device", hash);
        } catch (JSONException e) {
            return Integer.MIN_VALUE;
        }
    }

    private static int lookupRssiByModel(JSONArray corrections, String hashSalt) {
        // Matches entries under "model" by the hash of SdkUtils.getDeviceId, not of the device
        // name.
        String hash = SdkUtils.sha1(SdkUtils.getDeviceId() + hashSalt);
        try {
            return findRssiValue(corrections, "model", hash);
        } catch (JSONException e) {
            return Integer.MIN_VALUE;
        }
    }

    private void setMinimumProcessTrust(int value) {
        Logger.write("[  IPS  ]", " * minimum process trust: " + value);
        // Written to the event sink only when reset finds the value set.
        BeaconFacade.getEventSink().logKeyed("guide_minimum_process_trust", Integer.valueOf(value));
    }

}
