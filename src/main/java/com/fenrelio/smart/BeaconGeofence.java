/*
 * Immutable beacon geofence record: the constructor copies each argument into a final field,
 * package-level getters expose the beacon id, timings, radius and priority, and the Geofence
 * methods expose the request id and info. isActive returns true for every instance, and toString,
 * built by SdkUtils.describeWithName, shows only requestId and info.
 */
package com.fenrelio.smart;

final class BeaconGeofence implements Geofence {

    private final int priority, callbackType;
    private final float radiusMeters;
    private final long timeoutMillis, durationMillis;
    private final String beaconId;
    private final String requestId;
    private final String info;

    /**
     * Arguments are stored without validation, so null ids or negative values pass through
     * unchanged.
     */
    BeaconGeofence(String beaconId,
                   int priority,
                   float radiusMeters,
                   long durationMillis,
                   long timeoutMillis,
                   String requestId,
                   int callbackType,
                   String info
    ) {
        this.beaconId = beaconId;
        this.priority = priority;
        this.radiusMeters = radiusMeters;
        this.timeoutMillis = timeoutMillis;
        this.durationMillis = durationMillis;
        this.requestId = requestId;
        this.callbackType = callbackType;
        this.info = info;
    }

    String getBeaconId() {
        return beaconId;
    }

    double getDurationSeconds() {
        return durationMillis / 1000;
    }

    int getTimeoutSeconds() {
        return (int) timeoutMillis / 1000;
    }

    /**
     * The float cast truncates toward zero, so 12.9 meters gives 12 and -0.5 gives 0.
     */
    int getRadius() {
        return (int) radiusMeters;
    }

    int getPriority2() {
        return priority;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public String getInfo() {
        return info;
    }

    @Override
    public String toString() {
        return SdkUtils.describeWithName("Beaconfence", this,
                "requestId=" + requestId,
                "info=" + info);
    }

    @Override
    public int getPriority() {
        return callbackType;
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
