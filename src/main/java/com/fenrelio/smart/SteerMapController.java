/*
 * Wraps a Mapbox map for the indoor SDK and links location updates, floor selection and camera
 * moves. Locations from SdkController's secondary engine go into onLocationUpdate. From there they
 * reach the MapControllerListener and the FloorController, which handles levels, highlights and
 * camera tracking. Each programmatic camera move stops tracking, and the camera-idle listener
 * resumes it. Follow and heading modes decide whether the camera chases the user and which bearing
 * it uses. The provider broadcast receiver is registered in the constructor. attachMapListeners
 * and destroy add and remove the map listeners, and setStyleUrl must finish loading before the
 * GeoJSON sources can be fed.
 */
package com.fenrelio.smart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

final class SteerMapController {

    /**
     * All map access goes through this provider, so every call runs the runtime guard check first.
     */
    private interface MapProvider {
        MapboxMap get();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds this controller, so
     * every posted runnable runs on that thread.
     */
    private final Handler handler = new Handler();
    private final MapProvider mapProvider;
    private final Context context;
    private final MapConfig config;
    private final SdkConfig routeSession;
    private final MapControllerListener listener;
    /**
     * Set only by applyLocationEnabled. attachMapListeners and the provider receiver read it to
     * decide whether to reattach the location callback.
     */
    private boolean locationEnabled = false;
    /**
     * Cleared when the first location whose source contains "fake" arrives.
     */
    private boolean followLocation = true;
    private final MarkerStyleFactory defaultLayerProvider = new RouteStyleProvider();
    /**
     * While null, the first pass of click handling is skipped.
     */
    private List<FeatureFilter> clickFilters = null;

    private MapboxMap.OnMapClickListener mapClickListener = null;
    private final MarkerFinder featureQueryHelper;
    private final LiveSubscriber geoJsonBridge;
    /**
     * Consulted in insertion order during the second click pass. The first listener that returns
     * true ends the search.
     */
    private final List<MapboxMap.OnMapClickListener> clickListeners = new ArrayList<>();

    private FollowMode followMode = FollowMode.NORMAL;
    private HeadingMode headingMode = HeadingMode.NORMAL;
    /**
     * True only while headingMode is HEADING. While it is set, animateToLocation uses fixedBearing
     * instead of the location's bearing.
     */
    private boolean headingActive = false;
    private float fixedBearing = 0.0f;
    private FloorController cameraController = null;

    /**
     * Never null, because setPositionStyle replaces null with the defaults. A change takes effect
     * on the next startLocationUpdates.
     */
    private LocationRequestOptions positionStyle = LocationRequestOptions.create();
    private final Dispatcher regionTracker;
    private final LocationCallback locationCallback;

    /**
     * These padding values are applied only in setCameraPosition, through withPadding.
     */
    private int paddingLeft = 0;
    private int paddingTop = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;
    /**
     * The last location source seen. A valid location from a different source fires
     * onStyleChanged.
     */
    private String lastProvider = "";

    private final boolean debugLogging;

    /**
     * routeSession must be non-null here, because getDebugFlags is called on it below.
     */
    SteerMapController(Context context,
                       final MapboxMap map,
                       MapConfig config,
                       SdkConfig routeSession,
                       MapControllerListener listener) {
        this.context = context;
        this.config = config;
        this.routeSession = routeSession;
        this.listener = listener;

        //disable tilt gesture
        map.getUiSettings().setTiltGesturesEnabled(false);
        // Caps zoom at 21. setMaxZoom can change this later.
        map.setMaxZoomPreference(21);

        mapProvider = () -> {
            if (RuntimeGuard.isCompromised()) {
                throw new UnauthorizedApiAccessRuntimeException();
            }
            return map;
        };

        // The helpers receive this controller before the constructor ends. Field initializers such
        // as providerReceiver and the map listeners have already run, because Java runs them
        // before the constructor body.
        featureQueryHelper = new MarkerFinder(this);
        mapClickListener = createClickListener();
        locationCallback = createLocationListener();
        cameraController = createCameraController(this);
        geoJsonBridge = new LiveSubscriber(createGeoJsonCallback());
        regionTracker = new Dispatcher(createRegionCallback());
        // The receiver is registered here but removed only by unregisterReceiver, not by destroy.
        registerLocationReceiver(context);
        debugLogging = FlagUtils.isVerboseMapAnimations(routeSession.getDebugFlags());
        if(debugLogging) {
            map.addOnCameraMoveCancelListener(() -> Logger.logWarning("Camera animation was canceled!"));
            map.addOnCameraIdleListener(() -> Logger.logDebug("Camera is idle"));
        }
    }

