package com.fenrelio.smart;

/**
 * @hide
 */
interface IndoorController {
    /**
     * Lifecycle state queries.
     */
    boolean isReady();
    boolean isActive();

    boolean isPaused();
    SteerLocation getSession();

    /**
     * Starts location updates with the given options and callback.
     */
    void attach(LocationRequestOptions requestOptions, LocationCallback callback);
    void addListener(LocationCallback callback);
    void removeListener(LocationCallback callback);
}
