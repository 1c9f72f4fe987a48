/*
 * Holds process-wide static state for beacon and location handling: the current EventSink, the
 * RequestOptions, and two SteerLocation slots. The sink and options start as no-op
 * implementations, so callers can use them before a real one is installed without checking for
 * null. Both channel slots start null. Extra bytes are stored only on MapLocation, which is the
 * type createLocation produces, so a channel made here round-trips through setExtraBytes and
 * getExtraBytes.
 */
package com.fenrelio.smart;

import android.bluetooth.le.ScanResult;

import java.io.File;
import java.util.List;
import java.util.UUID;

final class BeaconFacade {
    /**
     * Starts as the no-op sink built below and changes only through setEventSink.
     */
    private static EventSink eventSink = createNoOpEventSink();
    private static RequestOptions options = createNoOpOptions();
    /**
     * Null until setPrimaryAndSecondary runs; clearChannels resets it together with
     * primaryChannel.
     */
    private static SteerLocation builder;
    private static SteerLocation primaryChannel;

    static void setEventSink(EventSink sink) {
        eventSink = sink;
    }

    /**
     * Changes only the primary slot; the builder slot keeps whatever it held.
     */
    static void setPrimaryChannel(SteerLocation channel) {
        primaryChannel = channel;
    }

    /**
     * Points both the primary channel and the builder at the same SteerLocation, so a later write through
     * either one reaches the same object.
     */
    static void setPrimaryAndSecondary(SteerLocation channel) {
        primaryChannel = channel;
        builder = channel;
    }

    static RequestOptions getOptions() {
        return options;
    }

    static SteerLocation getBuilder() {
        return builder;
    }

    static SteerLocation getPrimaryChannel() {
        return primaryChannel;
    }

    /**
     * Drops both slots, so getBuilder and getPrimaryChannel return null afterwards until one of
     * the setters runs again.
     */
    static void clearChannels() {
        primaryChannel = null;
        builder = null;
    }

    static void setOptions(RequestOptions options) {
        BeaconFacade.options = options;
    }

    /**
     * Every with-method returns the same object so chained calls keep working on it, reset does
     * nothing, and getLimit reports 0.
     */
    private static RequestOptions createNoOpOptions() {
        return new RequestOptions() {
            @Override public RequestOptions withSessionId(UUID sessionId) { return this; }
            @Override public RequestOptions withStrict(boolean strict) { return this; }
            @Override public void reset() {}
            @Override public int getLimit() { return 0; }
            @Override public RequestOptions withAutoRetry(boolean autoRetry) { return this; }
            @Override public RequestOptions withCompression(boolean compression) { return this; }
        };
    }

    /**
     * Always returns a MapLocation, which is the only SteerLocation type that setExtraBytes stores
     * bytes on.
     */
    static SteerLocation createLocation(String provider) {
        return new MapLocation(provider);
    }

    static EventSink getEventSink() {
        return eventSink;
    }

    /**
     * Only MapLocation channels carry extra bytes; writes to any other SteerLocation type are ignored.
     */
    static void setExtraBytes(SteerLocation channel, byte[] bytes) {
        if (channel instanceof MapLocation) {
            MapLocation loc = (MapLocation) channel;
            loc.setExtraBytes(bytes);
        }
    }

    /**
     * A channel that is not a MapLocation yields a fresh empty array rather than null, so callers
     * can read its length without a check.
     */
    static byte[] getExtraBytes(SteerLocation channel) {
        if (channel instanceof MapLocation) {
            MapLocation loc = (MapLocation) channel;
            return loc.getExtraBytes();
        }
        return new byte[0];
    }

    // No-op event sink used until another one is set.

    private static EventSink createNoOpEventSink() {
        // isActive answers false, and it is the only method here that returns a value; every other
        // call does nothing.
        return new EventSink() {
            @Override public void stop() {}
            @Override public void writeTrackingData() {}
            @Override public void setLevel(int level) {}
            @Override public boolean isActive() { return false; }
            @Override public void release() {}
            @Override public void logObject(Object object) {}
            @Override public void logString(String message) {}
            @Override public void logChannel(SteerLocation channel) {}
            @Override public void logInt(int value) {}
            @Override public void logFile(File file, String message) {}
            @Override public void logKeyed(String key, Object value) {}
            @Override public void removeCallback(SdkCallbackAdapter callback) {}
            @Override public void logFileCallback(File file, SdkCallbackAdapter callback) {}
            @Override public void logTimedCallback(String message, long time, SdkCallbackAdapter callback) {}
            @Override public void logBytes(String message, byte[] bytes, int count, long time) {}
            @Override public void logFloats(float[] values) {}
            @Override public void logScans(List<ScanResult> results) {}
            @Override public void logPair(String first, String second, long time) {}
            @Override public void logTimed(String first, String second, long time) {}
            @Override public void requestNearbyBeacons(SdkCallbackAdapter callback) {}
            @Override public void addCallback(SdkCallbackAdapter callback) {}
            @Override public void pollResults() {}
            @Override public void requestPosition() {}
            @Override public void init() {}
            @Override public void start() {}
        };
    }
}
