package com.fenrelio.smart;

import java.util.List;

/**
 * Callback with optional handlers for a list of locations, a single location and a message.
 */
public interface RouteCallback {
    /**
     * @param locations List of locations
     */
    default void onLocations(final List<Geofence> locations) {
    }

    /**
     * @param node A single location
     */
    default void onLocation(final Geofence node) {
    }

    /**
     * Receives a free-text message; the default does nothing.
     */
    default void onMessage(String message) {
    }
}