    private void unregisterLocationReceiver() {
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(providerReceiver);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Builds the FloorController that owns camera tracking and floor state. A level change is
     * posted to the handler, then selects the floor and enables location in the listener. Leaving
     * scope disables location at once, without posting.
     */
    private FloorController createCameraController(SteerMapController controller) {
        FloorController.FloorControllerListener listener = new FloorController.FloorControllerListener() {

            @Override
            public void onLevelChanged(IndoorLevel level, boolean reset) {
                SteerMapController.this.handler.post(() -> {
                    onFloorSelected(level, reset);
                    SteerMapController.this.listener.setLocationEnabled(true);
                });
            }

            @Override
            public void onOutOfScope() {
                SteerMapController.this.listener.setLocationEnabled(false);
            }
        };

        // Each helper gets the outer controller, so helpers reach the map through the guarded
        // provider.
        FloorController controller2 = new FloorController(listener);
        controller2.setMapHelper(new LayerFilterManager(controller));
        controller2.setBuildingSource(new BuildingSelector(controller));
        controller2.setLevelChanger(new AnnotationManager(controller));

        return controller2;
    }
    
    private void onCameraAnimationCanceled() {
        if(debugLogging) {
            Logger.logDebug("Camera animation canceled");
        }
    }

    private void onCameraAnimationStarted() {
        if(debugLogging) {
            Logger.logDebug("Camera animation started");
            // Camera start logging also prints the call stack, which shows who triggered the move.
            Logger.printCallStack();
        }
    }

    /**
     * Detaches the location callback and removes the listener from both the SDK and the
     * FloorController's overlay listeners. startLocationUpdates below is its exact mirror.
     */
    private void stopLocationUpdates() {
        SdkController.getSecondaryEngine()
                .removeListener(locationCallback);

        SdkController.removeListener(listener);
        removeUiListener(listener);
    }

    private void startLocationUpdates() {
        SdkController.getSecondaryEngine()
                .attach(positionStyle, locationCallback);

        SdkController.addListener(listener);
        addUiListener(listener);
    }

    /**
     * Undoes attachMapListeners. removeCallbacksAndMessages(null) drops every pending posted
     * runnable, including queued camera updates.
     */
    void destroy() {
        mapProvider.get().removeOnCameraIdleListener(cameraIdleListener);
        mapProvider.get().removeOnMoveListener(moveListener);
        mapProvider.get().removeOnMapClickListener(mapClickListener);
        handler.removeCallbacksAndMessages(null);

        stopLocationUpdates();

        if (cameraController != null) {
            cameraController.disableTracking();
        }
    }

    /**
     * Does nothing when there is no current position yet.
     */
    void refreshSelection() {
        SteerLocation location = cameraController.getCurrentPosition();
        if (location != null) {
            cameraController.focusBuildingLevel(location.getBuildingRef(), location.getFloorIndex());
        }
    }

    public List<Layer> getStyleLayers() {
        return mapProvider.get().getStyle().getLayers();
    }

    public MapConfig getConfig() {
        return config;
    }

    MapboxMap getMap() {
        return mapProvider.get();
    }

    public boolean isCompassEnabled() {
        return mapProvider.get().getUiSettings().isCompassEnabled();
    }

    public void centerOnSelection() {
        SteerLocation location = cameraController.getCurrentPosition();
        if (location != null) {
            moveToLocation(location);
        }
    }

    void resumeGeoJsonBridge() {
        geoJsonBridge.subscribe();
    }

    /**
     * Unsubscribes only under the same condition that made setStyleUrl subscribe: a custom map
     * style is set, or debug is enabled.
     */
    void pauseGeoJsonBridge() {
        if (config.getMapStyle() == null) {
            if (routeSession == null || !routeSession.isDebugEnabled()) {
                return;
            }
        }
        geoJsonBridge.unsubscribe();
    }

    void resetCameraController() {
        cameraController.focusActiveFloor();
    }

    void applyUiMargins() {

        // Base widget margins from dimension resources. The attribution sits at the left and
        // bottom margins, and the compass at the left, top and right margins.
        int margin_top = context.getResources().getDimensionPixelSize(R.dimen.map_widget_margin_top);
        int margin_bottom = context.getResources().getDimensionPixelSize(R.dimen.map_widget_margin_bottom);
        int margin_left = context.getResources().getDimensionPixelSize(R.dimen.map_widget_margin_left);
        int margin_compass_right = context.getResources().getDimensionPixelSize(R.dimen.map_widget_compass_margin_right);

        MapboxMap map = mapProvider.get();

        map.getUiSettings().setAttributionMargins(margin_left, 0, 0, margin_bottom);
        map.getUiSettings().setCompassMargins(margin_left, margin_top, margin_compass_right, 0);

        map.getUiSettings().setLogoEnabled(false);
        map.getUiSettings().setLogoEnabled(false);
    }

    /**
     * Location updates start here only when they were enabled earlier, because setLocationEnabled
     * may run before the map is attached.
     */
    void attachMapListeners() {
        if (locationEnabled) {
            startLocationUpdates();
        }

        mapProvider.get().addOnCameraIdleListener(cameraIdleListener);
        mapProvider.get().addOnMoveListener(moveListener);
        mapProvider.get().addOnMapClickListener(mapClickListener);
        cameraController.enableTracking();
    }

    private MapboxMap.OnMapClickListener createClickListener() {

        // Returning true tells Mapbox the click was consumed.
        return point -> {
            boolean clicked = false;
            // First pass: filter for specific features from picked point
            if (clickFilters != null) {
                MarkerHolder pick = featureQueryHelper.findMarker(point);
                if (pick != null) {
                    for (FeatureFilter each : clickFilters) {
                        // Each filter overwrites clicked, so only the last filter's result decides
                        // whether the second pass runs.
                        clicked = each.accept(pick);
                    }
                }
            }

            // Second pass: pick point
            if (!clicked) {
                for (MapboxMap.OnMapClickListener each : clickListeners) {
                    if (each.onMapClick(point)) {
                        return true;
                    }
                }
            }

            return false;
        };
    }

    private LiveSubscriber.LiveListener createGeoJsonCallback() {
        return new LiveSubscriber.LiveListener() {

            // s is a source id and s1 is its GeoJSON. The data is applied only when
            // isFloorAvailable reports that source, and the return value says whether it was
            // delivered.
            @Override
            public boolean shouldDeliver(String s, String s1) {
                if (isFloorAvailable(s)) {
                    GeoJsonSource src = (GeoJsonSource) Objects.requireNonNull(getSource(s));
                    src.setGeoJson(s1);
                    return true;
                }
                return false;
            }

            @Override
            public void onStatus(String s) {
                if (isFloorAvailable(s)) {
                    GeoJsonSource src = (GeoJsonSource) Objects.requireNonNull(getSource(s));
                    // A status event empties the source by setting an empty FeatureCollection.
                    src.setGeoJson(FeatureCollection.fromFeatures(new ArrayList<>()));
                }
            }
        };
    }

    /**
     * Resumes FloorController tracking whenever the camera settles. Every camera method below
     * calls stopTracking, so tracking pauses during a move and returns afterward.
     */
    private final MapboxMap.OnCameraIdleListener cameraIdleListener = () -> cameraController.resumeTracking();

    private final MapboxMap.OnMoveListener moveListener = new MapboxMap.OnMoveListener() {

        @Override
        public void onMoveBegin(MoveGestureDetector detector) {
            // A user drag always ends following and heading. setFollowMode and setHeadingMode
            // return early when the mode is already NORMAL.
            if (followMode != FollowMode.NORMAL) {
                setFollowMode(FollowMode.NORMAL);
            }

            setHeadingMode(HeadingMode.NORMAL);
            listener.onLocationStarted();
        }

        @Override
        public void onMove(MoveGestureDetector detector) {
          //nop
        }

        @Override
        public void onMoveEnd(MoveGestureDetector detector) {
           //nop
        }
    };

    public void setLocationEnabled(boolean visible) {
        applyLocationEnabled(visible);
    }

    void unregisterReceiver() {
        unregisterLocationReceiver();
    }

    void clearPendingTargets() {
        cameraController.onPause();
    }

    public CameraPosition getCameraPosition() {
        return mapProvider.get().getCameraPosition();
    }
    
    /*
     * Location provider
     */
    private final BroadcastReceiver providerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // WILL_CHANGE detaches from the current engine before the switch. CHANGED reattaches
            // through a fresh getSecondaryEngine call, but only when location is enabled, and
            // notifies the listener either way.
            if (intent.getAction().equals("com.fenrelio.sdk.STATUS_LOCATION_PROVIDER_WILL_CHANGE")) {
                // Location provider is about to change
                stopLocationUpdates();
            } else if (intent.getAction().equals("com.fenrelio.sdk.STATUS_LOCATION_PROVIDER_CHANGED")) {
                if (locationEnabled) {
                    startLocationUpdates();
                }
                listener.onProviderChanged();
            }
        }
    };

