/*
 * Drives one anchored user task from its item panel to a route. start reports STARTED and shows
 * the panel and marker; the panel's navigate action routes to the anchor, and its cancel action
 * reports CANCELLED. The route is shown as a preview or as live navigation according to the
 * fragment's ARGUMENT_NAVIGATION_MODE argument. The callback built for the route keeps that
 * argument up to date, sets the navigating and destinationReached flags, and reports COMPLETED,
 * CANCELLED or ERROR to listeners.
 */
package com.fenrelio.smart;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.fenrelio.smart.listeners.NavigationEventListener;
import com.fenrelio.smart.listeners.UserTaskListener;

import java.util.ArrayList;
import java.util.List;

public class NavigationTaskHandler implements UserTaskTracker {
  /**
   * True from the start of a route until it ends or fails; isInside returns it.
   */
  private boolean navigating;
  /**
   * Set only when the destination is reached and never reset, so any later route end on this
   * handler reports COMPLETED.
   */
  private boolean destinationReached;
  private SmartMapFragment fragment;
  private AnchoredMapObject userTask;
  /**
   * Listeners are only added, never removed, and null ones are skipped.
   */
  private List<UserTaskListener> listeners;
  private NavigationEventListener navigationListener;

  NavigationTaskHandler(SmartMapFragment fragment, AnchoredMapObject userTask, NavigationEventListener listener) {
    this.navigating = false;
    this.destinationReached = false;
    listeners = new ArrayList<>();
    this.fragment = fragment;
    this.userTask = userTask;
    this.navigationListener = listener;
  }

  private void notifyCancelled() {
    for (UserTaskListener listener : listeners) {
      listener.onUserTaskResponse(userTask, "CANCELLED");
    }
    // The internal task is cleaned up only after every listener has been told.
    fragment.cleanupInternalUserTask(userTask.getMapObject());
  }

  private void showTask() {
    // Show marker panel, clicking start will start the navigation.
    fragment.getMapView().showSelectedItemPanel(SelectedItemPanelBuilder.create(userTask.getAnchor())
            .setDismissible(false)
            .setOnNavigateListener(this::startRouteFrom)
            .setOnCancelListener(this::notifyCancelled));
    // And make your marker visible on map
    fragment.updateInternalTaskMarker(userTask.getMapObject());
  }

  @Override
  public void onTaskChanged(UserTask userTask) {
    // Other task types are ignored and the current task stays.
    if (userTask instanceof AnchoredMapObject) {
      this.userTask = (AnchoredMapObject) userTask;
      showTask();
    }
  }

  @Override
  public void stop() {
    // Only clears the route; listeners hear about the end through the route callback, if one is
    // active.
    fragment.getMapView().clearRoute();
  }

  private void startRouteFrom(SteerLocation anchor) {
    startNavigationRoute(new Route2.Builder()
            .setDestination(anchor)
            .setReroutable(SdkConfig.getInstance().isAutoStart())
            .build());
  }

  @Override
  public void start() {
    for (UserTaskListener listener : listeners) {
      listener.onUserTaskResponse(userTask, "STARTED");
    }
    showTask();
  }

  private void startNavigationRoute(Route2 route) {
    navigating = true;
    // Mode 0 shows the route preview, any other mode starts navigation.
    int navigationMode = fragment.getArguments().getInt("ARGUMENT_NAVIGATION_MODE", 0);
    MapListenerAdapter listener = createNavigationCallback(route);
    if (navigationMode == 0) {
      fragment.getMapView().startPreview(route, listener);
    } else {
      fragment.getMapView().startNavigation(route, listener);
    }
  }

  @Override
  public boolean isInside(LatLng latLng) {
    // Any position counts as inside while navigating.
    return navigating;
  }

  @Override
  public void addListener(UserTaskListener listener) {
    if (listener != null) {
      listeners.add(listener);
    }
  }

  private MapListenerAdapter createNavigationCallback(Route2 route) {
    return new MapListenerAdapter() {
      @Override
      public void onCameraChanged(ItemProvider result) {
        if (fragment.getMapView().isPreviewing()) {
          // Stores the mode that is actually shown, so a later startNavigationRoute opens the same
          // one.
          fragment.getArguments().putInt("ARGUMENT_NAVIGATION_MODE", 0);
          if (navigationListener != null)
            navigationListener.onNavigationPreviewAppeared();
        } else {
          fragment.getArguments().putInt("ARGUMENT_NAVIGATION_MODE", 1);
          fragment.removeSelectionIfAny();
          if (navigationListener != null)
            navigationListener.onNavigationStarted();
        }
      }

      @Override
      public void onStart() {
        navigating = false;
        // Both arguments are removed so a finished task and its mode are not picked up again.
        fragment.getArguments().remove("ARGUMENT_NAVIGATION_TASK");
        fragment.getArguments().remove("ARGUMENT_NAVIGATION_MODE");
        fragment.removeSelectionIfAny();
        if (navigationListener != null)
          navigationListener.onNavigationEnded();
        for (UserTaskListener listener : listeners) {
          if (destinationReached) {
            listener.onUserTaskResponse(userTask, "COMPLETED");
          } else {
            listener.onUserTaskResponse(userTask, "CANCELLED");
          }
        }
        fragment.cleanupInternalUserTask(userTask.getMapObject());
      }

      @Override
      public void onTap(Waypoint waypoint) {
        Logger.write("[ SMART ]", "Waypoint reached: " + waypoint);
        // A waypoint not in the list gives -1, which makes the first waypoint the next target when
        // the list is not empty.
        int index = route.waypoints.indexOf(waypoint);
        if (index < route.waypoints.size() - 1) {
          // Set next destination as target.
          Waypoint next = route.waypoints.get(index + 1);
          fragment.getMapView().setNextWaypoint(next);
        }
      }

      @Override
      public void onStop() {
        if (navigationListener != null)
          navigationListener.onNavigationDestinationReached();
        // Must be set before clearRoute, which may end navigation and read this flag.
        destinationReached = true;
        fragment.getMapView().clearRoute();
      }

      @Override
      public void onLayerChanged(RouteException exception) {
        // Unlike the end path, failure leaves the internal task in place and only reports ERROR.
        navigating = false;
        if (navigationListener != null) {
          navigationListener.onNavigationFailed("ROUTE_NOT_FOUND");
        }
        for (UserTaskListener listener : listeners) {
          listener.onUserTaskResponse(userTask, "ERROR");
        }
      }
    };
  }
}
