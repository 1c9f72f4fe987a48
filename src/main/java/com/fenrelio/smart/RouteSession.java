/*
 * Keeps one route to a waypoint. startRouting asks the routing engine for directions from the
 * stored location, and onEvent(ItemProvider) takes the first route and its first step and hands
 * the route to a RouteTracker. After beginTracking registers this session with the tracker, the
 * tracker's step, progress, arrival and reroute callbacks update the session and are forwarded to
 * the PositioningListener given to startRouting. Failed requests count against maxRetries before
 * the failure is reported, and reset cancels any outstanding request and clears the per-route
 * state.
 */
package com.fenrelio.smart;

import android.content.Context;

import java.io.File;

class RouteSession implements SdkEventListener, RouteListener {

    private SteerLocation location = null;
    private PositioningListener listener;
    private RouteRequest routingRequest;
    /**
     * Guards beginTracking so the tracker gets this session as a listener only once until
     * cancelRequest.
     */
    private boolean requested = false;
    private boolean routing = false;
    private boolean paused = false;
    private int maxRetries = 0;
    private int retryCount = 0;
    private RouteProvider currentRoute;
    private GeoFeature currentStep;
    private final RouteTracker pathTracker = new RouteTracker();
    private boolean rerouting = false;
    private boolean destinationReached = false;
    private Guidance progress;
    private Waypoint waypoint;

    RouteSession(Waypoint waypoint) {
        this.waypoint = waypoint;
    }

    /**
     * Only stores the start point for the next startRouting; recordLocation is what feeds the
     * tracker.
     */
    void setLocation(SteerLocation location) {
        this.location = location;
    }

    void recordLocation(SteerLocation location) {
        pathTracker.updateWithLocation(location);
    }

    /**
     * Cancels any outstanding request before dropping it. destinationReached and paused
     * are not touched here.
     */
    void reset() {
        RouteRequest request = routingRequest;
        if (request != null)
            request.cancel();
        routingRequest = null;
        retryCount = 0;
        currentStep = null;
        progress = null;
        rerouting = false;
        requested = false;
        routing = false;
    }

    void cancelRequest() {
        requested = false;
        pathTracker.removeListener(this);
    }

    @Override
    public void onArrived() {
        // Arrival is reported once; resetArrival, or a new step in onRouteUpdated, clears the flag
        // again.
        if (!destinationReached) {
            destinationReached = true;
            if (listener != null) {
                listener.onArrived(this);
            }
        }
    }

    RouteProvider getRoute() {
        return currentRoute;
    }

    @Override
    public void onRerouteNeeded() {
        if (!paused) {
            rerouting = true;
            if (listener != null) {
                listener.onRerouteNeeded(this);
            }
        } else {
            Logger.write("[ROUTING]", "Navigation is paused, not rerouting.");
        }
    }

    SteerLocation getLocation() {
        return location;
    }

    GeoFeature getCurrentStep() {
        return currentStep;
    }

    @Override
    public void onLocationChanged(SteerLocation location) {
        if (listener != null) {
            listener.onLocationChanged(this, location);
        }
    }

    @Override
    public String toString() {
        return SdkUtils.describeObject(this,
                "waypoint=" + waypoint,
                "destinationReached= " + destinationReached
        );
    }

    /**
     * The first argument goes to setGoalThreshold and the second to setHorizontalThreshold.
     */
    void setTrackingWindow(int minutesAhead, int minutesBehind) {
        pathTracker.setGoalThreshold(minutesAhead);
        pathTracker.setHorizontalThreshold(minutesBehind);
    }

    void resetArrival() {
        destinationReached = false;
    }

    void setStepTracking(boolean enable) {
        pathTracker.setSnapToFloor(enable);
    }

    Guidance getProgress() {
        return progress;
    }

    void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    Waypoint getWaypoint() {
        return waypoint;
    }

    /**
     * routing is set back to false by an accepted route, by onEvent(RouteRequest) or by a final
     * failure outside a reroute.
     */
    void startRouting(Context context, Route2 item, PositioningListener listener) {
        routing = true;
        this.listener = listener;
        RouteRequest request = new RouteRequest.Builder()
                .setStart(location)
                .setAccessible(item.accessibilityEnabled)
                .addNamedDestination(waypoint.getLocation(), waypoint.getName())
                .build();
        routingRequest = ServiceHolder.getEngine().requestDirections(context, request, this);
    }

    boolean isDestinationReached() {
        return destinationReached;
    }

    boolean isRouting() {
        return routing;
    }

    void beginTracking() {
        if (!requested) {
            requested = true;
            pathTracker.addListener(this);
        }
    }

    @Override
    public void onEvent(ItemProvider result) {
        // Results that arrive after arrival, or after reset has set routingRequest to null, are
        // ignored. Only the first route and its first step are used.
        if (!destinationReached && routingRequest != null) {
            routing = false;
            retryCount = 0;
            currentRoute = (RouteProvider) result.getItems().get(0);
            currentStep = currentRoute.getSteps().get(0);
            pathTracker.setRoute2(currentRoute);
            // A route that answers a reroute goes to onFeatureSelected with its first step; any
            // other route goes to onStop.
            if (rerouting) {
                rerouting = false;
                if (listener != null) {
                    listener.onFeatureSelected(this, currentStep);
                }
            } else {
                if (listener != null) {
                    listener.onStop(this);
                }
            }
        }
    }

    @Override
    public void onEvent(RouteRequest request) {
        routing = false;
    }

    @Override
    public void onProgressUpdated(Guidance progress) {
        this.progress = progress;
        if (!destinationReached && listener != null) {
            listener.onRouteChanged(this, progress);
        }
    }

    @Override
    public void onRouteUpdated(GeoFeature step) {
        currentStep = step;
        destinationReached = false;
        if (listener != null) {
            listener.onFeatureDeselected(this, step);
        }
    }

    @Override
    public void onEvent(RouteException event) {
        // With maxRetries 2, the first two errors raise retryCount to 1 and 2 and report
        // onFlagChanged(true). The third error ends routing through onStateChanged, or, during a
        // reroute, keeps the old route, reports onFlagChanged(false) and resets the count. An
        // accepted route also resets it.
        if (retryCount < maxRetries) {
            if (listener != null) {
                listener.onFlagChanged(this, true);
            }
            retryCount++;
            // File.separator is a slash on Android, so the log reads, for example, "error, retry:
            // 1/2".
            Logger.write("[ROUTING]", "error, retry: " + retryCount + File.separator + maxRetries);
        }
        else if (!rerouting) {
            routing = false;
            if (listener != null) {
                listener.onStateChanged(this, event);
            }
        }
        else {
            Logger.write("[ROUTING]", "reroute attempts failed. Keep old route and continue");
            rerouting = false;
            if(listener != null) {
                listener.onFlagChanged(this, false);
            }
            retryCount = 0;
        }
    }
}
