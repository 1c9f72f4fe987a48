package com.fenrelio.sdk.internal.jni;

/**
 * The route database that route searches run on; DirectionsManager is the one implementation.
 */
public interface RoutingEngine {
}
