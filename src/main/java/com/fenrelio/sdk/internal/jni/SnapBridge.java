/*
 * Forwards snap-to-route calls to NativeSnapJNI, unwrapping the NativeSnap wrapper with getCPtr
 * each time. A snap object is allocated with a mode and initialised with a callback. It is then
 * given route points by index and told the points are complete. Positions are fed in through
 * updateSnap. The getters report the current step, distances, times, the location on the route and
 * the bearing. Apart from getStraightDistanceToGoalSegmentM, the getters take no position, so they
 * read whatever state the native object holds at the time.
 */
package com.fenrelio.sdk.internal.jni;

/**
 * Static wrappers around the native snap/route-tracking functions.
 */
public class SnapBridge {

    // --- Snap ---
    public static NativeSnap createSnap(int mode) {
        long ptr = NativeSnapJNI.sp_snap_alloc(mode);
        // A zero pointer from the native allocator becomes null, so the mode given must yield a
        // non-zero pointer before any other method here is useful.
        return ptr == 0 ? null : new NativeSnap(ptr, false);
    }

    public static NativeSnap initSnap(NativeSnap s, NativeCallback callback) {
        // The returned wrapper is new and is null when init gives back 0. Callers should keep it
        // rather than reuse s.
        long ptr = NativeSnapJNI.sp_snap_init(NativeSnap.getCPtr(s), NativeCallback.getCPtr(callback));
        return ptr == 0 ? null : new NativeSnap(ptr, false);
    }

    public static void freeSnap(NativeSnap s) {
        // The wrapper is not cleared by this call, so it must not be used again after being freed.
        NativeSnapJNI.sp_snap_free(NativeSnap.getCPtr(s));
    }

    public static int setRoutePoint(NativeSnap s, int index, double latitude, double longitude, int level, int updateMode) {
        // Points are set by explicit index, with an updateMode int passed straight through. The
        // native int result is returned unchanged.
        return NativeSnapJNI.sp_snap_set_route_point(NativeSnap.getCPtr(s), index, latitude, longitude, level, updateMode);
    }

    public static void setRoutePointsComplete(NativeSnap s) {
        // Marks the end of route-point input; it takes no count, so the native side works from the
        // points already set.
        NativeSnapJNI.sp_snap_set_route_points_complete(NativeSnap.getCPtr(s));
    }

    public static int updateSnap(NativeSnap s, double latitude, double longitude, double altitude, int level, long timestamp) {
        // Each update carries latitude, longitude, altitude, level and timestamp, and returns the
        // native int result unchanged.
        return NativeSnapJNI.sp_snap_update(NativeSnap.getCPtr(s), latitude, longitude, altitude, level, timestamp);
    }

    public static int getCurrentStep(NativeSnap s) {
        return NativeSnapJNI.sp_snap_get_current_step(NativeSnap.getCPtr(s));
    }

    public static float getDistanceToGoalHorizontalM(NativeSnap s) {
        // The horizontal distance and the level distance to the goal come from separate calls, so
        // a caller wanting both must make both.
        return NativeSnapJNI.sp_snap_get_distance_to_goal_horizontal_m(NativeSnap.getCPtr(s));
    }

    public static int getDistanceToGoalLevels(NativeSnap s) {
        return NativeSnapJNI.sp_snap_get_distance_to_goal_levels(NativeSnap.getCPtr(s));
    }

    public static float getDistanceToGoalSegmentHorizontalM(NativeSnap s) {
        return NativeSnapJNI.sp_snap_get_distance_to_goal_segment_horizontal_m(NativeSnap.getCPtr(s));
    }

    public static float getDistanceToNextStepM(NativeSnap s) {
        return NativeSnapJNI.sp_snap_get_distance_to_next_step_m(NativeSnap.getCPtr(s));
    }

    public static float getDistanceToRoute(NativeSnap s) {
        // The distance from the route is returned as a float, like the other distance getters.
        return NativeSnapJNI.sp_snap_get_distance_to_route(NativeSnap.getCPtr(s));
    }

    public static double getLocationOnRouteLatitude(NativeSnap s) {
        // The location on the route is split across latitude, level and longitude calls, each a
        // separate native read.
        return NativeSnapJNI.sp_snap_get_location_on_route_latitude(NativeSnap.getCPtr(s));
    }

    public static int getLocationOnRouteLevel(NativeSnap s) {
        return NativeSnapJNI.sp_snap_get_location_on_route_level(NativeSnap.getCPtr(s));
    }

    public static double getLocationOnRouteLongitude(NativeSnap s) {
        return NativeSnapJNI.sp_snap_get_location_on_route_longitude(NativeSnap.getCPtr(s));
    }

    public static float getRouteBearingDeg(NativeSnap s) {
        // The bearing is returned as a float from the native object's current state.
        return NativeSnapJNI.sp_snap_get_route_bearing_deg(NativeSnap.getCPtr(s));
    }

    public static float getTimeToGoalS(NativeSnap s) {
        // Time to goal and time to the next step are separate float reads.
        return NativeSnapJNI.sp_snap_get_time_to_goal_s(NativeSnap.getCPtr(s));
    }

    public static float getTimeToNextStepS(NativeSnap s) {
        return NativeSnapJNI.sp_snap_get_time_to_next_step_s(NativeSnap.getCPtr(s));
    }

    public static float getStraightDistanceToGoalSegmentM(NativeSnap s, double latitude, double longitude) {
        // Unlike the other getters, this one measures from a caller-supplied latitude and
        // longitude rather than only from stored state.
        return NativeSnapJNI.sp_snap_get_straight_distance_to_goal_segment_m(NativeSnap.getCPtr(s), latitude, longitude);
    }
}
