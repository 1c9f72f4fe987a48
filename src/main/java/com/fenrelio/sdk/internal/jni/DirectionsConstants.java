/*
 * Publishes the directions turn actions as strings and the solve results, route-iteration results
 * and error codes as ints, all as interface constants. Each value is fetched from a
 * NativeDirectionsJNI getter when the interface is initialised, so reading any field first runs
 * every one of these calls. A failure in any of them surfaces as an initialisation error of this
 * interface. No literal values are held on the Java side.
 */
package com.fenrelio.sdk.internal.jni;

/**
 * Constants for the directions subsystem.
 */
public interface DirectionsConstants {
    // Turn actions
    String ACTION_NONE             = NativeDirectionsJNI.SP_DIRECTIONS_ACTION_NONE_get();
    /**
     * These action values are String objects produced at runtime, so code that matches them
     * against a step instruction must use equals; identity comparison is not guaranteed to hold.
     */
    String ACTION_CONTINUE         = NativeDirectionsJNI.SP_DIRECTIONS_ACTION_CONTINUE_get();
    String ACTION_TURN_LEFT        = NativeDirectionsJNI.SP_DIRECTIONS_ACTION_TURN_LEFT_get();
    String ACTION_TURN_SLIGHT_LEFT = NativeDirectionsJNI.SP_DIRECTIONS_ACTION_TURN_SLIGHT_LEFT_get();
    String ACTION_TURN_SHARP_LEFT  = NativeDirectionsJNI.SP_DIRECTIONS_ACTION_TURN_SHARP_LEFT_get();
    String ACTION_TURN_RIGHT       = NativeDirectionsJNI.SP_DIRECTIONS_ACTION_TURN_RIGHT_get();
    String ACTION_TURN_SLIGHT_RIGHT= NativeDirectionsJNI.SP_DIRECTIONS_ACTION_TURN_SLIGHT_RIGHT_get();
    String ACTION_TURN_SHARP_RIGHT = NativeDirectionsJNI.SP_DIRECTIONS_ACTION_TURN_SHARP_RIGHT_get();
    String ACTION_GO               = NativeDirectionsJNI.SP_DIRECTIONS_ACTION_GO_get();
    String ACTION_GO_UP            = NativeDirectionsJNI.SP_DIRECTIONS_ACTION_GO_UP_get();
    String ACTION_GO_DOWN          = NativeDirectionsJNI.SP_DIRECTIONS_ACTION_GO_DOWN_get();
    String ACTION_ENTER            = NativeDirectionsJNI.SP_DIRECTIONS_ACTION_ENTER_get();

    // Solve results
    int SOLVE_NEED_RESOURCE  = NativeDirectionsJNI.SP_DIRECTIONS_SOLVE_NEED_RESOURCE_get();
    /**
     * The solve and route-iteration results are ints fetched at runtime, so callers should compare
     * against these fields rather than against numeric literals.
     */
    int SOLVE_ROUTE_FOUND    = NativeDirectionsJNI.SP_DIRECTIONS_SOLVE_ROUTE_FOUND_get();
    int SOLVE_ERROR          = NativeDirectionsJNI.SP_DIRECTIONS_SOLVE_ERROR_get();
    int SOLVE_NO_MORE        = NativeDirectionsJNI.SP_DIRECTIONS_SOLVE_NO_MORE_get();
    int ROUTE_ITER_MORE      = NativeDirectionsJNI.SP_DIRECTIONS_ROUTE_ITER_MORE_get();
    int ROUTE_ITER_COMPLETE  = NativeDirectionsJNI.SP_DIRECTIONS_ROUTE_ITER_COMPLETE_get();

    // Errors
    int ERR_NO_DATA             = NativeDirectionsJNI.SP_DIRECTIONS_ERR_NO_DATA_get();
    /**
     * The error codes are separate from the solve results above; this file does not show which
     * call returns them.
     */
    int ERR_NO_CONNECTING_ROUTE = NativeDirectionsJNI.SP_DIRECTIONS_ERR_NO_CONNECTING_ROUTE_get();
    int ERR_NO_PATH_TO_ROUTE    = NativeDirectionsJNI.SP_DIRECTIONS_ERR_NO_PATH_TO_ROUTE_get();
    int ERR_CORRUPT_DATA        = NativeDirectionsJNI.SP_DIRECTIONS_ERR_CORRUPT_DATA_get();
    int ERR_INTERNAL            = NativeDirectionsJNI.SP_DIRECTIONS_ERR_INTERNAL_get();
    int ERR_TOO_LONG            = NativeDirectionsJNI.SP_DIRECTIONS_ERR_TOO_LONG_get();
}