    /*
     * Location listener
     */
    private LocationCallback createLocationListener() {
        // The callback is passed through GeoCodec.transform, and the returned object is the one
        // attached and detached.
        return GeoCodec.getInstance().transform(new LocationCallback() {
            @Override
            public void onLocationAgeChanged(float ageSeconds) {
                // The accuracy circle grows with the age of the last location.
                cameraController.setAccuracyOverride(ageSeconds);
            }

            @Override
            public void onStart() {
                // A new session clears the FloorController's position and drops following.
                cameraController.clearPosition();
                setFollowMode(FollowMode.NORMAL);
            }

            @Override
            public void onLocationChanged(SteerLocation location) {
                SteerMapController.this.onLocationUpdate(location);
            }
        });
    }

    public void onLocationUpdate(SteerLocation location) {
        // Invalid locations are dropped before any listener or camera sees them.
        if (!location.isValid()) {
            return;
        }

        listener.onLocationChanged(location);

        // Example: sources A, A, B fire onStyleChanged on the first and third location only.
        if (!lastProvider.equals(location.getSource())) {
            lastProvider = location.getSource();
            listener.onStyleChanged(lastProvider);
        }

        // While navigation is ongoing (see setOverlayVisible), the camera is not moved by location
        // updates.
        if(!cameraController.isNavigationOngoing()) {
            updateCamera(location);
        }

        /*
         * Clear the flag on the first fake location
         */
        if (location.getSource().contains("fake") && followLocation) {
            followLocation = false;
        }
    }

