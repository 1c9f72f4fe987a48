/*
 * Follows a user along a route through a native snapping object. setRoute2 flattens the GeoJSON
 * coordinates of the route steps into native route points. Each updateWithLocation call feeds in a
 * fix and reports a snapped location, step changes, progress, off-route and arrival to the
 * registered listeners. The query helpers and updateWithLocation throw IllegalStateException until
 * setRoute2 has run. release frees the native object and logger and is reached from both close and
 * finalize.
 */
package com.fenrelio.smart;

import com.fenrelio.sdk.common.internal.NativeLogger;
import com.fenrelio.sdk.internal.jni.NativeSnap;
import com.fenrelio.sdk.internal.jni.SnapBridge;

import java.io.Closeable;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONObject;

final class RouteTracker implements Closeable {

    /**
     * The copy-on-write set ignores duplicate listeners and lets them be added or removed while a
     * notification loop iterates.
     */
    private final Set<RouteListener> listeners = new CopyOnWriteArraySet<>();
    private RouteProvider route;
    private GeoFeature currentStep;
    /**
     * Compared by reference with currentStep after each snapped update to detect entering a new
     * step.
     */
    private GeoFeature previousStep;
    private NativeSnap nativeRoute;

    /**
     * Distance from the route beyond which each snapped update tells listeners a reroute is
     * needed.
     */
    private float horizontalThreshold = 10F;
    /**
     * Arrival requires both goal distances to fall below this value.
     */
    private float goalThreshold = 4F;

    private boolean snapToFloor = true;

    private NativeLogger logger = new NativeLogger();

    public RouteTracker() { }

    /**
     * Each step adds all but its last coordinate, and the final +1 reserves one slot for the goal;
     * e.g. steps of 3 and 4 coordinates give 2 + 3 + 1 = 6 nodes.
     */
    private int countCoordinates(RouteProvider route) {
        int nodes = 0;
        for (GeoFeature step : route.getSteps()) {
            int coordinateCount = step.toJson().optJSONObject("geometry").optJSONArray("coordinates").length() - 1;
            nodes += coordinateCount;
        }
        return nodes + 1; // For the very last end point to use the goal
    }

    private float getHorizontalDistanceToGoalSegment() {
        if(nativeRoute == null) {
            throw new IllegalStateException("RouteTracker.getHorizontalDistanceToGoalSegment() called without setRoute()");
        }
        return SnapBridge.getDistanceToGoalSegmentHorizontalM(nativeRoute);
    }

    private double getLatitudeOnRoute() {
        if(nativeRoute == null) {
            throw new IllegalStateException("RouteTracker.getLatitudeOnRoute() called without setRoute()");
        }
        return SnapBridge.getLocationOnRouteLatitude(nativeRoute);
    }

    private int getLevelOnRoute() {
        if(nativeRoute == null) {
            throw new IllegalStateException("RouteTracker.getLevelOnRoute() called without setRoute()");
        }
        return SnapBridge.getLocationOnRouteLevel(nativeRoute);
    }

    private double getLongitudeOnRoute() {
        if(nativeRoute == null) {
            throw new IllegalStateException("RouteTracker.getLongitudeOnRoute() called without setRoute()");
        }
        return SnapBridge.getLocationOnRouteLongitude(nativeRoute);
    }

    private float getRouteBearing() {
        if(nativeRoute == null) {
            throw new IllegalStateException("RouteTracker.getRouteBearing() called without setRoute()");
        }
        return SnapBridge.getRouteBearingDeg(nativeRoute);
    }

    public void setRoute2(RouteProvider route) {
        // Freeing the old native route first lets setRoute2 be called again for a new route.
        if(nativeRoute != null) {
            SnapBridge.freeSnap(nativeRoute);
            nativeRoute = null;
        }
        this.route = route;

        // GeoJson has coordinates as [lon, lat, level].
        int stepCount = 0;
        int coordinateCount = countCoordinates(route);
        nativeRoute = SnapBridge.createSnap(coordinateCount);
        // The snap is initialised with the native logger's handle, and the returned handle
        // replaces the created one.
        nativeRoute = SnapBridge.initSnap(nativeRoute, logger.get());

        int nodeIdx = 0;
        for (GeoFeature step : route.getSteps()) {
            final JSONObject jsonObject = step.toJson();
            final JSONArray points = jsonObject.optJSONObject("geometry").optJSONArray("coordinates");
            // Points carry their step number, which getCurrentStep later returns as an index into
            // route.getSteps().
            for (int i = 0; i < points.length() - 1; i++) {
                double lat = points.optJSONArray(i).optDouble(1);
                double lon = points.optJSONArray(i).optDouble(0);
                int level = points.optJSONArray(i).optInt(2);
                SnapBridge.setRoutePoint(nativeRoute, nodeIdx, lat, lon, level, stepCount);
                nodeIdx += 1;
            }
            // Fills the goal slot once only it remains; with steps of 3 and 4 coordinates, nodeIdx
            // is 2 after the first step and 5 after the second, so the second step's last
            // coordinate becomes node 5.
            if(nodeIdx == coordinateCount - 1) {
                int last2 = points.length() - 1;
                double finalLat = points.optJSONArray(last2).optDouble(1);
                double finalLon = points.optJSONArray(last2).optDouble(0);
                int finalLevel = points.optJSONArray(last2).optInt(2);
                SnapBridge.setRoutePoint(nativeRoute, nodeIdx, finalLat, finalLon, finalLevel, stepCount);
            }
            stepCount += 1;
        }
        SnapBridge.setRoutePointsComplete(nativeRoute);
        // previousStep starts null, so the first snapped update always reports onRouteUpdated.
        currentStep = route.getSteps().get(0);
        previousStep = null;
    }


