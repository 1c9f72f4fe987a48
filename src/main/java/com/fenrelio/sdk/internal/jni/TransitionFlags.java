package com.fenrelio.sdk.internal.jni;

/**
 * The geofence transition bits (GEOFENCE_TRANSITION_ENTRY, _EXIT, _DWELLED_IN, ...) under the name
 * GeofenceMonitor reads them by.
 */
public final class TransitionFlags implements GeofenceConstants {
  private TransitionFlags() {}
}
