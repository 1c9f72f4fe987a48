/*
 * Contract for a sink that the beacon code drives through a lifecycle of init, start, stop and
 * release. Callers also ask it for positions, nearby beacons and polled results, register
 * SdkCallbackAdapter callbacks with it, and feed it diagnostic values of many kinds. BeaconFacade
 * supplies an implementation where every call does nothing and isActive is false.
 */
package com.fenrelio.smart;

import android.bluetooth.le.ScanResult;

import java.io.File;
import java.util.List;

interface EventSink {
    void stop();

    void writeTrackingData();

    void start();

    void pollResults();

    void requestPosition();

    void init();

    void release();

    void setLevel(int level);

    boolean isActive();

    void logObject(Object object);

    void logBytes(String message, byte[] bytes, int count, long time);

    void logString(String message);

    void logKeyed(String key, Object value);

    void removeCallback(SdkCallbackAdapter callback);

    void logInt(int value);

    void logFile(File file, String message);

    void logChannel(SteerLocation channel);

    void logScans(List<ScanResult> results);

    void logTimed(String first, String second, long time);

    void logTimedCallback(String message, long time, SdkCallbackAdapter callback);

    void logPair(String first, String second, long time);

    void logFileCallback(File file, SdkCallbackAdapter callback);

    void logFloats(float[] values);

    void requestNearbyBeacons(SdkCallbackAdapter callback);

    void addCallback(SdkCallbackAdapter callback);
}
