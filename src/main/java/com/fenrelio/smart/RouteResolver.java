/*
 * Chooses one waypoint from each sublist in turn: the candidate whose route from the current start
 * is shortest, after which that waypoint's location becomes the next start. resolveFrom chains the
 * sublists one after another. requestRoutes sends one directions request per candidate and tallies
 * replies in shared fields until all have answered. The sublists passed in are consumed as they
 * are resolved.
 */
package com.fenrelio.smart;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

final class RouteResolver {

    /**
     * Winners are appended here in the order chosen, and this same list is handed to the
     * RouteCallback.
     */
    private List<Waypoint> waypoints = new ArrayList<>();
    private RouteProvider bestRoute = null;
    private int index;
    private Context context;
    private int pendingCount = 0;

    RouteResolver(final Context context) {
        this.context = context;
    }

    void resolveRoutes(SteerLocation start, List<List<Waypoint>> sublists, RouteCallback callback) {
        resolveFrom(start, sublists, callback);
    }

    private void resolveFrom(
        final SteerLocation location,
        final List<List<Waypoint>> sublists,
        final RouteCallback callback
    ) {
        // An empty list returns without ever invoking the callback.
        if(sublists.size() == 0) {
            return;
        }
        requestRoutes(location, sublists.get(0), new WaypointCallback() {
            @Override
            public void onResolved(Waypoint waypoint) {
                // Removing the answered sublist keeps the next one at index 0; passing this reuses
                // the same continuation for every remaining sublist.
                sublists.remove(0);
                waypoints.add(waypoint);
                if(sublists.size() == 0) {
                    callback.onResolved(waypoints);
                } else {
                    requestRoutes(waypoint.getLocation(), sublists.get(0), this);
                }
            }
        });
    }

    private void requestRoutes(
        SteerLocation start,
        final List<Waypoint> currentSublist,
        final WaypointCallback callback
    ) {
        index = 0;
        for (final Waypoint waypoint : currentSublist) {
            RouteRequest request = new RouteRequest.Builder()
                .setStart(start)
                .addDestination(waypoint.getLocation())
                .build();
            ServiceHolder.getEngine().requestDirections(context, request, new SdkEventListener() {
                @Override
                public void onEvent(ItemProvider response) {
                    RouteProvider route = (RouteProvider) response.getItems().get(0);
                    // A reply wins when it is the first or strictly shorter in total distance;
                    // e.g. replies of 120, 80 and 80 keep the first 80 reply.
                    if(bestRoute == null || DistanceUtils.totalDistance(bestRoute) > DistanceUtils.totalDistance(route)) {
                        bestRoute = route;
                        index = currentSublist.indexOf(waypoint);
                    }
                    pendingCount++;
                    // Successes and failures both count toward the sublist size; the winner is
                    // reported when the last reply arrives, then the tally and best route reset.
                    if(pendingCount == currentSublist.size()) {
                        callback.onResolved(currentSublist.get(index));
                        pendingCount = 0;
                        bestRoute = null;
                    }
                }

                @Override
                public void onEvent(RouteException ex) {
                    pendingCount++;
                    // If every request fails, index is still 0, so the first waypoint is
                    // reported.
                    if(pendingCount == currentSublist.size()) {
                        callback.onResolved(currentSublist.get(index));
                        pendingCount = 0;
                        bestRoute = null;
                    }
                }

                @Override
                public void onEvent(RouteRequest request) { }
            });
        }
    }

    private interface WaypointCallback {
        void onResolved(Waypoint bestWaypoint);
    }

    interface RouteCallback {
        void onResolved(List<Waypoint> waypoints);
    }
}
