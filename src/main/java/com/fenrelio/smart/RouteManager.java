package com.fenrelio.smart;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Routes through a list of waypoints, each with its own tracker; a route combines the steps of all
 * trackers not yet arrived.
 */
final class RouteManager
    implements NavigationView, PositioningListener {

  private static final String TAG = "[ROUTING]";

  private static final GeoFeature placeholderStep =
      new NullRoute();

  // never assigned, so the checks on it never throw
  @Nullable private EmptyMarker pendingRoute;

  private final Context context;

  private boolean routing = false;
  private boolean rerouting = false;
  private boolean firstRoute = true;
  @Nullable private RouteProvider route;
  @Nullable private Route2 plan;
  @Nullable private MarkerStyleFactory options = null;
  @Nullable private RouteProgress request;
  private final List<TimedTask> segments =
      new ArrayList<>();
  @Nullable private NavigationView.RouteListener routeListener = null;
  @Nullable private NavigationView.NavigationCallbacks routeCallback;
  private final ArrayList<GeoFeature> steps =
      new ArrayList<>();
  @Nullable private ItemProvider routeProvider = null;

  private List<Waypoint> waypointList;
  private final List<WaypointTracker> waypoints =
      new ArrayList<>();
  @Nullable private WaypointTracker currentWaypoint = null;
  private boolean handled = false;

  RouteManager(Context context){
    this.context = context;
  }

  private void onLocationUpdate(SteerLocation location){
    // Only the first location of a route triggers routing; later ones, or any while the app
    // handles rerouting, are forwarded to the tracker.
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

  private void switchCurrentWaypoint(WaypointTracker waypoint){
    if (currentWaypoint != null) {
      currentWaypoint.cancelRequest();
    }
    currentWaypoint = waypoint;
  }

  private boolean isIntermediate(WaypointTracker waypoint) {
    int index = waypoints.indexOf(waypoint);
    // A waypoint not found gives -1 and also counts as intermediate, except when the list is
    // empty.
    return index != waypoints.size()-1;
  }

  private void checkRerouteHandler() {

    Route2 route = request.getRoute();
    // The callback decides whether the app reroutes itself; request and routeCallback must be set.
    rerouting = routeCallback.handlesRerouting(route);
    if(rerouting){
      AppLog.write(TAG,"rerouting handled by the APP: " + this);
    } else{
      AppLog.write(TAG,"rerouting handled by the SDK: " + this);
    }
  }

  private void flushSegments() {
    routeListener.removeSegments(segments);
    segments.clear();
  }

  private RouteProvider buildRoute(){

    List<GeoFeature> list = new ArrayList<>();
    for(WaypointTracker finder : waypoints){
      if (!finder.isArrived()) {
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
      if(AppLog.isEnabled()){
        AppLog.write(TAG, "Route Steps:");
        for(GeoFeature step : list){
          AppLog.write(TAG, "... " + step);
        }
      }
      return new Route(plan.destination, list);
    } catch (JSONException e) {
      e.printStackTrace();
      // Returns null when building fails; updateRoute then throws on route.getSteps().
      return null;
    }
  }

  private HashMap<Waypoint, MarkerStyleFactory> buildSegmentMap() {
    HashMap<Waypoint, MarkerStyleFactory> map =
        new HashMap<>();
    for(WaypointTracker router : waypoints){
      map.put(router.getWaypoint(), plan.navigationStrategy);
    }
    // The current waypoint gets the layout strategy and overrides the navigation strategy set
    // above; currentWaypoint must not be null.
    map.put(currentWaypoint.getWaypoint(), plan.layoutStrategy);

    return map;
  }

  private void startRouting(){
    if(plan.origin != null){
      firstRoute = false;
      assignLocations(plan.origin);
      startWaypointRouting();
    } else if(PositioningEngines.getSecondaryEngine().hasLocation()){
      onLocationUpdate(PositioningEngines.getSecondaryEngine().getLocation());
    }
  }

  private void createWaypoints(){
    // An empty list is only logged; no trackers are made and nothing is routed.
    if (waypointList.isEmpty()) {
      AppLog.write("[ ERROR ]", "No Waypoints added, cannot route");
    }
    for (int i = 0; i < waypointList.size(); i++) {
      WaypointTracker tracker = new WaypointTracker(waypointList.get(i));
      tracker.setTrackingWindow(plan.goalDistanceThreshold,
          plan.rerouteThreshold);
      tracker.setStepTracking(plan.reroutable);
      // no retries when the route starts from a fixed origin
      tracker.setMaxRetries(plan.origin == null ? plan.retryCount : 0);
      waypoints.add(tracker);
    }
  }

  private void startWaypointRouting() {

    for (WaypointTracker tracker : waypoints) {
      if (tracker.isArrived()) {
        continue;
      }
      tracker.startRouting(context, plan, this);
    }
  }

  /**
   * Runs once every tracker has stopped routing; the first waypoint not arrived becomes current.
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

  private void findCurrentWaypoint() {
    for(WaypointTracker finder : waypoints){
      if (!finder.isArrived()) {
        currentWaypoint = finder;
        break;
      }
    }
  }

  private void updateRoute() {

    flushSegments();

    route = buildRoute();
    segments.addAll(routeListener.createSegments(
        route,
        request,
        buildSegmentMap(),
        options));
    steps.clear();
    steps.addAll(route.getSteps());
    routeProvider = createRouteProvider(
        waypoints.get(0).getLocation(),
        route);
    // In preview mode tracking waits for accept.
    if(!request.isPreview()){
      currentWaypoint.beginTracking();
    } else{
      AppLog.write(TAG, "Waiting for route to be accepted...");
    }
  }

  @Override
  public void start(RouteProgress request,
                    MarkerStyleFactory layoutStrategy,
                    NavigationView.RouteListener routeListener,
                    NavigationView.NavigationCallbacks routeCallback){

    // A running route is torn down first; setVisible(false) does not call onCancel.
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
      // firstRoute is off while routes are resolved so location updates are forwarded rather than
      // starting routing, and set back when the resolved list comes in.
      firstRoute = false;
      new RouteResolver(context).resolveRoutes(
          plan.origin != null ?
              plan.origin
              : PositioningEngines.getSecondaryEngine().getLocation(),
          plan.waypointGroups, resolvedList -> {
            waypointList = resolvedList;
            // The plan destination is added as the final waypoint after the resolved ones.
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

  private void forwardLocation(SteerLocation location) {
    if (!segments.isEmpty()) {
      if(plan.origin == null && !isHandled() && currentWaypoint != null
          && !request.isPreview()
          && !rerouting){
        currentWaypoint.recordLocation(location);
      } else if (plan.origin != null) {
        routeListener.updateLocation(location);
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
    List<WaypointTracker> finders = new ArrayList<>();
    for(WaypointTracker tracker : waypoints){
      if(!tracker.isArrived()){
        finders.add(tracker);
      }
    }

    for(int i = 0; i < finders.size(); i++){
      // Example: with trackers A, B, C not yet arrived, A starts from startLocation, B from A's
      // location, C from B's.
      SteerLocation locationToAssign = i == 0 ? startLocation
          : finders.get(i-1).getWaypoint().getLocation();
      finders.get(i).setLocation(locationToAssign);
    }
  }

  @Override
  public void onStop(WaypointTracker tracker) {

    // Routing resolves only after the last tracker stops; earlier calls return early.
    for(WaypointTracker t : waypoints){
      if(t.isRouting()){
        return;
      }
    }
    onRouteResolved();
  }

  @Override
  public void onFinish(WaypointTracker tracker) {
    AppLog.write(TAG, "reroute recommended: " + tracker);
    checkRerouteHandler();
    // Without a current location, or when the SDK handles rerouting, firstRoute is set so the next
    // location starts a new route.
    if (PositioningEngines.getSecondaryEngine().getLocation() == null
        || !rerouting) {
      onFlagChanged(tracker,true);
    }
  }

  @Override
  public void onFeatureDeselected(WaypointTracker tracker,
                                  GeoFeature step){

    AppLog.write(TAG, "step entered: " + step);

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

  @Override
  public synchronized void accept(RouteProgress request, MarkerStyleFactory style,
                                  NavigationView.NavigationCallbacks routeCallback) {
    AppLog.write(TAG, "accept: " + request.getRoute());

    if (currentWaypoint != null) {
      this.request = request;
      this.routeCallback = routeCallback;
      routeCallback.onRouteReady(plan, routeProvider,
          currentWaypoint.getCurrentStep());

      options = style;

      // New segments are created before the old ones are removed, so the route stays on screen
      // during the swap.
      List<TimedTask> segmentsBackUp = new ArrayList<>();
      segmentsBackUp.addAll(segments);
      segments.addAll(routeListener.createSegments(
          route, request,
          buildSegmentMap(), options));
      routeListener.removeSegments(segmentsBackUp);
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

  @Override
  public void removeWaypoint(Waypoint waypoint) {
    for(WaypointTracker tracker : waypoints){
      // Matched by identity, not equals.
      if(tracker.getWaypoint() == waypoint){
        SteerLocation location = PositioningEngines.getSecondaryEngine()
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
  public void onStart(WaypointTracker tracker) {
    if(isIntermediate(tracker)){
      AppLog.write(TAG, "waypoint reached: " + tracker.getWaypoint());
      routeCallback.onWaypointReached(tracker.getWaypoint());
    } else{
      AppLog.write(TAG, "destination reached: " + plan);
      routeCallback.onDestinationReached(plan);
    }
  }

  @Override
  public void onFeatureSelected(WaypointTracker tracker,
                                GeoFeature feature) {
    handled = false;

    request.update(PositioningEngines.getSecondaryEngine().getLocation());
    updateRoute();
    routeCallback.onFeatureSelected(plan,
        routeProvider, feature);
  }

  @Override
  public void onFlagChanged(WaypointTracker tracker,
                            boolean value) {
    // Setting this to true makes the next location update restart routing from that location.
    firstRoute = value;
  }

  @Override
  public void onLocationChanged(WaypointTracker tracker,
                                SteerLocation location) {
    routeListener.updateLocation(location);
  }

  @Override
  public void onStateChanged(WaypointTracker tracker,
                             RouteException exception){
    routeCallback.onError(plan,
        exception);
    setVisible(false);
  }

  @Override
  public void onRouteChanged(WaypointTracker tracker,
                             Guidance progress){
    routeCallback.onProgress(plan, progress);
  }

  @Override
  public void setVisible(boolean visible) {

    // Trackers are reset before the list is cleared; segments are only flushed when a listener is
    // still set.
    for(WaypointTracker tracker : waypoints){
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


    // onCancel is sent only when visible is true.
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