    void setBuildingRef(String s) {
        cameraController.selectBuilding(s);
    }

    void setOverlayVisible(boolean visible) {
        // Setting true makes onLocationUpdate skip updateCamera until it is set back to false.
        cameraController.setNavigationOngoing(visible);
    }

    public void setTiltEnabled(boolean b) {
        mapProvider.get().getUiSettings().setTiltGesturesEnabled(b);
    }


    void updateCamera(SteerLocation location) {

        // The FloorController update is queued, so the FOLLOW_USER move below starts before it
        // runs. The update animates only while following the user or in heading mode.
        handler.post(() -> {
            if(config.isCameraAnimated()) {
                boolean animate = (followMode == FollowMode.FOLLOW_USER
                        || headingMode == HeadingMode.HEADING);
                cameraController.onPositionChanged(location, animate);
             } else {
                 cameraController.setCurrentPosition(location);
             }
        });

        if(followMode == FollowMode.FOLLOW_USER) {
            moveToLocation(location);
        }
    }

    void setCameraListener(UserLocationPresenter fragment) {
        cameraController.setCameraController(fragment);
        // fragment must also implement OnCameraMoveListener, or this cast throws
        // ClassCastException.
        addCameraMoveListener((MapboxMap.OnCameraMoveListener) fragment);
    }
    
