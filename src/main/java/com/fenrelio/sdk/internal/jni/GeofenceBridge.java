/*
 * Forwards geofence operations to NativeGeofencingJNI, unwrapping the NativeList handle into a raw
 * pointer (0 for null) on every call. A geofence set is allocated and initialised with a config
 * path, timestamp and callback. It is filled with circular fences in one call, or with polygonal
 * fences through a begin, exterior, hole and complete sequence, and fences are removed by
 * identifier. Two cursor-style reads share the handle: an iteration opened by startGeofenceIter or
 * startGeofenceIterAtLocation, and an evaluation opened by beginEvaluation with a timestamp and
 * position. Each is advanced by its next method, read through getters that take no index, and
 * closed by its end method.
 */
package com.fenrelio.sdk.internal.jni;

/**
 * Static wrappers around the native geofencing functions.
 */
public class GeofenceBridge implements GeofenceConstants {

    // --- Geofence ---
    public static NativeList createGeofence() {
        long ptr = NativeGeofencingJNI.sp_geofence_alloc();
        // A zero pointer becomes null, so callers must check the result before using the handle.
        return ptr == 0 ? null : new NativeList(ptr, false);
    }

    public static NativeList initGeofence(NativeList g, String configPath, long timestamp, NativeCallback callback) {
        // init returns its own pointer, wrapped in a new NativeList, or null when that pointer is
        // 0. Callers should keep this returned object.
        long ptr = NativeGeofencingJNI.sp_geofence_init(NativeList.getCPtr(g), configPath, timestamp, NativeCallback.getCPtr(callback));
        return ptr == 0 ? null : new NativeList(ptr, false);
    }

    public static void endGeofenceIter(NativeList g) {
        NativeGeofencingJNI.sp_geofence_iter_end(NativeList.getCPtr(g));
    }

    public static String getGeofenceIterIdentifier(NativeList g) {
        // The iteration getters take only the handle and no index, so each one reads the entry the
        // cursor currently points at after a start or next call.
        return NativeGeofencingJNI.sp_geofence_iter_get_identifier(NativeList.getCPtr(g));
    }

    public static String getGeofenceIterInfo(NativeList g) {
        return NativeGeofencingJNI.sp_geofence_iter_get_info(NativeList.getCPtr(g));
    }

    public static int getGeofenceIterTransitions(NativeList g) {
        return NativeGeofencingJNI.sp_geofence_iter_get_transitions(NativeList.getCPtr(g));
    }

    public static int nextGeofenceIter(NativeList g) {
        // Returns the native int result unchanged; the caller decides from it whether the getters
        // above have a current entry.
        return NativeGeofencingJNI.sp_geofence_iter_next(NativeList.getCPtr(g));
    }

    public static void startGeofenceIter(NativeList g) {
        NativeGeofencingJNI.sp_geofence_iter_start(NativeList.getCPtr(g));
    }

    public static int startGeofenceIterAtLocation(NativeList g, double latitude, double longitude, double altitude, int level) {
        // Unlike startGeofenceIter, this start returns an int and takes latitude, longitude,
        // altitude and level, all passed through unchanged.
        return NativeGeofencingJNI.sp_geofence_iter_start_with_location(NativeList.getCPtr(g), latitude, longitude, altitude, level);
    }

    public static String getEvaluationResultIdentifier(NativeList g) {
        // The evaluation getters, like the iteration getters, read the current result without an
        // index, so they are valid only between beginEvaluation and endEvaluation.
        return NativeGeofencingJNI.sp_geofence_evaluation_result_get_identifier(NativeList.getCPtr(g));
    }

    public static String getEvaluationResultInfo(NativeList g) {
        return NativeGeofencingJNI.sp_geofence_evaluation_result_get_info(NativeList.getCPtr(g));
    }

    public static int getEvaluationResultTransition(NativeList g) {
        return NativeGeofencingJNI.sp_geofence_evaluation_result_get_transition(NativeList.getCPtr(g));
    }

    public static int nextEvaluationResult(NativeList g) {
        return NativeGeofencingJNI.sp_geofence_evaluation_next_result(NativeList.getCPtr(g));
    }

    public static void endEvaluation(NativeList g) {
        NativeGeofencingJNI.sp_geofence_evaluation_end(NativeList.getCPtr(g));
    }

    public static int beginEvaluation(NativeList g, long timestamp, double latitude, double longitude, double altitude, int floor) {
        // The timestamp is passed with the position, and the evaluation state lives on the same
        // handle as the iteration cursor.
        return NativeGeofencingJNI.sp_geofence_evaluation_begin(NativeList.getCPtr(g), timestamp, latitude, longitude, altitude, floor);
    }

    public static int addCircularGeofence(NativeList g, String identifier, int transitions, double latitude, double longitude, double radius, int floor, int minDwellIn, int minDwellOut, long timestamp, String info) {

        // All eleven arguments go to native code in the same order they arrive. The transitions,
        // dwell and floor values are plain ints with no Java-side validation.
        return NativeGeofencingJNI.sp_geofence_add_circular(NativeList.getCPtr(g), identifier, transitions, latitude, longitude, radius, floor, minDwellIn, minDwellOut, timestamp, info);
    }

    public static int beginPolygonalGeofence(NativeList g, String identifier, int transitions, int minDwellIn, int minDwellOut, long timestamp, String info) {
        // A polygonal fence is built across several calls on the same handle, so the exterior, any
        // holes and completePolygonalGeofence must follow this begin before another fence is
        // started.
        return NativeGeofencingJNI.sp_geofence_add_polygonal_begin(NativeList.getCPtr(g), identifier, transitions, minDwellIn, minDwellOut, timestamp, info);
    }

    public static int addPolygonalExterior(NativeList g, double[] coords, int floors, int coordCount) {

        // coords is a flat double array whose used length is given by coordCount. The array goes
        // to native code directly, with no Java-side check of its length against coordCount.
        return NativeGeofencingJNI.sp_geofence_add_polygonal_add_exterior(NativeList.getCPtr(g), coords, floors, coordCount);
    }

    public static int addPolygonalHole(NativeList g, double[] coords, int floors, int coordCount) {

        // Holes use the same flat-array form and count as the exterior.
        return NativeGeofencingJNI.sp_geofence_add_polygonal_add_hole(NativeList.getCPtr(g), coords, floors, coordCount);
    }

    public static int completePolygonalGeofence(NativeList g) {
        return NativeGeofencingJNI.sp_geofence_add_polygonal_complete(NativeList.getCPtr(g));
    }

    public static int removeGeofence(NativeList g, String identifier) {
        // The identifier is the same string given when the fence was added; the native int result
        // is returned unchanged.
        return NativeGeofencingJNI.sp_geofence_remove(NativeList.getCPtr(g), identifier);
    }
}
