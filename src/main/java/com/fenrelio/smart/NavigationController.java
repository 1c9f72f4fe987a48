/*
 * Runs a navigation user task on the map fragment: start reports STARTED to listeners, then finds
 * a route and shows it as a preview or as live navigation. The route comes from the task's map
 * objects as ordered waypoints; otherwise a points-of-interest query on the task's building and
 * local reference supplies the destination from its first result. Failures at any stage go to the
 * optional navigation listener as a reason string and to every task listener as ERROR. A map
 * listener created for each route relays route events back and tracks in destinationReached
 * whether the route finished, so the final report says COMPLETED or CANCELLED.
 */
package com.fenrelio.smart;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.fenrelio.smart.listeners.NavigationEventListener;
import com.fenrelio.smart.listeners.UserTaskListener;

import java.util.ArrayList;
import java.util.List;

class NavigationController implements UserTaskTracker {

    private SmartMapFragment mapFragment;
    private NavigationUserTask userTask;
    private List<UserTaskListener> listeners = new ArrayList<>();
    private NavigationEventListener navigationListener;
    /**
     * Set by the route listener's onStop and read later by onStart to choose between COMPLETED and
     * CANCELLED.
     */
    private boolean destinationReached = false;

    NavigationController(SmartMapFragment mapFragment, NavigationUserTask userTask, NavigationEventListener navigationListener) {
        this.mapFragment = mapFragment;
        this.userTask = userTask;
        this.navigationListener = navigationListener;
    }

    /**
     * Picks the route source in a fixed order: missing location first, then map objects, then a
     * building and local reference query, and otherwise invalid parameters.
     */
    private void startRouteForTask() {

        // With no active secondary engine there is no current position, so a task without an
        // explicit origin cannot be routed.
        if (!SdkController.getSecondaryEngine().isActive() && userTask.getOrigin() == null) {
            if (navigationListener != null) {
                navigationListener.onNavigationFailed("USER_LOCATION_NOT_FOUND");
            }
            for (UserTaskListener listener : listeners) {
                listener.onUserTaskResponse(userTask, "ERROR");
            }
        } else if (!userTask.getMapObjects().isEmpty()) {
            presentRoute(routeThrough(originOf(userTask), userTask.getMapObjects()));
        } else if (userTask.getBuildingRef() != null && userTask.getLocalRef() != null) {
            MetaQuery query = new MetaQuery.MetaQueryBuilder(mapFragment.getContext(), MetaQuery.QueryType.POINTS_OF_INTEREST)
                    .setCategory(userTask.getBuildingRef())
                    .setSearchText(userTask.getLocalRef())
                    .build();
            // The query answers asynchronously, and the route is presented from inside the
            // callback.
            MapRuntime.executeQuery(query, resultItems -> {
                boolean routeOk = false;
                // Results are used only when isUnpositioned() is true. Otherwise the lookup counts
                // as POI_NOT_FOUND even if items exist.
                if (resultItems.isUnpositioned()) {
                    // The loop stops after the first item, so only the first result becomes the
                    // destination.
                    for (IndoorPlace place : resultItems.getItemsCopy()) {
                        routeOk = true;
                        presentRoute(routeTo(originOf(userTask), place));
                        break;
                    }
                }
                if (!routeOk) {
                    if (navigationListener != null) {
                        navigationListener.onNavigationFailed("POI_NOT_FOUND");
                    }
                    for (UserTaskListener listener : listeners) {
                        listener.onUserTaskResponse(userTask, "ERROR");
                    }
                }
            });
        } else {
            Logger.logError("invalid params: " + userTask);
            for (UserTaskListener listener : listeners) {
                listener.onUserTaskResponse(userTask, "ERROR");
            }
        }
    }

    @Override
    public void stop() {
        // Clears the route shown on the map. No listener is called directly here.
        mapFragment.getMapView().clearRoute();
    }

    private void presentRoute(Route2 route) {
        // Mode 0, which is also the default when the argument is absent, shows a preview. Any
        // other value starts navigation.
        int navigationMode = mapFragment.getArguments().getInt("ARGUMENT_NAVIGATION_MODE", 0);
        MapListenerAdapter mapListener = createMapListener(route);

        if (navigationMode == 0) {
            mapFragment.getMapView().startPreview(route, mapListener);
        } else {
            mapFragment.getMapView().startNavigation(route, mapListener);
        }
    }

    @Override
    public void start() {
        // STARTED goes out before routing begins, so an ERROR for the same task can follow it.
        for (UserTaskListener listener : listeners) {
            listener.onUserTaskResponse(userTask, "STARTED");
        }
        startRouteForTask();
    }