    void setLevelPicker(LevelPickerView view) {
        cameraController.setLevelPicker(view);
        // A picker tap passes reset as true, so it drops both follow and heading modes.
        view.setOnLevelClickListener(indoorLevel -> onFloorSelected(indoorLevel, true));
    }

    private void onFloorSelected(IndoorLevel level, boolean b) {
        if (b) {
            setFollowMode(FollowMode.NORMAL);
            setHeadingMode(HeadingMode.NORMAL);
        }

        showSelection(level);
    }

    private void registerLocationReceiver(Context context) {
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(providerReceiver, new IntentFilter("com.fenrelio.sdk.STATUS_LOCATION_PROVIDER_WILL_CHANGE"));
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(providerReceiver, new IntentFilter("com.fenrelio.sdk.STATUS_LOCATION_PROVIDER_CHANGED"));
    }

    private Dispatcher.Listener createRegionCallback() {
        // Empty listener, so the Dispatcher's events cause no action here.
        return new Dispatcher.Listener() {
           //nop
        };
    }

    void setLevelPickerVisible(boolean b) {
        cameraController.setPickerVisible(b);
    }

    public void setCompassEnabled(boolean visible) {
        mapProvider.get().getUiSettings().setCompassEnabled(visible);
    }

    public void addGeoJson(FeatureListener renderer) {
        geoJsonBridge.addChannel(renderer);
    }

    void showSelection(IndoorLevel level) {
        cameraController.onFloorChanged(level, config.isDebugMode());
    }

    public void updateGeoJson(String sourceId, String geoJson, String imageUrl) {
        geoJsonBridge.dispatch(sourceId, geoJson, imageUrl);
    }

    public void moveToLocation(SteerLocation location) {
        // The zoom never drops below 18. For example, 16.5 becomes 18, while 19.2 stays 19.2.
        double zoom = Math.max(18, mapProvider.get().getCameraPosition().zoom);
        animateToLocation(location, 1000, zoom, null);
    }

    void setStyleUrl(String internalStyleUrl, JSONObject properties) {

        // The callback runs after the style loads. Layers are parsed and tracking is enabled
        // before the GeoJSON bridge subscribes, then the listener is told to reset its camera.
        getMap().setStyle(new Style.Builder().fromUrl(internalStyleUrl), style -> {

            cameraController.parseLayers(properties);
            cameraController.enableTracking();

            if (config.getMapStyle() == null) {
                if (routeSession != null && routeSession.isDebugEnabled()) {
                    geoJsonBridge.subscribe();
                }
            } else {
                geoJsonBridge.subscribe();
            }

            listener.onCameraReset();
        });
    }

    public void removeUiListener(OverlayListener listener) {
        cameraController.removeListener(listener);
    }

    /**
     * Moves the camera to the given position with the configured padding.
     */
    public void setCameraPosition(CameraPosition position) {
        onCameraAnimationStarted();
        // This is the only camera entry point that applies the stored padding.
        mapProvider.get().setCameraPosition(withPadding(position));
        cameraController.stopTracking();
    }

    public IndoorBuilding getSelection() {
        return cameraController.getActiveBuilding();
    }

    public void setMinZoom(double v) {
        mapProvider.get().setMinZoomPreference(v);
    }

    public void moveCamera(CameraUpdate update) {
        onCameraAnimationStarted();
        mapProvider.get().moveCamera(update, wrapCallback((MapboxMap.CancelableCallback) null));
        cameraController.stopTracking();
    }

    public boolean isFloorAvailable(String buildingRef) {
        // The GeoJSON callback uses this check as a guard before it casts the result of getSource.
        return MapUtils.hasSource(this, buildingRef);
    }

