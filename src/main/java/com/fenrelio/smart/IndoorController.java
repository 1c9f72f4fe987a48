/*
 * Declares an indoor location source: validity, active and paused state, current location, and
 * attaching or registering location callbacks.
 */
package com.fenrelio.smart;

/**
 * @hide
 */
interface IndoorController {
    boolean isLocationValid();
    boolean isActive();

    boolean isPaused();
    SteerLocation getLocation();

    void attach(LocationRequestOptions requestOptions, LocationCallback callback);
    void addListener(LocationCallback callback);
    void removeListener(LocationCallback callback);
}
