/*
 * Declares callbacks for step changes, progress, arrival and reroute needs, beyond
 * LocationCallback.
 */
package com.fenrelio.smart;

interface RouteListener extends LocationCallback {
    void onRouteUpdated(GeoFeature step);
    void onProgressUpdated(Guidance progress);
    void onArrived();
    void onRerouteNeeded();
}