    public void setGesturesEnabled(boolean visible) {
        mapProvider.get().getUiSettings().setAllGesturesEnabled(visible);
    }

    public void setFollowMode(FollowMode updated) {
        // A repeated mode returns early, so the listener hears only real changes.
        if (followMode == updated) {
            return;
        }

        followMode = updated;

        if (updated == FollowMode.FOLLOW_USER) {
            // Switching to FOLLOW_USER centers on the current position at once, before the
            // listener is notified.
            centerOnSelection();
        }

        listener.setFollowMode(followMode);
    }

    public void easeCameraWithDuration(CameraUpdate update, int durationMs) {
        onCameraAnimationStarted();
        mapProvider.get().easeCamera(update, durationMs, wrapCallback((MapboxMap.CancelableCallback) null));
        cameraController.stopTracking();
    }

    public void setMaxZoom(double v) {
        mapProvider.get().setMaxZoomPreference(v);
    }

    public Source getSource(String sourceId) {
        return mapProvider.get().getStyle().getSource(sourceId);
    }

    void setCompassMargins(int left, int top, int right, int bottom) {

        MapboxMap map = mapProvider.get();

        int margin_top = context.getResources().getDimensionPixelSize(R.dimen.map_widget_margin_top);
        int margin_bottom = context.getResources().getDimensionPixelSize(R.dimen.map_widget_margin_bottom);
        int margin_left = context.getResources().getDimensionPixelSize(R.dimen.map_widget_margin_left);
        int margin_compass_right = context.getResources().getDimensionPixelSize(R.dimen.map_widget_compass_margin_right);

        // The arguments are added to the base dimensions. For example, a base top of 16 px with
        // top 40 gives a 56 px top margin.
        map.getUiSettings().setCompassMargins(margin_left + left,
                margin_top + top,
                margin_compass_right + right,
                margin_bottom + bottom);
    }

    /** Listener for map controller events. */
    interface MapControllerListener extends ResponseCallback, OverlayListener {

        void setHeadingMode(HeadingMode headingMode);

        void setFollowMode(FollowMode followMode);

        void onStyleChanged(String name);

        /**
         * Called with true after each floor change posted from FloorController, and with false
         * when it reports out of scope.
         */
        void setLocationEnabled(boolean b);

        void onLocationStarted();

        void onCameraReset();

        void onProviderChanged();

        void onLocationChanged(SteerLocation sessionLocation);
    }

    public enum HeadingMode {

        /**
         * Disables auto-rotating camera.
         */
        NORMAL,
        /**
         * Enables following the bearing of the user.
         */
        HEADING
    }

    public enum FollowMode {

        /**
         * User can freely animate the camera.
         */
        NORMAL,
        /**
         * Camera animation follows user automatically.
         */
        FOLLOW_USER
    }

    public void setHeadingMode(HeadingMode updated) {
        if (headingMode == updated) {
            return;
        }

        // heading mode needs the permission
        if (updated == HeadingMode.HEADING && !CompassAccuracyMonitor.hasCompassSensor(context)) {
            return;
        }

        headingMode = updated;
        // Cleared first so that it is true only after a switch into HEADING.
        headingActive = false;

        if (updated == HeadingMode.HEADING) {
            headingActive = true;
            centerOnSelection();
        }

        listener.setHeadingMode(headingMode);
    }

    @Deprecated
    public void setOverlays(List<TimedTask> overlays) {
        // Hands the tasks straight to FloorController.setFloors.
        cameraController.setFloors(overlays);
    }

    void zoomTo(double v) {
        SteerLocation pos = cameraController.getCurrentPosition();
        if (pos != null) {
            // Fixed 1000 ms duration. Nothing happens without a current position.
            animateToLocation(pos, 1000, v, null);
        }
    }

    /** Moves the camera to the current position with the given zoom. */
    void zoomToWithCallback(double v, int i, MapboxMap.CancelableCallback mapCallback) {
        SteerLocation pos = cameraController.getCurrentPosition();
        if (pos != null) {
            animateToLocation(pos, i, v, mapCallback);
        }
    }