    @Override
    public void addListener(UserTaskListener listener) {
        // Null listeners are skipped, so the notification loops need no null checks.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Returns null when the task has no origin, leaving the route builder to choose one.
     */
    private static SteerLocation originOf(NavigationUserTask userTask) {

        SteerLocation origin = null;
        if (userTask.getOrigin() != null) {
            SteerLocation custom = LocationFactory.createCustomLocation();
            custom.setLatitude(userTask.getOrigin().getLatitude());
            custom.setLongitude(userTask.getOrigin().getLongitude());
            custom.setBuildingRef(userTask.getOrigin().getBuildingRef());
            custom.setFloorIndex(userTask.getOrigin().getFloorIndex());
            origin = custom;
        }
        return origin;
    }

    /**
     * Each map object becomes a waypoint, in list order, named by its title and created with
     * provider name navigation-user-task. Rerouting follows the auto-start setting.
     */
    private static Route2 routeThrough(SteerLocation origin, List<SmartMapObject> mapObjects) {
        List<Waypoint> waypoints = new ArrayList<>();
        for (SmartMapObject mapObject : mapObjects) {
            waypoints.add(new Waypoint(LocationFactory.create("navigation-user-task", mapObject.getLatitude(), mapObject.getLongitude(), mapObject.getBuildingRef(), mapObject.getFloorIndex()), mapObject.getTitle()));
        }
        boolean reroutable = SdkConfig.getInstance().isAutoStart();
        return new Route2.Builder().setOrigin(origin).addWaypoints(waypoints).setReroutable(reroutable).build();
    }

    /**
     * Routes to a single place as the destination feature, with the same rerouting rule as
     * routeThrough.
     */
    private static Route2 routeTo(SteerLocation origin, IndoorPlace indoorPlace) {
        boolean reroutable = SdkConfig.getInstance().isAutoStart();
        return new Route2.Builder().setOrigin(origin).setDestinationFeature(indoorPlace).setReroutable(reroutable).build();
    }

    /**
     * Captures the route so onTap can find the next waypoint. The handlers also use this
     * controller's listeners and destinationReached.
     */
    private MapListenerAdapter createMapListener(Route2 route) {
        return new MapListenerAdapter() {
            @Override
            public void onStart() {
                mapFragment.getArguments().remove("ARGUMENT_NAVIGATION_TASK");
                mapFragment.getArguments().remove("ARGUMENT_NAVIGATION_MODE");
                mapFragment.removeSelectionIfAny();

                if (navigationListener != null) {
                    navigationListener.onNavigationEnded();
                }
                for (UserTaskListener listener : listeners) {
                    if (destinationReached) {
                        listener.onUserTaskResponse(userTask, "COMPLETED");
                    } else {
                        listener.onUserTaskResponse(userTask, "CANCELLED");
                    }
                }
            }

            @Override
            public void onStop() {
                // Marks the destination as reached before clearing the route, so a later onStart
                // reports COMPLETED.
                if (navigationListener != null) {
                    navigationListener.onNavigationDestinationReached();
                }
                destinationReached = true;
                mapFragment.getMapView().clearRoute();
            }

            @Override
            public void onCameraChanged(ItemProvider item) {
                // Writes the current mode back into the arguments, 0 while previewing and 1 while
                // navigating, so presentRoute reads the same mode if the task is presented again.
                if (mapFragment.getMapView().isPreviewing()) {
                    mapFragment.getArguments().putInt("ARGUMENT_NAVIGATION_MODE", 0);
                    if (navigationListener != null) {
                        navigationListener.onNavigationPreviewAppeared();
                    }
                } else {
                    mapFragment.getArguments().putInt("ARGUMENT_NAVIGATION_MODE", 1);
                    mapFragment.removeSelectionIfAny();
                    if (navigationListener != null) {
                        navigationListener.onNavigationStarted();
                    }
                }
            }

            @Override
            public void onLayerChanged(RouteException e) {
                // A route error is reported as ROUTE_NOT_FOUND to the navigation listener and as
                // ERROR to each task listener.
                if (navigationListener != null) {
                    navigationListener.onNavigationFailed("ROUTE_NOT_FOUND");
                }
                for (UserTaskListener listener : listeners) {
                    listener.onUserTaskResponse(userTask, "ERROR");
                }
            }

            @Override
            public void onTap(Waypoint waypoint) {
                // Points the map at the waypoint after the reached one, and does nothing at the
                // last waypoint. A waypoint not in the list gives index -1, which selects the
                // first waypoint.
                Logger.write("[ SMART ]", "Waypoint reached: " + waypoint);
                int index = route.waypoints.indexOf(waypoint);
                if (index < route.waypoints.size() - 1) {
                    Waypoint nextWaypoint = route.waypoints.get(index + 1);
                    mapFragment.getMapView().setNextWaypoint(nextWaypoint);
                }
            }
        };
    }

    @Override
    public boolean isInside(LatLng location) {
        return true;
    }
}
