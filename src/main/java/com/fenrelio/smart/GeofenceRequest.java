/*
 * Immutable value holding a geofence's centre, radius, expiration, loitering and notification
 * delays, transition types, priority and free-form info, keyed by a request id. When no id is
 * given, the constructor supplies a random UUID, so getRequestId never returns null.
 */
package com.fenrelio.smart;

import java.util.UUID;

final class GeofenceRequest implements Geofence {
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final long expiration;
    private final String requestId;
    private final String info;
    private final int loiteringDelay;
    private final int transitionTypes;
    private final int priority;
    private final int notificationDelay;

    GeofenceRequest(double latitude, double longitude, float radius, long expiration, int loiteringDelay,
                    int transitionTypes, String requestId, int priority, int notificationDelay, String info) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expiration = expiration;
        this.loiteringDelay = loiteringDelay;
        this.transitionTypes = transitionTypes;
        // A random UUID string keeps two requests created without ids apart.
        this.requestId = requestId != null ? requestId : UUID.randomUUID().toString();
        this.priority = priority;
        this.notificationDelay = notificationDelay;
        this.info = info;
    }

    long getExpiration() {
        return this.expiration;
    }

    int getNotificationDelay() {
        return this.notificationDelay;
    }

    double getLatitude() {
        return this.latitude;
    }

    int getLoiteringDelayValue() {
        return this.loiteringDelay;
    }

    double getLongitude() {
        return this.longitude;
    }

    float getRadius() {
        return this.radius;
    }

    @Override
    public int getPriority() {
        return this.priority;
    }

    @Override
    public boolean isActive() {
        // Always reports inactive; no field tracks activity.
        return false;
    }

    @Override
    public String getRequestId() {
        return this.requestId;
    }

    @Override
    public String getInfo() {
        return this.info;
    }

    @Override
    public String toString() {
        // Only the id and the info appear in the text form; coordinates, radius and delays are
        // left out.
        return SdkUtils.describeWithName("Geofence", this, "requestId=" + this.requestId, "info=" + this.info);
    }
}