    private void animateToLocation(SteerLocation location, int duration, double cameraZoom, MapboxMap.CancelableCallback cancelableCallback) {

        String buildingRef = location.getBuildingRef();
        int floor = location.getFloorIndex();
        CameraPosition cp = mapProvider.get().getCameraPosition();

        double bearing = cp.bearing;

        // Bearing choice: the fixed bearing in heading mode, otherwise the location's own bearing,
        // otherwise the current camera bearing.
        if (headingActive) {
            bearing = fixedBearing;
        } else if (location.hasBearing()) {
            bearing = location.getBearing();
        }

        // When the location carries no encoded point, one is written from its latitude and
        // longitude, so decodePoint below has data.
        if (GeoCodec.getInstance().encodePoint(location).length == 0) {
            GeoCodec.getInstance().writePoint(location,
                    GeoCodec.getInstance().encodeLatLng(location.getLatitude(), location.getLongitude()));
        }

        SteerLocation cameraLocation = LocationFactory.createLocation("Camera");
        cameraLocation.setLatitude(cp.target.getLatitude());
        cameraLocation.setLongitude(cp.target.getLongitude());

        /*
         * Animate only if the camera is at least 0.25 away from the location
         * or the whole-degree bearing differs
         */
        if (cameraLocation.distanceTo(location) >= 0.25 || (int) cp.bearing != (int) bearing) {
            double[] latLngArray = GeoCodec.getInstance().decodePoint(location);
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(new LatLng(latLngArray[0], latLngArray[1]))
                    .zoom(cameraZoom)
                    .bearing(bearing)
                    .tilt(cp.tilt)
                    .build());

            animateCameraWithCallback(update, duration, cancelableCallback);
        }

