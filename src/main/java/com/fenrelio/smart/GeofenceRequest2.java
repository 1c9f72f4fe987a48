package com.fenrelio.smart;

import java.util.List;

/**
 * Immutable geofence request. The polygon lists are stored as given, so callers must not modify
 * them afterwards.
 */
final class GeofenceRequest2 implements Geofence {

    private final List<double[][]> enterPolygons;
    private final List<double[][]> exitPolygons;
    private final String request;
    private final int priority;
    private final int responsiveness;
    private final String info;
    private final long expiration;
    private final int loiteringDelay;
    private final int initialTrigger;

    GeofenceRequest2(List<double[][]> enterPolygons, List<double[][]> exitPolygons, long expiration, int loiteringDelay, int initialTrigger, String requestId, int priority, int responsiveness, String info) {
        this.enterPolygons = enterPolygons;
        this.exitPolygons = exitPolygons;
        this.expiration = expiration;
        this.loiteringDelay = loiteringDelay;
        this.initialTrigger = initialTrigger;
        this.request = requestId;
        this.priority = priority;
        this.responsiveness = responsiveness;
        this.info = info;
    }

    long getExpiration() {
        return expiration;
    }

    int getResponsiveness() {
        return this.responsiveness;
    }

    int getLoiteringDelay() {
        return this.loiteringDelay;
    }

    List<double[][]> getEnterPolygons() {
        return enterPolygons;
    }

    List<double[][]> getExitPolygons() {
        return exitPolygons;
    }

    @Override
    public boolean isActive() {
        // Always reports inactive, whatever the expiration.
        return false;
    }

    @Override
    public String getRequestId() {
        return request;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public String getInfo() {
        return info;
    }

    @Override
    public String toString() {
        // Only the request id and info appear in the string; polygons and timing are left out.
        return SdkUtils.describeWithName("Geofence", this, "request=" + request, "info=" + info);
    }
}
