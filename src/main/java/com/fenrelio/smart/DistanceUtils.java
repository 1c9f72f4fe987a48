package com.fenrelio.smart;

import java.util.List;

/**
 * Utilities for measuring route distances.
 */
final class DistanceUtils {

    /**
     * Get the total distance for a route.
     * @param route source route
     * @return total distance, or zero if route is null
     */
    public static double totalDistance(RouteProvider route) {
        return route != null ? distanceFrom(route.getSteps(), null) : 0;
    }

    /**
     * Sum the distances of the steps from the given step onwards.
     * @param steps source list of features
     * @param step step to base the distance on; all steps are summed if it is not in the list
     * @return summed distance
     */
    public static double distanceFrom(List<GeoFeature> steps, GeoFeature step) {
        // A step not in the list gives index -1, so every step is summed; a step in the list sums
        // from that step to the end.
        final int pos = steps.indexOf(step);
        double totalDistance = 0;
        for (int i = 0; i < steps.size(); i++) {
            if (i >= pos) {
                // Adds each step's distance to the distance sum.
                totalDistance += steps.get(i).getDistance();
            }
        }
        return totalDistance;
    }
}
