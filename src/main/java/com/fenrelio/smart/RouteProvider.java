/*
 * One route as built by the routing search, with its location and its list of steps;
 * DirectionsRequest collects these into a route plan.
 */
package com.fenrelio.smart;

import java.util.List;

interface RouteProvider {
    SteerLocation getLocation();

    List<GeoFeature> getSteps();
}
