/*
 * Contract for a view that previews and runs navigation along a route. It takes location updates,
 * starts or accepts a route together with marker styling and callbacks, reports whether it is
 * previewing or navigating, and exposes its route, camera guidance, selection and tasks.
 * RouteListener lets a caller receive location and feature updates and build timed tasks from a
 * route's progress and waypoints.
 */
package com.fenrelio.smart;

import java.util.HashMap;
import java.util.List;

interface NavigationView {

    interface RouteListener {

        void onLocationUpdate(SteerLocation location);

        void onFeaturesUpdated(List<TimedTask> tasks);

        List<TimedTask> createFeatures(RouteProvider route, RouteProgress progress, HashMap<Waypoint, MarkerStyleFactory> waypoints, MarkerStyleFactory markerStyleFactory);
    }

    ItemProvider getRouteState();

    void onLocation(SteerLocation location);

    // Navigation API
    void removeWaypoint(Waypoint waypoint);

    void accept(RouteProgress route, MarkerStyleFactory markerStyle, NavigationCallbacks callbacks);

    void start(RouteProgress route, MarkerStyleFactory markerStyle, RouteListener listener, NavigationCallbacks callbacks);

    void setVisible(boolean enabled);

    boolean isNavigating();

    boolean isPreviewing();

    // Getters
    GeoFeature getSelectedMapObject();

    Guidance getCameraState();

    List<GeoFeature> getTasks();

    Route2 getRouteRequest();

    /**
     * Only onError and onRouteReady must be implemented; every other callback does nothing by
     * default.
     */
    interface NavigationCallbacks {

        default void onCancel() {
            // optional
        }

        default void onDestinationReached(Route2 route) {
            // optional
        }

        void onError(Route2 route, RouteException e);

        void onRouteReady(Route2 route, ItemProvider item, GeoFeature feature);

        default void onWaypointReached(Waypoint waypoint) {
            // optional
        }

        default void onRerouted(Route2 route, ItemProvider item, GeoFeature feature) {
            // optional
        }

        default void onStepEntered(Route2 route, GeoFeature feature) {
            // optional
        }

        default void onGuidanceUpdated(Route2 route, Guidance guidance) {
            // optional
        }

        // Hook for subclass to override
        default boolean shouldReroute(Route2 route) {
            // With this default, no reroute happens unless an implementation returns true.
            return false;
        }
    }
}
