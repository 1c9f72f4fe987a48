/*
 * Drives route preview and turn-by-turn navigation between a RouteView and a NavigationView engine
 * taken from the ServiceFactory singleton. previewRoute starts the engine with a RouteProgress
 * built with 0 and preview callbacks that draw the plan and frame the camera; acceptRoute and
 * startRoute run it with a RouteProgress built with 1 and navigation callbacks that forward
 * progress to the MapListenerAdapter and dispatch route events. pendingRoute and routeListener
 * carry the previewed route into acceptRoute, and lastZoom holds a zoom that is restored through
 * the handler once routing begins.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.os.Handler;

import com.mapbox.mapboxsdk.camera.CameraPosition;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

class RouteController {
    private final Context context;
    private final RouteView view;
    private final NavigationView engine;
    /**
     * Bound to the looper of the constructing thread, so the controller must be built on a thread
     * that has a Looper, and the posted camera work runs on that thread.
     */
    private final Handler handler = new Handler();
    private Route2 pendingRoute = null;
    private MapListenerAdapter routeListener = null;
    /**
     * The value -1.0 means that no zoom is saved.
     */
    private double lastZoom = -1.0;
    /**
     * Set by startRoute so that the next onRouteReady restores the saved zoom; onRouteReady then
     * clears it.
     */
    private boolean rerouting = false;

    interface RouteView extends NavigationView.RouteListener {
        SteerLocation getLocation();

        void setZoom(double d);

        void dispatchEvent(EventBuilder eventBuilder);

        void showRoutePlan(RoutePlanBuilder routePlanBuilder);

        void showRoute(RouteProvider routeObject, int cameraPadding, boolean cameraAnimation);

        void announce(String str);

        void setOriginVisible(boolean visible);

        void snapLocation();

        void setRouteOptionsVisible(boolean visible);

        void clearRoute();

        void setRouting(boolean routing);

        void resetView();

        CameraPosition getCameraPosition();
    }

    RouteController(Context context, RouteView routeView) {
        this.context = context;
        view = routeView;
        engine = ServiceFactory.getInstance().createComponent(context);
    }

    private void notifyRouteReady(Route2 route2, ItemProvider itemProvider) {
        if (route2.enabled) {
            RoutePlanBuilder routePlanBuilder = new RoutePlanBuilder();
            view.showRoutePlan(routePlanBuilder.setPlan(route2).setRoute(itemProvider));
        }
    }

    private void notifyLocationSnapper() {
        // Only fixes from these four sources trigger snapping; a null location or any other source
        // leaves the map unchanged.
        List<String> snapSources = new ArrayList<>();
        snapSources.add("gps");
        snapSources.add("gps-snapper");
        snapSources.add("network");
        snapSources.add("network-snapper");
        SteerLocation location = view.getLocation();
        if (location != null && snapSources.contains(location.getSource())) {
            view.snapLocation();
        }
    }

    private void restoreZoom() {
        handler.post(() -> {
            // Runs later on the handler and reads the state at that time: the zoom is applied when
            // no route is pending, or when a zoom is saved and the pending route has no origin;
            // the saved value then goes back to -1.0.
            if (pendingRoute == null || (lastZoom != -1.0 && pendingRoute.origin == null)) {
                view.setZoom(lastZoom);
                lastZoom = -1.0;
            }
        });
    }

    private NavigationView.NavigationCallbacks createPreviewCallback(final MapListenerAdapter listener) {
        return new NavigationView.NavigationCallbacks() {
            @Override
            public void onRouteReady(Route2 route2, ItemProvider itemProvider, GeoFeature geoFeature) {
                notifyRouteReady(route2, itemProvider);
                updateCameraForRoute(route2, itemProvider);
                if (listener != null) {
                    listener.onCameraChanged(itemProvider);
                }
            }

            @Override
            public void onError(Route2 route2, RouteException e) {
                Logger.logError("Routing error: " + e.getLocalizedMessage());
                // A preview error cancels and hides the engine route and resets the view; the
                // drawn route is cleared only when the route is enabled.
                cancelRoute(false);
                view.setRouting(false);
                if (route2.enabled) {
                    view.clearRoute();
                }
                if (listener != null) {
                    listener.onLayerChanged(e);
                }
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onStart();
                }
            }
        };
    }

    void previewRoute(Route2 route2, MarkerStyleFactory markerStyleFactory, SteerLocation steersteerLocation, MapListenerAdapter listener) {
        pendingRoute = route2;
        routeListener = listener;
        // The origin control is shown only when the route has no origin set.
        view.setOriginVisible(route2.origin == null);
        engine.start(new RouteProgress(route2, 0, steersteerLocation), markerStyleFactory, view, createPreviewCallback(listener));
    }

    boolean isRouting() {
        return engine.isNavigating();
    }

    void startRoute(Route2 route2, MarkerStyleFactory markerStyleFactory, SteerLocation steersteerLocation, MapListenerAdapter listener) {
        // Navigation starts without a preview: the zoom is captured right after the start, and
        // rerouting is set so that the first onRouteReady restores it.
        engine.start(new RouteProgress(route2, 1, steersteerLocation), markerStyleFactory, view, createRouteCallback(listener));
        applyZoom(route2);
        rerouting = true;
    }

    private void updateCameraForRoute(Route2 route2, ItemProvider itemProvider) {
        handler.post(() -> {
            applyZoom(route2);
            boolean animate = route2.origin == null;
            // Only the first item from the provider is framed, cast to RouteProvider; an empty
            // item list would throw NoSuchElementException here.
            view.showRoute((RouteProvider) itemProvider.getItems().iterator().next(), route2.previewCameraPadding, animate);
        });
    }

    private void applyZoom(Route2 route2) {
        // A snapThreshold other than -1.0 overrides the camera zoom, so 17.0 is saved as it is,
        // while -1.0 falls back to the current camera zoom.
        if (route2.snapThreshold != -1.0) {
            lastZoom = route2.snapThreshold;
        } else {
            lastZoom = view.getCameraPosition().zoom;
        }
    }

    void updateLocation(SteerLocation location) {
        // Locations reach the engine only while it reports isPreviewing; in any other state they
        // are dropped.
        if (engine.isPreviewing()) {
            engine.onLocation(location);
        }
    }

    private NavigationView.NavigationCallbacks createRouteCallback(final MapListenerAdapter listener) {
        return new NavigationView.NavigationCallbacks() {

            @Override
            public void onRouteReady(Route2 route2, ItemProvider itemProvider, GeoFeature geoFeature) {
                // Event 0 is sent here only for enabled routes that have an origin; acceptRoute
                // sends event 0 itself for previewed routes.
                if (route2.enabled && route2.origin != null) {
                    sendRouteEvent(0);
                }
                notifyLocationSnapper();
                view.setRouting(true);
                if (rerouting) {
                    restoreZoom();
                }
                rerouting = false;
                if (listener != null) {
                    listener.onCameraChanged(itemProvider);
                }
            }

            @Override
            public boolean shouldReroute(Route2 route2) {
                if (listener != null) {
                    // The rerouting announcement is spoken before the listener is asked; the
                    // listener's onLongPress answer decides whether to reroute, and without a
                    // listener no reroute happens.
                    view.announce(context.getResources().getString(R.string.sp_accessibility_rerouting));
                    return listener.onLongPress(route2);
                }
                return false;
            }

            @Override
            public void onRerouted(Route2 route2, ItemProvider itemProvider, GeoFeature geoFeature) {
                if (route2.enabled) {
                    sendRouteEvent(2);
                }
                view.setRouting(true);
                if (listener != null) {
                    listener.onCameraChanged(itemProvider);
                }
            }

            @Override
            public void onStepEntered(Route2 route2, GeoFeature geoFeature) {
                if (route2.enabled) {
                    sendRouteEvent(3);
                }
                if (listener != null && !RuntimeGuard.isChecksumValid()) {
                    listener.onPinch(geoFeature);
                }
            }

            @Override
            public void onGuidanceUpdated(Route2 route2, Guidance guidance) {
                if (route2.enabled) {
                    sendRouteEvent(4);
                }
                if (listener != null) {
                    listener.onRotate(guidance);
                }
            }

            @Override
            public void onWaypointReached(Waypoint waypoint) {
                if (listener != null) {
                    listener.onTap(waypoint);
                }
            }

            @Override
            public void onDestinationReached(Route2 route2) {
                if (route2.enabled) {
                    sendRouteEvent(5);
                }
                if (listener != null) {
                    listener.onStop();
                }
            }

            @Override
            public void onError(Route2 route2, RouteException e) {
                Logger.logError("Routing error: " + e.getLocalizedMessage());
                view.setRouting(false);
                if (route2.enabled) {
                    view.clearRoute();
                }
                cancelRoute(false);
                if (listener != null) {
                    listener.onLayerChanged(e);
                }
            }

            @Override
            public void onCancel() {
                view.setRouting(false);
                if (listener != null) {
                    listener.onStart();
                }
            }
        };
    }

    void acceptRoute(SteerLocation steersteerLocation) {
        if (pendingRoute != null) {
            // Accepting requires isNavigating to be true; otherwise the listener only receives a
            // RouteException and no state changes.
            if (engine.isNavigating()) {
                // The previewed route's strategy and the preview listener are reused, and the
                // saved zoom is restored once the posted task runs.
                engine.accept(new RouteProgress(pendingRoute, 1, steersteerLocation), pendingRoute.routingStrategy, createRouteCallback(routeListener));
                restoreZoom();
                sendRouteEvent(0);
                if (routeListener != null) {
                    routeListener.onAttach();
                    return;
                }
                return;
            }
            Logger.logError("Attempting to accept route even though we are not in preview mode");
            if (routeListener != null) {
                routeListener.onLayerChanged(new RouteException("Attempting to accept route even though we are not in preview mode."));
            }
        }
    }

    void setRouteOptions(Waypoint waypoint) {
        engine.removeWaypoint(waypoint);
        view.setRouteOptionsVisible(false);
    }

    boolean isPreviewing() {
        return engine.isPreviewing();
    }

    /**
     * The flag is passed to the engine's setVisible, then routing and the camera view are reset;
     * pendingRoute is left as it was.
     */
    void cancelRoute(boolean visible) {
        engine.setVisible(visible);
        view.setRouting(false);
        view.resetView();
    }

    private void sendRouteEvent(int i) {
        // Events go out only while isPreviewing is true and the engine's route request is enabled;
        // requireNonNull throws if the engine has no request at that point.
        if (engine.isPreviewing() && Objects.requireNonNull(engine.getRouteRequest()).enabled) {
            EventBuilder eventBuilder = new EventBuilder();

            // The event takes a snapshot of the engine's steps, selected map object, camera state,
            // request and route state at the time it is sent.
            view.dispatchEvent(eventBuilder.setEventType(i)
                            .setSteps(engine.getTasks())
                            .setRoute(engine.getSelectedMapObject())
                            .setGuidance(engine.getCameraState())
                            .setOptions(engine.getRouteRequest())
                            .setCallback(engine.getRouteState()));
        }
    }
}
