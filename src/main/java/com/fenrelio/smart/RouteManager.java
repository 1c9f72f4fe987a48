/*
 * Coordinates route navigation across an ordered list of waypoints, with one RouteSession per
 * waypoint. start() builds the sessions, either directly from the plan or after resolving waypoint
 * groups. It then starts routing from a fixed origin, from the secondary engine's location or from
 * the first location update. Sessions report back through the callback methods; once no session is
 * still routing, the first unreached one becomes current, and its steps combined with the others
 * form one route that is turned into map features and reported to the NavigationCallbacks. Later
 * locations go to the current session or the listener, and setVisible tears all state down.
 */
package com.fenrelio.smart;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

final class RouteManager
    implements NavigationView, PositioningListener {

  private static final String TAG = "[ROUTING]";

  /**
   * Returned as the only task and as the selected object whenever isHandled() is true, and as the
   * selected object when there is no current session.
   */
  private static final GeoFeature placeholderStep =
      new NullRoute();

  // never assigned, so the checks on it never throw
  @Nullable private EmptyMarker pendingRoute;

  private final Context context;

  /**
   * routing marks an active request, rerouting means the app took over rerouting, and firstRoute
   * means the next location starts routing.
   */
  private boolean routing = false;
  private boolean rerouting = false;
  private boolean firstRoute = true;
  @Nullable private RouteProvider route;
  @Nullable private Route2 plan;
  @Nullable private MarkerStyleFactory options = null;
  @Nullable private RouteProgress request;
  /**
   * Features from the last createFeatures call, kept so they can be handed back to
   * onFeaturesUpdated before they are replaced.
   */
  private final List<TimedTask> segments =
      new ArrayList<>();
  @Nullable private NavigationView.RouteListener routeListener = null;
  @Nullable private NavigationView.NavigationCallbacks routeCallback;
  private final ArrayList<GeoFeature> steps =
      new ArrayList<>();
  @Nullable private ItemProvider routeProvider = null;

  private List<Waypoint> waypointList;
  private final List<RouteSession> waypoints =
      new ArrayList<>();
  @Nullable private RouteSession currentWaypoint = null;
  private boolean handled = false;

  RouteManager(Context context){
    this.context = context;
  }

  /**
   * The first location, when not rerouting, starts routing from that point; every other location
   * is only forwarded.
   */
  private void onLocationUpdate(SteerLocation location){
    if(!firstRoute || rerouting){
      forwardLocation(location);
      return;
    }
    firstRoute = false;
    if(pendingRoute != null) {
      throw new NullPointerException();
    }
    assignLocations(location);
    startWaypointRouting();
  }

  /**
   * Cancels the outgoing session's request before switching.
   */
  private void switchCurrentWaypoint(RouteSession waypoint){
    if (currentWaypoint != null) {
      currentWaypoint.cancelRequest();
    }
    currentWaypoint = waypoint;
  }

  /**
   * Any session other than the last one counts, including one not in the list (index -1); with
   * three sessions, indexes 0 and 1 are intermediate.
   */
  private boolean isIntermediate(RouteSession waypoint) {
    int index = waypoints.indexOf(waypoint);
    return index != waypoints.size()-1;
  }

  private void checkRerouteHandler() {

    Route2 route = request.getRoute();
    // A true answer means the app handles rerouting, which also stops locations from reaching the
    // current session.
    rerouting = routeCallback.shouldReroute(route);
    if(rerouting){
      Logger.write(TAG,"rerouting handled by the APP: " + this);
    } else{
      Logger.write(TAG,"rerouting handled by the SDK: " + this);
    }
  }

  /**
   * Emptying the list means the next createFeatures result starts from nothing.
   */
  private void flushSegments() {
    routeListener.onFeaturesUpdated(segments);
    segments.clear();
  }

  /**
   * Concatenates the steps of each unreached session that has a route, each followed by a waypoint
   * step that is marked final when its location is at zero distance from the plan destination; a
   * JSONException from Route yields null.
   */
  private RouteProvider buildRoute(){

    List<GeoFeature> list = new ArrayList<>();
    for(RouteSession finder : waypoints){
      if (!finder.isDestinationReached()) {
        if (finder.getRoute() != null) {
          list.addAll(finder.getRoute().getSteps());
          GeoFeature step = new RouteWaypoint(finder.getWaypoint(),
              plan.destination
                  .distanceTo(finder.getWaypoint().getLocation()) == 0, plan.name);
          list.add(step);
        }
      }
    }
    try{
      if(Logger.isEnabled()){
        Logger.write(TAG, "Route Steps:");
        for(GeoFeature step : list){
          Logger.write(TAG, "... " + step);
        }
      }
      return new Route(plan.destination, list);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Every waypoint gets the navigation strategy, then the current one is overwritten with the
   * layout strategy, so currentWaypoint must be set first.
   */
  private HashMap<Waypoint, MarkerStyleFactory> buildSegmentMap() {
    HashMap<Waypoint, MarkerStyleFactory> map =
        new HashMap<>();
    for(RouteSession router : waypoints){
      map.put(router.getWaypoint(), plan.navigationStrategy);
    }
    map.put(currentWaypoint.getWaypoint(), plan.layoutStrategy);

    return map;
  }

  /**
   * With neither a fixed origin nor an active engine, routing waits for the first onLocation call
   * while firstRoute is still true.
   */
  private void startRouting(){
    if(plan.origin != null){
      firstRoute = false;
      assignLocations(plan.origin);
      startWaypointRouting();
    } else if(SdkController.getSecondaryEngine().isActive()){
      onLocationUpdate(SdkController.getSecondaryEngine().getLocation());
    }
  }

  private void createWaypoints(){
    if (waypointList.isEmpty()) {
      Logger.write("[ ERROR ]", "No Waypoints added, cannot route");
    }
    // An empty list only logs, and no sessions are created.
    for (int i = 0; i < waypointList.size(); i++) {
      RouteSession tracker = new RouteSession(waypointList.get(i));
      tracker.setTrackingWindow(plan.goalDistanceThreshold,
          plan.rerouteThreshold);
      tracker.setStepTracking(plan.reroutable);
      // no retries when the route starts from a fixed origin
      tracker.setMaxRetries(plan.origin == null ? plan.retryCount : 0);
      waypoints.add(tracker);
    }
  }

  private void startWaypointRouting() {

    for (RouteSession tracker : waypoints) {
      if (tracker.isDestinationReached()) {
        continue;
      }
      tracker.startRouting(context, plan, this);
    }
  }

  /**
   * Called once every session has stopped routing.
   */
  private void onRouteResolved() {

    findCurrentWaypoint();

    if(routeCallback != null){
      if(currentWaypoint != null) {
        handled = false;
        updateRoute();
        routeCallback.onRouteReady(plan,
            routeProvider,
            currentWaypoint.getCurrentStep());
      }else{
        routeCallback.onError(plan,
            new RouteException(
                "WaypointRouteFinder failed to resolve current route: "
                    + waypoints));
      }
    }
  }

  /**
   * If every session is already reached, currentWaypoint keeps its previous value.
   */
  private void findCurrentWaypoint() {
    for(RouteSession finder : waypoints){
      if (!finder.isDestinationReached()) {
        currentWaypoint = finder;
        break;
      }
    }
  }

  /**
   * Old features are flushed before the new route is built, and steps and the provider are
   * replaced together.
   */
  private void updateRoute() {

    flushSegments();

    route = buildRoute();
    segments.addAll(routeListener.createFeatures(
        route,
        request,
        buildSegmentMap(),
        options));
    steps.clear();
    steps.addAll(route.getSteps());
    routeProvider = createRouteProvider(
        waypoints.get(0).getLocation(),
        route);
    // A preview waits for accept() before the session starts tracking.
    if(!request.isPreview()){
      currentWaypoint.beginTracking();
    } else{
      Logger.write(TAG, "Waiting for route to be accepted...");
    }
  }

  @Override
  public void start(RouteProgress request,
                    MarkerStyleFactory layoutStrategy,
                    NavigationView.RouteListener routeListener,
                    NavigationView.NavigationCallbacks routeCallback){

    // A running request is torn down without notifying its onCancel.
    if (this.routing) {
      setVisible(false);
    }
    this.routeCallback = routeCallback;
    this.routeListener = routeListener;
    this.request = request;
    Route2 field = request.getRoute();
    plan = field;
    routing = true;
    firstRoute = true;
    options = layoutStrategy;
    currentWaypoint = null;

    if (field.waypointGroups.size() == 0) {
      waypointList = plan.waypoints;
      createWaypoints();
      startRouting();

    // requires a resolve process to resolve routes
    } else {
      // firstRoute stays false while groups resolve, so location updates during that time are only
      // forwarded; afterwards the destination is appended as the last waypoint.
      firstRoute = false;
      new RouteResolver(context).resolveRoutes(
          plan.origin != null ?
              plan.origin
              : SdkController.getSecondaryEngine().getLocation(),
          plan.waypointGroups, resolvedList -> {
            waypointList = resolvedList;
            waypointList.add(new Waypoint(plan.destination));
            createWaypoints();
            firstRoute = true;
            startRouting();
          });
    }
  }

  @Override
  public boolean isNavigating() {
    return request.isPreview();
  }

  @Nullable
  @Override
  public Route2 getRouteRequest() {
    return plan;
  }

  /**
   * Returns a new list, so callers cannot change the stored steps.
   */
  @Override
  public ArrayList<GeoFeature> getTasks() {
    ArrayList<GeoFeature> list =
        new ArrayList<>();
    if(isHandled()){
      list.add(placeholderStep);
    } else {
      list.addAll(steps);
    }
    return list;
  }

  public boolean isHandled(){
    return handled;
  }

  @Override
  public String toString() {
    return SdkUtils.describeObject(this, "plan=" + plan);
  }

  /**
   * Nothing is forwarded before any features exist; with a fixed origin the location skips the
   * session and goes straight to the listener.
   */
  private void forwardLocation(SteerLocation location) {
    if (!segments.isEmpty()) {
      if(plan.origin == null && !isHandled() && currentWaypoint != null
          && !request.isPreview()
          && !rerouting){
        currentWaypoint.recordLocation(location);
      } else if (plan.origin != null) {
        routeListener.onLocationUpdate(location);
      }
    }
  }

  @Nullable
  @Override
  public Guidance getCameraState() {
    return !isHandled() && currentWaypoint != null ?
        currentWaypoint.getProgress() : null;
  }

  /**
   * Assigns start locations to all waypoints that have not been reached:
   * the first one gets the given location, each following one the
   * location of the previous waypoint.
   */
  private void assignLocations(SteerLocation startLocation) {
    // For example, with sessions A (reached), B and C, B starts at startLocation and C at B's
    // waypoint location.
    List<RouteSession> finders = new ArrayList<>();
    for(RouteSession tracker : waypoints){
      if(!tracker.isDestinationReached()){
        finders.add(tracker);
      }
    }

    for(int i = 0; i < finders.size(); i++){
      SteerLocation locationToAssign = i == 0 ? startLocation
          : finders.get(i-1).getWaypoint().getLocation();
      finders.get(i).setLocation(locationToAssign);
    }
  }

  @Override
  public void onStop(RouteSession tracker) {

    // Only the last session to stop gets past this loop and resolves the route.
    for(RouteSession t : waypoints){
      if(t.isRouting()){
        return;
      }
    }
    onRouteResolved();
  }

  @Override
  public void onRerouteNeeded(RouteSession tracker) {
    Logger.write(TAG, "reroute recommended: " + tracker);
    checkRerouteHandler();
    // When the SDK handles the reroute, or there is no engine location, setting the flag makes the
    // next location restart routing.
    if (SdkController.getSecondaryEngine().getLocation() == null
        || !rerouting) {
      onFlagChanged(tracker,true);
    }
  }

  @Override
  public void onFeatureDeselected(RouteSession tracker,
                                  GeoFeature step){

    Logger.write(TAG, "step entered: " + step);

    routeCallback.onStepEntered(plan,
        step);
  }

  @Override
  public boolean isPreviewing() {
    return routing;
  }

  @Override
  public GeoFeature getSelectedMapObject() {
    return !isHandled() && currentWaypoint != null ?
        currentWaypoint.getCurrentStep() : placeholderStep;
  }

  /**
   * After onRouteReady, the new features are appended, the previous ones are handed to
   * onFeaturesUpdated and removed, leaving only the new ones.
   */
  @Override
  public synchronized void accept(RouteProgress request, MarkerStyleFactory style,
                                  NavigationView.NavigationCallbacks routeCallback) {
    Logger.write(TAG, "accept: " + request.getRoute());

    if (currentWaypoint != null) {
      this.request = request;
      this.routeCallback = routeCallback;
      routeCallback.onRouteReady(plan, routeProvider,
          currentWaypoint.getCurrentStep());

      options = style;

      List<TimedTask> segmentsBackUp = new ArrayList<>();
      segmentsBackUp.addAll(segments);
      segments.addAll(routeListener.createFeatures(
          route, request,
          buildSegmentMap(), options));
      routeListener.onFeaturesUpdated(segmentsBackUp);
      segments.removeAll(segmentsBackUp);

      currentWaypoint.beginTracking();
    } else{
      if(this.routeCallback != null){
        this.routeCallback.onError(plan,
            new RouteException(
                "WaypointRouteFinder failed to accept route. Debug data: "
                    + "1=" + routing + ", "
                    + "2=" + isHandled() + ", "
                    + "3=" + rerouting + ", "
                    + "4=" + handled + ", "
                    + "5=" + isNavigating() + ", "
                    + "6=" + waypoints));
      }
    }
  }

  @Override
  public void onLocation(SteerLocation location) {
    onLocationUpdate(location);
  }

  /**
   * Sessions are matched by identity; the matched one becomes current, start locations are
   * reassigned from the engine's location, and unreached sessions route again.
   */
  @Override
  public void removeWaypoint(Waypoint waypoint) {
    for(RouteSession tracker : waypoints){
      if(tracker.getWaypoint() == waypoint){
        SteerLocation location = SdkController.getSecondaryEngine()
            .getLocation();
        if(currentWaypoint != null
            && waypoint == currentWaypoint.getWaypoint()){
          currentWaypoint.resetArrival();
        }

        assignLocations(location);
        switchCurrentWaypoint(tracker);
        startWaypointRouting();
      }
    }
  }

  @Override
  public void onArrived(RouteSession tracker) {
    if(isIntermediate(tracker)){
      Logger.write(TAG, "waypoint reached: " + tracker.getWaypoint());
      routeCallback.onWaypointReached(tracker.getWaypoint());
    } else{
      Logger.write(TAG, "destination reached: " + plan);
      routeCallback.onDestinationReached(plan);
    }
  }

  /**
   * The request is updated with the engine's location before the route is rebuilt and onRerouted
   * is sent.
   */
  @Override
  public void onFeatureSelected(RouteSession tracker,
                                GeoFeature feature) {
    handled = false;

    request.update(SdkController.getSecondaryEngine().getLocation());
    updateRoute();
    routeCallback.onRerouted(plan,
        routeProvider, feature);
  }

  @Override
  public void onFlagChanged(RouteSession tracker,
                            boolean value) {
    firstRoute = value;
  }

  @Override
  public void onLocationChanged(RouteSession tracker,
                                SteerLocation location) {
    routeListener.onLocationUpdate(location);
  }

  @Override
  public void onStateChanged(RouteSession tracker,
                             RouteException exception){
    // The error is reported first, then all state is cleared without an onCancel.
    routeCallback.onError(plan,
        exception);
    setVisible(false);
  }

  @Override
  public void onRouteChanged(RouteSession tracker,
                             Guidance progress){
    routeCallback.onGuidanceUpdated(plan, progress);
  }

  /**
   * Resets every session and all routing flags; plan and request are kept, and onCancel is sent
   * only when visible is true.
   */
  @Override
  public void setVisible(boolean visible) {

    for(RouteSession tracker : waypoints){
      tracker.reset();
    }

    rerouting = false;
    routing = false;
    firstRoute = false;
    handled = false;
    steps.clear();
    routeProvider = null;
    currentWaypoint = null;
    waypoints.clear();
    if(pendingRoute != null){
      throw new NullPointerException();
    }

    if(routeListener != null){
      flushSegments();
    }
    routeListener = null;


    if(visible && routeCallback != null){
      routeCallback.onCancel();
    }
    routeCallback = null;
  }

  @Nullable
  @Override
  public ItemProvider getRouteState() {
    return routeProvider;
  }

  private ItemProvider createRouteProvider(SteerLocation start,
                                                  RouteProvider route){
    // Each getItems call returns a new one-element list holding the route it was created with.
    return new ItemProvider() {
      @Override
      public List<RouteProvider> getItems() {
        List<RouteProvider> list = new ArrayList<>();
        list.add(route);
        return list;
      }
    };
  }
}
