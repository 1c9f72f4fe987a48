/*
 * Receives beacon-fence and geofence enter and exit events; every method defaults to empty, so
 * implementers override only what they need.
 */
package com.fenrelio.smart.listeners;

public interface FenceEventListener {

    default void onBeaconfenceEnter(String transmitterId) {
    }

    default void onBeaconfenceExit(String transmitterId) {
    }

    default void onGeofenceEnter(String geofenceId, String geofenceName) {
    }

    default void onGeofenceExit(String geofenceId, String geofenceName) {
    }

}
