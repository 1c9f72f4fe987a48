/*
 * Exposes the geofence type codes and transition codes as interface constants read from
 * NativeGeofencingJNI getters when the interface is initialised, so the Java code holds no literal
 * values for them.
 */
package com.fenrelio.sdk.internal.jni;

/**
 * Geofence type and transition constants.
 */
public interface GeofenceConstants {
    int GEOFENCE_TYPE_CIRCULAR = NativeGeofencingJNI.SP_GEOFENCE_TYPE_CIRCULAR_get();
    int GEOFENCE_TYPE_POLYGONAL = NativeGeofencingJNI.SP_GEOFENCE_TYPE_POLYGONAL_get();

    /**
     * The transition values are fetched at runtime, including the combined ALL value, so callers
     * should compare against these fields rather than against literals.
     */
    int GEOFENCE_TRANSITION_EXIT = NativeGeofencingJNI.SP_GEOFENCE_TRANSITION_EXIT_get();
    int GEOFENCE_TRANSITION_DWELLED_OUT = NativeGeofencingJNI.SP_GEOFENCE_TRANSITION_DWELLED_OUT_get();
    int GEOFENCE_TRANSITION_ENTRY = NativeGeofencingJNI.SP_GEOFENCE_TRANSITION_ENTRY_get();
    int GEOFENCE_TRANSITION_DWELLED_IN = NativeGeofencingJNI.SP_GEOFENCE_TRANSITION_DWELLED_IN_get();
    int GEOFENCE_TRANSITION_ALL = NativeGeofencingJNI.SP_GEOFENCE_TRANSITION_ALL_get();
}
