/*
 * Forwards telemetry storage calls to NativeTelemetryJNI, unwrapping the NativeMap handle with
 * getCPtr. A store is allocated and initialised with a database path, timestamp and callback. Data
 * is removed by timestamp. Entries of one event type are read through an iteration started with a
 * type and timestamp, advanced with nextTelemetryIter, read through key and data getters, and
 * closed with endTelemetryIter.
 */
package com.fenrelio.sdk.internal.jni;

/**
 * Static wrappers around the native telemetry functions.
 */
public class TelemetryBridge {

    // --- Telemetry ---
    public static NativeMap createTelemetry() {
        long ptr = NativeTelemetryJNI.sp_telemetry_alloc();
        // A zero pointer becomes null, so callers must check the result.
        return ptr == 0 ? null : new NativeMap(ptr, false);
    }

    public static NativeMap initTelemetry(NativeMap t, String dbPath, long timestamp, NativeCallback callback) {
        // Returns a new wrapper for the pointer that init gives back, or null when that pointer is
        // 0.
        long ptr = NativeTelemetryJNI.sp_telemetry_init(NativeMap.getCPtr(t), dbPath, timestamp, NativeCallback.getCPtr(callback));
        return ptr == 0 ? null : new NativeMap(ptr, false);
    }

    public static int usesUniqueKey(SpTelemetryEventType eventType) {
        // This takes no handle. eventType.getValue() runs in Java first, so a null eventType
        // throws NullPointerException before the native call.
        return NativeTelemetryJNI.sp_telemetry_uses_unique_key(eventType.getValue());
    }

    public static int removeTelemetryData(NativeMap t, long timestamp) {
        // The timestamp is passed as a long and the native int result is returned unchanged.
        return NativeTelemetryJNI.sp_telemetry_remove_data(NativeMap.getCPtr(t), timestamp);
    }

    public static int startTelemetryIter(NativeMap t, SpTelemetryEventType eventType, long timestamp) {
        // As with usesUniqueKey, a null eventType fails in Java before reaching native code.
        return NativeTelemetryJNI.sp_telemetry_iter_start(NativeMap.getCPtr(t), eventType.getValue(), timestamp);
    }

    public static int nextTelemetryIter(NativeMap t) {
        return NativeTelemetryJNI.sp_telemetry_iter_next(NativeMap.getCPtr(t));
    }

    public static String getTelemetryIterUniqueKey(NativeMap t) {
        // The key and data getters take only the handle, so they read the entry the iteration is
        // currently on.
        return NativeTelemetryJNI.sp_telemetry_iter_get_unique_key(NativeMap.getCPtr(t));
    }

    public static String getTelemetryIterData(NativeMap t) {
        return NativeTelemetryJNI.sp_telemetry_iter_get_data(NativeMap.getCPtr(t));
    }

    public static void endTelemetryIter(NativeMap t) {
        NativeTelemetryJNI.sp_telemetry_iter_end(NativeMap.getCPtr(t));
    }
}