        // The building level is focused even when no animation was needed.
        cameraController.focusBuildingLevel(buildingRef, floor);
    }

    void setFixedBearing(float f) {
        fixedBearing = f;
    }

    private void applyLocationEnabled(boolean show) {

        // Without Bluetooth LE support, location is always forced off.
        if (!BluetoothHelper.hasBluetoothLe(context)) {
            show = false;
        }

        if (show) {
            startLocationUpdates();
        } else {
            stopLocationUpdates();
        }

        // Stored after starting or stopping, so later reattachments follow the effective value
        // rather than the requested one.
        locationEnabled = show;
        cameraController.setCameraFollow(show);
    }

    public void setPositionStyle(LocationRequestOptions options) {
        positionStyle = options;
        if (positionStyle == null) {
            positionStyle = LocationRequestOptions.create();
        }
    }

    public void addUiListener(OverlayListener listener) {
        cameraController.addListener(listener);
    }

    public void setBuildingFloor(String farmId, int floorId) {
        cameraController.focusBuildingLevel(farmId, floorId);
    }

    interface OverlayListener {

        void onSelectionChanged(IndoorBuilding indoorBuilding);

        default void onSelectionCleared() {
        }
    }

    /** Add padding to the camera position */
    private CameraPosition withPadding(CameraPosition update) {
        // Copies the given position and replaces its padding with the stored values.
        return new CameraPosition.Builder(update)
                .padding(paddingLeft, paddingTop, paddingRight, paddingBottom)
                .build();
    }

    /** @see com.mapbox.mapboxsdk.maps.MapboxMap#moveCamera(CameraUpdate) */
    public void moveCameraWithCallback(CameraUpdate update, MapboxMap.CancelableCallback callback) {
        onCameraAnimationStarted();
        mapProvider.get().moveCamera(update, wrapCallback(callback));
        cameraController.stopTracking();
    }

    /**
     * callback may be null. A cancel is logged before it is forwarded, while a finish is only
     * forwarded.
     */
    private MapboxMap.CancelableCallback wrapCallback(final MapboxMap.CancelableCallback callback) {
       return new MapboxMap.CancelableCallback() {
            @Override
            public void onCancel() {
                onCameraAnimationCanceled();

                if(callback != null) {
                    callback.onCancel();
                }
            }

            @Override
            public void onFinish() {
                if(callback != null) {
                    callback.onFinish();
                }
            }
        };
    }

    /** @see com.mapbox.mapboxsdk.maps.MapboxMap#animateCamera(CameraUpdate, int) */
    public void animateCamera(CameraUpdate update, int durationMs) {
        onCameraAnimationStarted();
        mapProvider.get().animateCamera(update, durationMs, wrapCallback((MapboxMap.CancelableCallback) null));
        cameraController.stopTracking();
    }

    /** @see com.mapbox.mapboxsdk.maps.MapboxMap#animateCamera(CameraUpdate, int, MapboxMap.CancelableCallback) */
    public void animateCameraWithCallback(CameraUpdate update, int durationMs, MapboxMap.CancelableCallback callback) {
        onCameraAnimationStarted();
        mapProvider.get().animateCamera(update, durationMs, wrapCallback( callback));
        cameraController.stopTracking();
    }

    /** @see com.mapbox.mapboxsdk.maps.MapboxMap#easeCamera(CameraUpdate) */
    public void easeCamera(CameraUpdate update) {
        onCameraAnimationStarted();
        mapProvider.get().easeCamera(update, wrapCallback((MapboxMap.CancelableCallback) null));
        cameraController.stopTracking();
    }

    public void addSource(Source source) {
        mapProvider.get().getStyle().addSource(source);
    }

    public void addImage(String s, Drawable drawable) {
        mapProvider.get().getStyle().addImage(s, drawable);
    }

    public Bitmap getImage(String s) {
        return mapProvider.get().getStyle().getImage(s);
    }

    public void setCameraBounds(LatLngBounds bounds) {
        mapProvider.get().setLatLngBoundsForCameraTarget(bounds);
    }

    public void addCameraMoveListener(MapboxMap.OnCameraMoveListener listener) {
        mapProvider.get().addOnCameraMoveListener(listener);
    }

    public void addMapClickListener(MapboxMap.OnMapClickListener listener) {
        clickListeners.add(listener);
    }

    /** Lists all places at given {@link LatLng}. */
    public List<IndoorPlace> queryFeatures(LatLng point) {
        return MapUtils.featuresAt(this, point);
    }

    public void highlightPlace(String localRef,
                               String buildingRef) {
        cameraController.highlight(localRef, buildingRef);
    }

    public void clearHighlights() {
        cameraController.resetHighlights();
    }

    /**
     * Sets padding applied to camera positions.
     */
    void setPadding(int left, int top, int right, int bottom) {
        // Only later setCameraPosition calls use these values.
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    List<TimedTask> createFeatures(RouteProvider routeProvider,
                                                      RouteProgress progress,
                                                      HashMap<Waypoint, MarkerStyleFactory> markerMap,
                                                      MarkerStyleFactory style) {
        // Only overlays whose options are a FilterBuilder survive the conversion below.
        List<MapOverlay> cityList = FeatureFactory.createRouteFeatures(context,
                routeProvider,
                progress,
                markerMap,
                style);

        return convertAll(cityList);
    }

    @Deprecated
    public List<TimedTask> convertAll(List<MapOverlay> overlays) {

        List<TimedTask> tasks = new ArrayList<>();
        // Other overlays are dropped silently, which keeps convert from throwing.
        for (MapOverlay it : overlays) {
            if (it.getOptions() instanceof FilterBuilder) {
                tasks.add(convert(it));
            }
        }

        return tasks;
    }

    @Deprecated
    public NoOpSubscriber convert(MapOverlay overlay) {
        if (!(overlay.getOptions() instanceof FilterBuilder)) {
            throw new IllegalArgumentException("u8 must be instantiated with z8");
        }

        // The resolved floor is cast to NoOpSubscriber, so any other type throws
        // ClassCastException.
        NoOpSubscriber output = (NoOpSubscriber) cameraController.resolveFloor(overlay);
        return output;
    }
}