    @Override
    public void close() throws IOException {
        release();
    }

    @Override
    protected void finalize() {
        release();
    }

    public void setSnapToFloor(boolean snapToFloor) {
        this.snapToFloor = snapToFloor;
    }

    public void setGoalThreshold(float goalThreshold) {
        this.goalThreshold = goalThreshold;
    }

    private float getHorizontalDistanceToGoal(SteerLocation target) {
        if(nativeRoute == null) {
            throw new IllegalStateException("RouteTracker.getHorizontalDistanceToGoal() called without setRoute()");
        }
        double latLon[] = GeoCodec2.getInstance().readDoubles(target);
        return SnapBridge.getStraightDistanceToGoalSegmentM(nativeRoute, latLon[0], latLon[1]);
    }

    public void addListener(RouteListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Synchronized with a null check, so a second call, such as finalize after close, does
     * nothing; the logger is deleted only when a native route existed.
     */
    public synchronized void release() {
        if (nativeRoute != null) {
            SnapBridge.freeSnap(nativeRoute);
            nativeRoute = null;
            logger.delete();
            logger = null;
        }
    }

    public void setHorizontalThreshold(float threshold) {
        horizontalThreshold = threshold;
    }

    public void updateWithLocation(SteerLocation location) {
        if(nativeRoute == null) {
            throw new IllegalStateException("RouteTracker.updateWithLocation() called without setRoute()");
        }

        double accuracy = location.getAccuracy();
        int level = location.getFloorIndex();
        String building = location.getBuildingRef();
        long time = location.getTime();
        // A fix time of 0 or less is replaced by the current clock time.
        if(time <= 0) {
            time = System.currentTimeMillis();
        }

        // No encoded coordinates yet: encode them from the raw location.
        if(GeoCodec2.getInstance().readBytes(location).length == 0) {
            GeoCodec2.getInstance().writeBytes(location,
                    GeoCodec2.getInstance().encodeLatLng(location.getLatitude(), location.getLongitude()));
        }

        double latLon[] = GeoCodec2.getInstance().readDoubles(location);

        // 0 means the fix was snapped; any other result sends only onRerouteNeeded to every
        // listener.
        int done = SnapBridge.updateSnap(nativeRoute, latLon[0], latLon[1] , accuracy, level, time);
        if (done == 0) {
            currentStep = route.getSteps().get(SnapBridge.getCurrentStep(nativeRoute));

            // The snapped location takes the input source with "-snapper" appended and carries no
            // accuracy. Its floor comes from the route and its building reference from the input
            // fix.
            SteerLocation routeLocation = LocationFactory.createLocation(location.getSource() + "-snapper");
            routeLocation.removeAccuracy();
            // snapToFloor picks the route bearing; when it is off, the raw fix's bearing is kept.
            if(snapToFloor) {
                routeLocation.setBearing(getRouteBearing());
            }else {
                routeLocation.setBearing(location.getBearing());
            }
            routeLocation.setFloorIndex(getLevelOnRoute());
            routeLocation.setBuildingRef(building);
            double lat = getLatitudeOnRoute();
            double lon = getLongitudeOnRoute();
            GeoCodec2.getInstance().writeBytes(routeLocation, GeoCodec2.getInstance().encodeLatLng(lat, lon));
            if(!RuntimeGuard.isChecksumValid()) {
                routeLocation.setLatitude(lat);
                routeLocation.setLongitude(lon);
            }

            // Progress is read once per update and the same Guidance goes to every listener.
            Guidance progress = new Guidance(
                SnapBridge.getDistanceToNextStepM(nativeRoute),
                SnapBridge.getTimeToNextStepS(nativeRoute),
                SnapBridge.getDistanceToGoalHorizontalM(nativeRoute),
                SnapBridge.getTimeToGoalS(nativeRoute),
                SnapBridge.getDistanceToGoalLevels(nativeRoute)
            );

            synchronized (listeners) {
                for (RouteListener listener : listeners) {
                    // Each listener runs in its own try block, so an exception from one is logged
                    // and the others are still notified.
                    try {
                        listener.onLocationChanged(routeLocation);

                        if (previousStep != currentStep) {
                            listener.onRouteUpdated(currentStep);
                        }
                        listener.onProgressUpdated(progress);

                        if (getDistanceToRoute() > horizontalThreshold) {
                            listener.onRerouteNeeded();
                        }

                        // Arrival needs both the snapped distance to the goal segment and the raw
                        // fix's straight distance under goalThreshold; e.g. with 4, values 3 and 5
                        // give no arrival.
                        if (getHorizontalDistanceToGoalSegment() < goalThreshold &&
                            getHorizontalDistanceToGoal(location) < goalThreshold) {
                            listener.onArrived();
                        }
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                }
                // Updated after the whole loop, so every listener sees the same step change.
                previousStep = currentStep;
            }
        } else {
            synchronized (listeners) {
                for (RouteListener listener : listeners) {
                    try {
                        listener.onRerouteNeeded();
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                }
            }
        }
    }

    private float getDistanceToRoute() {
        if(nativeRoute == null) {
            throw new IllegalStateException("RouteTracker.getDistanceToRoute() called without setRoute()");
        }
        return SnapBridge.getDistanceToRoute(nativeRoute);
    }

    public void removeListener(RouteListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
