package com.fenrelio.smart;

/**
 * {@link PositioningListener} provides an interface for callbacks when the state of RouteTracker changes.
 *
 */
interface PositioningListener {

    /**
     * Called when the tracker's waypoint or destination is reached
     *
     * @param routeTracker RouteTracker that has arrived
     */
    void onArrived(RouteSession routeTracker);

    /**
     * Called when the RouteTracker needs to stop
     *
     * @param routeTracker RouteTracker that is stopping
     */
    void onStop(RouteSession routeTracker);

    /**
     * Called when the flag of the route tracker changes
     *
     * @param currentFlag RouteTracker that has updated state
     * @param nextFlagChanged New flag value
     */
    void onFlagChanged(RouteSession currentFlag, boolean nextFlagChanged);

    /**
     * Called when the state of the routing changes
     *
     * @param routeTracker RouteTracker that has updated state
     * @param e Exception thrown
     */
    void onStateChanged(RouteSession routeTracker, RouteException e);

    /**
     * Called when new location has been received
     *
     * @param routeTracker      RouteTracker that has received new location
     * @param steerLocation      New location of the user
     */
    void onLocationChanged(RouteSession routeTracker, SteerLocation steerLocation);

    /**
     * Called when route changes
     *
     * @param routeTracker RouteTracker that has changed route
     * @param guidance     New route
     */
    void onRouteChanged(RouteSession routeTracker, Guidance guidance);

    /**
     * Called when the user has left the route and a reroute is needed
     *
     * @param routeTracker RouteTracker that needs a reroute
     */
    void onRerouteNeeded(RouteSession routeTracker);

    /**
     * Called if Place is selected
     *
     * @param routeTracker RouteTracker that has updated state
     * @param place Place that is selected
     */
    void onFeatureSelected(RouteSession routeTracker, GeoFeature place);

    /**
     * Called if Place is deselected
     *
     * @param routeTracker RouteTracker that has updated state
     * @param place Place that is deselected
     */
    void onFeatureDeselected(RouteSession routeTracker, GeoFeature place);
}
