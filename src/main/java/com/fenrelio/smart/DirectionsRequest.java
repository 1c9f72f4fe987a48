/*
 * Computes routes from a source location through a list of waypoints on a background AsyncTask
 * that drives the native routing search. execute replaces any running task with a new
 * RouteCalculationTask. That task registers the source and waypoints with a native search handle,
 * runs the search while loading each map tile the engine asks for, and collects each route found.
 * On the main thread, onPostExecute or onCancelled releases the handle it gets back, reports to
 * the SdkEventListener, and clears the owner's task reference if that reference still points to
 * this task.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.os.AsyncTask;

import com.fenrelio.sdk.internal.jni.RouteSearch;
import com.fenrelio.sdk.internal.jni.RoutingEngine;
import com.fenrelio.sdk.internal.jni.RoutingNative;
import com.fenrelio.sdk.internal.jni.RoutingStatus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

final class DirectionsRequest implements RouteRequest {

    private final SteerLocation source;
    private final List<SteerLocation> waypoints;
    private final int routeType;
    private final boolean alternatives;
    private final Date departureTime;
    private final Date arrivalTime;
    private boolean optimized;
    /**
     * Most recent task started by execute; that task clears it on finishing or cancelling, but
     * only if no newer task has replaced it.
     */
    private RouteCalculationTask routingTask = null;

    public DirectionsRequest(SteerLocation src, List<SteerLocation> waypoints, int routeType, boolean alternatives, Date departureTime, Date arrivalTime, boolean optimized) {
        this.source = src;
        this.waypoints = waypoints;
        this.routeType = routeType;
        this.alternatives = alternatives;
        this.departureTime = departureTime;
        this.arrivalTime = arrivalTime;
        this.optimized = optimized;
    }

    /**
     * Asks the engine which tile the search is waiting on, fetches it through FileServices and
     * adds it; a non-zero code from addTile becomes a RouteException. If fetching fails with
     * QueryException, the tile name is parsed as a long and marked missing in the engine; a
     * non-numeric name makes parseLong throw instead.
     */
    private static void loadRouteTile(RouteSearch eng) throws RouteException {
        String resName = RoutingNative.getRequiredTile(eng);
        Logger.write("[ROUTING]", "needs route tile: " + resName);
        try {
            File file = FileServices.getTile(resName);
            int error = RoutingNative.addTile(eng, file.getAbsolutePath());
            Logger.write("[ROUTING]", "tile added: " + resName);
            if (error != 0) {
                throw new RouteException("invalid route tile: " + file.getAbsolutePath());
            }
        } catch (QueryException e) {
            Logger.write("[ ERROR ]", "failed to load route: " + e);
            RoutingNative.markTileMissing(eng, Long.parseLong(resName));
        }
    }

    @Override
    public String toString() {
        return SdkUtils.describeWithName("DirectionsRequest", this,
                "task=" + routingTask);
    }

    void execute(Context c, SdkEventListener listener, RoutingEngine instance) {
        // A second execute cancels the earlier task, interrupting it, before the new one starts on
        // the shared thread pool.
        if (routingTask != null) {
            routingTask.cancel(true);
        }
        // The request's optimized flag is passed in the task's useFloor position.
        routingTask = new RouteCalculationTask(instance, c, this, source, waypoints, optimized, listener);
        routingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    public void cancel() {

        // Cancels the running task, if any, and drops this request from the engine held by
        // ServiceHolder; the task's onCancelled still runs later on the main thread.
        if (routingTask != null) {
            routingTask.cancel(true);
        }

        ServiceHolder.getEngine().removeRequestsFor(this);
    }

    /**
     * Every RouteResult built by calculateRoute carries the native search handle, so the
     * main-thread callbacks can release it; route and error are both null when the search stopped
     * because of cancellation.
     */
    private static class RouteResult {
        private final RouteSearch engineHandle;
        private final RoutePlanImpl route;
        private final RouteException error;

        private RouteResult(RouteSearch engineHandle, RoutePlanImpl route, RouteException error) {
            this.engineHandle = engineHandle;
            this.route = route;
            this.error = error;
        }
    }

    private static class RouteCalculationTask extends AsyncTask<Void, Void, RouteResult> {
        private final WeakReference<Context> contextRef;
        private final SteerLocation source;
        private final List<SteerLocation> waypoints;
        private final boolean useFloor;
        private final String requestName;
        private final SdkEventListener callback;
        private final DirectionsRequest owner;
        private final RoutingEngine routingEngine;
        /**
         * Filled before the search starts and read by RouteBuilder for each route found; a key
         * returned twice keeps only the later location.
         */
        private final Map<Long, SteerLocation> pointIndex = new HashMap<>();

        @Override
        protected RouteResult doInBackground(Void... params) {
            String current = Thread.currentThread().getName();
            // Names the pool thread after this task so logs and thread dumps show which request it
            // is running.
            Thread.currentThread().setName(this.toString());
            RouteResult result;
            if (owner != null) {
                result = calculateRoute();
            } else {
                Thread.currentThread().setName(current);
                result = null;
            }
            return result;
        }

        @Override
        public String toString() {
            return SdkUtils.describeWithName("DirectionsCalculationAsyncTask", this,
                    "source=" + source,
                    "name=" + requestName);
        }

        /**
         * Runs on the main thread instead of onPostExecute once cancel was called; a non-null
         * result still holds a native handle, which is released here, and the listener is then
         * given the request itself.
         */
        @Override
        protected void onCancelled(RouteResult result) {
            if (owner != null) {
                Logger.write("[ROUTING]", "cancelled: " + owner);
                if (result != null) {
                    // release the search handle of the cancelled task
                    RoutingNative.releaseSearch(routingEngine, result.engineHandle);
                    callback.onEvent(owner);
                }
                if (owner.routingTask == this) {
                    owner.routingTask = null;
                }
            }
        }

        @Override
        protected void onPostExecute(RouteResult result) {
            // Route and error are both null only on the cancellation paths, and those deliver
            // nothing.
            if (result != null) {
                RoutingNative.releaseSearch(routingEngine, result.engineHandle);
                if (result.route != null) {
                    Logger.write("[ROUTING]", "resolved: " + owner);
                    callback.onEvent(result.route);
                } else if (result.error != null) {
                    callback.onEvent(result.error);
                }
            }
            if (owner != null) {
                if (owner.routingTask == this) {
                    owner.routingTask = null;
                }
            }
        }

        /**
         * Maps each native point key to its location so built routes can refer back to the
         * original points. A location with no stored payload gets one encoded first.
         */
        private void registerWaypoints(RouteSearch handle) {
            if (source != null) {
                if (GeoCodec2.getInstance().readBytes(source).length == 0) {
                    // encode the coordinates when the location has none yet
                    GeoCodec2.getInstance().writeBytes(source, GeoCodec2.getInstance().encodeLatLng(source.getLatitude(), source.getLongitude()));
                }
                // readDoubles decodes the stored payload, so its first two values, not getLatitude
                // and getLongitude, go to the engine along with the floor index.
                double[] point = GeoCodec2.getInstance().readDoubles(source);
                long key = RoutingNative.setOrigin(handle, point[0], point[1], source.getFloorIndex());
                pointIndex.put(key, source);
            }
            // Destinations are added after the origin in list order; a null source leaves the
            // search without an origin.
            for (SteerLocation target : waypoints) {
                if (GeoCodec2.getInstance().readBytes(target).length == 0) {
                    // encode the coordinates when the location has none yet
                    GeoCodec2.getInstance().writeBytes(target, GeoCodec2.getInstance().encodeLatLng(target.getLatitude(), target.getLongitude()));
                }
                double[] point = GeoCodec2.getInstance().readDoubles(target);
                long key = RoutingNative.addDestination(handle, point[0], point[1], target.getFloorIndex());
                pointIndex.put(key, target);
            }
        }

        private RouteResult calculateRoute() {
            // Thrown on the background thread, outside the try below, so it is not turned into a
            // RouteResult.
            if (routingEngine == null) {
                throw new SdkNotStartedRuntimeException();
            }

            Logger.write("[ROUTING]", "requested: " + owner);

            // useFloor becomes 1 or 0 for the native search; from here on, every return carries
            // this handle.
            RouteSearch handle = RoutingNative.createSearch(routingEngine, useFloor ? 1 : 0);
            RouteBuilder routeBuilder = new RouteBuilder(handle);
            List<RouteProvider> gRoutes = new LinkedList<>();

            try {
                registerWaypoints(handle);

                int error;
                // Keeps starting the search while the engine reports NEEDS_TILE, loading one tile
                // per pass; a cancel seen here ends with an empty result instead of loading more.
                do {
                    error = RoutingNative.startSearch(handle);
                    if (error == RoutingStatus.NEEDS_TILE) {
                        if (isCancelled()) {
                            return new RouteResult(handle, null, null);
                        } else {
                            // needs route map tile
                            loadRouteTile(handle);
                        }
                    }
                } while (error == RoutingStatus.NEEDS_TILE);

                if (error != 0) {
                    Logger.write("[ROUTING]", "route search failed (1): " + error + ", " + owner);
                    return new RouteResult(handle, null, new RouteException("Failed to initiate route search. Code " + error));
                }

                // Each call either needs a tile, yields one route, or ends the search; the loop
                // runs until a code other than NEEDS_TILE or ROUTE_FOUND arrives. Cancellation is
                // checked after every call, so a route found in that same pass is dropped.
                do {
                    error = RoutingNative.nextRoute(handle);

                    if (isCancelled()) {
                        return new RouteResult(handle, null, null);
                    }

                    if (error == RoutingStatus.NEEDS_TILE) {
                        // needs route map tile
                        loadRouteTile(handle);
                    } else if (error == RoutingStatus.ROUTE_FOUND) {
                        gRoutes.add(routeBuilder.buildRoute(pointIndex));
                    }
                } while (error == RoutingStatus.NEEDS_TILE || error == RoutingStatus.ROUTE_FOUND);

                // Example: routes found before an ending code other than FINISHED are still
                // returned as a plan; only zero routes leads to "No routes found", whatever the
                // ending code.
                if (error == RoutingStatus.FINISHED) {
                    if (gRoutes.size() == 0) {
                        return new RouteResult(handle, null, new RouteException("No routes found"));
                    }
                } else {
                    Logger.write("[ROUTING]", "route search failed (2): " + error);
                    if (gRoutes.size() == 0) {
                        return new RouteResult(handle, null, new RouteException("No routes found"));
                    }
                }

                if (isCancelled()) {
                    return new RouteResult(handle, null, null);
                }

                return new RouteResult(handle, new RoutePlanImpl(source, gRoutes), null);
            } catch (RouteException e) {
                Logger.logException(e);
                return new RouteResult(handle, null, e);
            } catch (Exception ex) {
                Logger.logException(ex);
                return new RouteResult(handle, null, new RouteException("Unexpected exception", ex));
            }
        }

        private RouteCalculationTask(RoutingEngine routingEngine, Context c, DirectionsRequest owner, SteerLocation source, List<SteerLocation> waypoints, boolean useFloor, SdkEventListener listener) {
            this.owner = owner;
            this.routingEngine = routingEngine;
            contextRef = new WeakReference<>(c);
            this.source = source;
            this.waypoints = waypoints;
            this.callback = listener;
            this.requestName = buildDescription();
            this.useFloor = useFloor;
        }

        /**
         * Builds the request name used in toString: "R->" followed by each waypoint's text and
         * provider, separated by commas; the source is not included.
         */
        private String buildDescription() {
            StringBuilder builder = new StringBuilder();
            builder.append("R->");
            for (SteerLocation point : waypoints) {
                builder.append(point.toString());
                builder.append(" ");
                builder.append(point.getProvider());
                if (waypoints.indexOf(point) != waypoints.size() - 1) {
                    builder.append(", ");
                }
            }
            return builder.toString();
        }
    }
}
