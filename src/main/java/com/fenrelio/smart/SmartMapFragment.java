/*
 * Embeds a map view in a fragment and gives the host app commands for markers, highlights, icons,
 * camera moves, GeoJSON data, object lookup, selection, map modes and user tasks. Most commands
 * are first written into the fragment's arguments bundle and applied at once only if the map
 * controller is already set. When the style finishes loading, onMapViewReady replays every stored
 * command, so calls made before the map exists are not lost. Clicks, search results and selections
 * become user tasks held by a TaskController; the tracker reports back through onUserTaskResponse,
 * which restores the map mode that the task suspended. Camera and GeoJSON results reach callers
 * through callbacks matched by hash code.
 */
package com.fenrelio.smart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.fenrelio.smart.listeners.FenceEventListener;
import com.fenrelio.smart.listeners.LiveObjectListener;
import com.fenrelio.smart.listeners.MapEventListener;
import com.fenrelio.smart.listeners.MapObjectCallback;
import com.fenrelio.smart.listeners.MapResponseCallback;
import com.fenrelio.smart.listeners.NavigationEventListener;
import com.fenrelio.smart.listeners.UserTaskListener;
import com.fenrelio.smart.listeners.ViewStatusListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

import static com.fenrelio.smart.MetaQuery.QueryType.BUILDINGS;
import static com.fenrelio.smart.MetaQuery.QueryType.POINTS_OF_INTEREST;

/**
 * Implements UserTaskListener so that each tracker it creates can call back into it, next to the
 * external listener, and clear the task when it ends.
 */
public final class SmartMapFragment extends Fragment implements UserTaskListener {

    /**
     * Key for the map mode now in effect; newInstance seeds it with SEARCH so the first switch in
     * onMapViewReady has a valid mode to leave.
     */
    private static final String ARGUMENT_CURRENT_MAP_MODE = "ARGUMENT_CURRENT_MAP_MODE";
    /**
     * Key for the mode to switch to next or, while a user task has suspended a mode, the mode to
     * return to once the task ends.
     */
    private static final String ARGUMENT_NEXT_MAP_MODE = "ARGUMENT_NEXT_MAP_MODE";
    private static final String ARGUMENT_SEARCH_BOTTOM_SHEET_STATE = "ARGUMENT_SEARCH_BOTTOM_SHEET_STATE";
    /**
     * Only the presence of this key matters: once setMapMode has stored it,
     * configureInitialMapMode no longer replaces the next mode with the configured default.
     */
    private static final String ARGUMENT_SETMAPMODE_CALLED_BY_USER = "ARGUMENT_SETMAPMODE_CALLED_BY_USER";
    /**
     * Id of the GeoJSON source that updateMarkerLayer rewrites and whose layers onMapViewReady
     * makes visible.
     */
    private static final String SOURCE_ID_MARKER = "marker";

    /**
     * Each key from here on holds a pending or most recent command; onMapViewReady reads them to
     * replay the commands once the map controller exists.
     */
    static final String ARGUMENT_NAVIGATION_TASK = "ARGUMENT_NAVIGATION_TASK";
    static final String ARGUMENT_POI_TASK = "ARGUMENT_POI_TASK";
    static final String ARGUMENT_SELECTION_OPTIONS = "ARGUMENT_SELECTION_OPTIONS";
    static final String ARGUMENT_MARKER_OPTIONS = "ARGUMENT_MARKER_OPTIONS";
    static final String ARGUMENT_HIGHLIGHT_OPTIONS = "ARGUMENT_HIGHLIGHT_OPTIONS";
    static final String ARGUMENT_ICON_IMAGE_OPTIONS = "ARGUMENT_ICON_IMAGE_OPTIONS";
    static final String ARGUMENT_MAP_PADDING = "ARGUMENT_MAP_PADDING";
    static final String ARGUMENT_CAMERA_OPTIONS = "ARGUMENT_CAMERA_OPTIONS";
    static final String ARGUMENT_SET_GEOJSON_OPTIONS = "ARGUMENT_SET_GEOJSON_OPTIONS";
    static final String ARGUMENT_NAVIGATION_MODE = "ARGUMENT_NAVIGATION_MODE";
    static final int EXTRA_NAVIGATION_MODE_DIRECTIONS = 1;
    static final int EXTRA_NAVIGATION_MODE_PREVIEW = 0;

    /**
     * One step applied to the features a MetaQuery returned; loadAndExecute only calls it with a
     * non-empty list, so implementations may read element 0 directly.
     */
    private interface CameraAction {
        void apply(CameraOptions options, List<IndoorPlace> features);
    }

    /**
     * Created in onCreateView; the lifecycle forwarding methods call it without a null check, so
     * they rely on the view having been created.
     */
    private FenrelioMapView mapView;
    /**
     * Stays null until the style callback in onMapViewReady runs; every "WhenPossible" method uses
     * this null check to decide between storing only and storing plus applying.
     */
    private SteerMapController map;
    /**
     * Set only by listenBlueDotChanges, so it stays null unless both conditions in
     * configureBlueDotListener hold; onDestroyView skips the removal in that case.
     */
    private ResponseCallback blueDotListener;
    /**
     * Null until the map is ready; getSmartMapCameraOptions returns null before that.
     */
    private SmartMapCameraOptions smartMapCameraOptions;

    private MapEventListener mapEventListener = null;
    private NavigationEventListener navigationListener = null;
    private FenceEventListener fenceEventListener = null;
    private UserTaskListener externalUserTaskListener = null;
    private ViewStatusListener viewStatusListener = null;
    private LiveObjectListener liveObjectListener = null;
    /**
     * Callbacks waiting for a camera or GeoJSON result; options carry only the callback's hash
     * code, and invokeMapResponseCallback looks the object up here and removes it after one call.
     */
    private final List<MapResponseCallback> completionCallbacks = new ArrayList<>();
    /**
     * Holds the running user task and its tracker; map clicks are offered to it first and it
     * decides whether they are swallowed.
     */
    private final TaskController userTaskController = new TaskController();
    /**
     * Created with the looper of the thread that builds the fragment; used to defer work when no
     * context is attached, and cleared in onDestroyView.
     */
    private final Handler handler = new Handler();

    /**
     * Toggled by the map mode switches; when false, a click that the MapEventListener did not
     * handle starts no default user task.
     */
    private boolean handleDefaultOnMapClicks = true;

    /**
     * Seeds default map options and sets both mode keys to SEARCH; onCreateView and every
     * argument-backed command depend on these arguments existing.
     */
    public static SmartMapFragment newInstance() {
        SmartMapFragment fragment = new SmartMapFragment();
        Bundle args = new Bundle();
        args.putParcelable("fenrelio-map-options", new MapConfig());
        args.putParcelable(ARGUMENT_CURRENT_MAP_MODE, Parcels.wrap("SEARCH"));
        args.putParcelable(ARGUMENT_NEXT_MAP_MODE, Parcels.wrap("SEARCH"));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Preliminary listener set; let's check the parent fragment for more options.
        // Note: attach and parent are sorted so that the parent can override input.
        if (context instanceof MapEventListener) {
            mapEventListener = (MapEventListener)context;
        }
        if (context instanceof NavigationEventListener) {
            navigationListener = (NavigationEventListener)context;
        }
        if (context instanceof FenceEventListener) {
            fenceEventListener = (FenceEventListener)context;
        }
        if (context instanceof UserTaskListener) {
            externalUserTaskListener = (UserTaskListener) context;
        }
        if (context instanceof ViewStatusListener) {
            viewStatusListener = (ViewStatusListener) context;
        }
        if (context instanceof LiveObjectListener) {
            liveObjectListener = (LiveObjectListener) context;
        }

        // getParentFragment() is null for a top-level fragment, which fails every instanceof test,
        // so the values taken from the context stay.
        if (getParentFragment() instanceof MapEventListener) {
            mapEventListener = (MapEventListener) getParentFragment();
        }
        if (getParentFragment() instanceof NavigationEventListener) {
            navigationListener = (NavigationEventListener) getParentFragment();
        }
        if (getParentFragment() instanceof FenceEventListener) {
            fenceEventListener = (FenceEventListener) getParentFragment();
        }
        if (getParentFragment() instanceof UserTaskListener) {
            externalUserTaskListener = (UserTaskListener) getParentFragment();
        }
        if (getParentFragment() instanceof ViewStatusListener) {
            viewStatusListener = (ViewStatusListener) getParentFragment();
        }
        if (getParentFragment() instanceof LiveObjectListener) {
            liveObjectListener = (LiveObjectListener) getParentFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate, which comes before onCreateView builds the map view.
        FenrelioClient.ensureMapbox(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // getArguments() is null unless the fragment was built through newInstance or given
        // arguments, in which case this line throws.
        MapConfig options = getArguments().getParcelable("fenrelio-map-options");
        mapView = new FenrelioMapView(inflater.getContext(), options);
        return mapView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map view needs each fragment lifecycle event forwarded to it, starting here and
        // continuing in the overrides below.
        mapView.onCreate(savedInstanceState);

        // The same receiver is registered for the login and the logout action; both re-run
        // runSetLiveConfigurationTask once the map exists.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                configurationChangedBroadcastReceiver,
                new IntentFilter("com.fenrelio.smart.BROADCAST_LIVE_LOGIN"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                configurationChangedBroadcastReceiver,
                new IntentFilter("com.fenrelio.smart.BROADCAST_LIVE_LOGOUT"));

        // Only queues a style callback; map stays null until that callback runs, so commands
        // issued in between are stored and replayed by it.
        onMapViewReady();
    }

    @Override public void onStart() {
        super.onStart();
        mapView.onStart();
        // Registered in onStart and unregistered in onStop, so bottom sheet events reach the
        // ViewStatusListener only while the fragment is started.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                coreSdkViewInfoReceiver,
                new IntentFilter("com.fenrelio.sdk.MAP_WIDGET_EVENT_BOTTOMSHEET_ATTACHED"));
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        if (mapView != null) {
            mapView.onDestroy();
        }

        // Undoes the two registrations made in onViewCreated; the method swallows the exception
        // thrown if the receiver was already removed.
        unregisterBroadcastReceivers();

        // Drops deferred getMapObject, getMapObjectByProperties and selectMapObject runs so none
        // of them runs against a destroyed view.
        handler.removeCallbacksAndMessages(null);

        if (fenceEventListener != null) {
            SmartGeofenceManager.removeListener(fenceEventListener);
        }

        if (blueDotListener != null) {
            SdkController.removeListener(blueDotListener);
        }
    }

    @Override public void onStop() {
        super.onStop();
        mapView.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(coreSdkViewInfoReceiver);

    }

    @Override public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * CANCELLED, COMPLETED and ERROR end the task; every other status means the task is still
     * active and keeps the settings button disabled.
     */
    @Override
    public void onUserTaskResponse(UserTask userTask, String status) {
        switch (status) {
            case "CANCELLED":
            case "COMPLETED":
            case "ERROR":
                setSettingsButtonEnabled(true);
                // Clearing the task must happen before resumePreviousMapMode, because
                // runMapModeTaskWhenPossible and startUserTask treat a held task as busy.
                userTaskController.clearTask();
                // Removing the stored tasks stops onMapViewReady from starting them again after
                // the view is recreated.
                getArguments().remove(ARGUMENT_NAVIGATION_TASK);
                getArguments().remove(ARGUMENT_POI_TASK);

                // Trigger MapMode switch which was suspended by the UserTask
                resumePreviousMapMode();
                break;
            default:
                setSettingsButtonEnabled(false);
                break;
        }
    }

    /**
     * Dims the button to 20% opacity while disabled; the map view must contain a view with id
     * settings_button, or the cast result is null and setEnabled throws.
     */
    private void setSettingsButtonEnabled(boolean enabled) {
        ImageView settingsButton = (ImageView) getMapView().findViewById(R.id.settings_button);
        settingsButton.setEnabled(enabled);
        if (enabled) {
            settingsButton.setAlpha(1.0F);
        } else {
            settingsButton.setAlpha(0.2F);
        }
    }

    /**
     * While a task runs, CURRENT holds the suspending mode and NEXT the mode saved by
     * suspendCurrentMapMode. Example: SEARCH suspended by a navigation task gives CURRENT
     * MAP_ONLY, NEXT SEARCH; on COMPLETED this switches MAP_ONLY to SEARCH and leaves SEARCH in
     * both keys.
     */
    private void resumePreviousMapMode() {
        String currentMapMode = Parcels.unwrap(getArguments().getParcelable(ARGUMENT_CURRENT_MAP_MODE));
        String nextMapMode = Parcels.unwrap(getArguments().getParcelable(ARGUMENT_NEXT_MAP_MODE));
        getArguments().putParcelable(ARGUMENT_CURRENT_MAP_MODE, Parcels.wrap(nextMapMode));
        getArguments().putParcelable(ARGUMENT_NEXT_MAP_MODE, Parcels.wrap(nextMapMode));
        switchMapMode(currentMapMode, nextMapMode);
    }

    /**
     * Builds a fresh switch object for each mode, calls activate() on the one for previousMapMode
     * and deactivate() on the one for nextMapMode, then records nextMapMode in both keys. An
     * unknown mode string makes createMapModeSwitch throw IllegalArgumentException before any key
     * is written.
     */
    private void switchMapMode(String previousMapMode, String nextMapMode) {
        Logger.logDebug("switch MapMode: " + previousMapMode + " --> " + nextMapMode);
        createMapModeSwitch(previousMapMode).activate();
        createMapModeSwitch(nextMapMode).deactivate();

        getArguments().putParcelable(ARGUMENT_CURRENT_MAP_MODE, Parcels.wrap(nextMapMode));
        getArguments().putParcelable(ARGUMENT_NEXT_MAP_MODE, Parcels.wrap(nextMapMode));
    }

    /**
     * Each subclass keeps only a reference to the fragment; all effects go into fragment fields,
     * the bottom sheet or the map controller.
     */
    private static abstract class MapModeSwitch {
        abstract void activate();
        abstract void deactivate();
    }

    /**
     * Changes only the default click handling flag.
     */
    private static class MapOnlyMapModeSwitch extends MapModeSwitch {
        private final SmartMapFragment fragment;

        @Override
        void activate() {
            fragment.handleDefaultOnMapClicks = true;
        }

        @Override
        void deactivate() {
            fragment.handleDefaultOnMapClicks = false;
        }

        private MapOnlyMapModeSwitch(SmartMapFragment fragment) {
            this.fragment = fragment;
        }
    }

    /**
     * Shows or hides the search bottom sheet through showSearchBottomSheet, which stores the state
     * so it also holds after a later map reload.
     */
    private static class SearchMapModeSwitch extends MapModeSwitch {
        private final SmartMapFragment fragment;

        @Override
        void activate() {
            fragment.showSearchBottomSheet(false);
            fragment.handleDefaultOnMapClicks = false;
        }

        @Override
        void deactivate() {
            fragment.showSearchBottomSheet(true);
            fragment.handleDefaultOnMapClicks = true;
        }

        private SearchMapModeSwitch(SmartMapFragment fragment) {
            this.fragment = fragment;
        }
    }

    /**
     * Dereferences fragment.map, so it relies on switchMapMode only being reached once the map
     * controller is set.
     */
    private static class StaticMapModeSwitch extends MapModeSwitch {
        private final SmartMapFragment fragment;

        @Override
        void activate() {
            fragment.map.setGesturesEnabled(true);
        }

        @Override
        void deactivate() {
            fragment.map.setGesturesEnabled(false);
        }

        private StaticMapModeSwitch(SmartMapFragment fragment) {
            this.fragment = fragment;
        }
    }

    /**
     * Changes only the default click handling flag, the same way SearchMapModeSwitch does without
     * touching the bottom sheet.
     */
    private static class UserTaskMapModeSwitch extends MapModeSwitch {
        private final SmartMapFragment fragment;

        @Override
        void activate() {
            fragment.handleDefaultOnMapClicks = false;
        }

        @Override
        void deactivate() {
            fragment.handleDefaultOnMapClicks = true;
        }

        private UserTaskMapModeSwitch(SmartMapFragment fragment) {
            this.fragment = fragment;
        }
    }

    /**
     * The tracker gets the external listener first and this fragment second, so the fragment's
     * cleanup in onUserTaskResponse runs after the app has been told.
     */
    private void runPoiSelectionTask(POISelectionUserTask task) {
        // Store as pending in case the view is not initialized yet
        getArguments().putParcelable(ARGUMENT_POI_TASK, Parcels.wrap(task));

        if (map != null) {
            // Saves the current mode in NEXT and switches to MAP_ONLY so resumePreviousMapMode can
            // restore it when the task ends.
            suspendCurrentMapMode("MAP_ONLY");
            UserTaskTracker tracker = new PoiSelectionTask(this, task);
            tracker.addListener(externalUserTaskListener);
            tracker.addListener(this);
            userTaskController.attach(task, tracker);
        }
    }

    /**
     * NaN in any option means "not given", so only the fields that have values are set; a NaN
     * latitude or longitude drops the whole target. Example: latitude 48.1, longitude NaN, zoom 17
     * gives a builder with zoom 17 and no target.
     */
    private static CameraPosition.Builder createCameraPositionBuilder(CameraOptions options) {
        CameraPosition.Builder builder = new CameraPosition.Builder();
        if (!(Double.isNaN(options.getLatitude()) || Double.isNaN(options.getLongitude()))) {
            builder.target(new LatLng(options.getLatitude(), options.getLongitude()));
        }

        if (!Double.isNaN(options.getZoomLevel())) {
            builder.zoom(options.getZoomLevel());
        }

        if (!Double.isNaN(options.getBearing())) {
            builder.bearing(options.getBearing());
        }

        if (!Double.isNaN(options.getPitch())) {
            builder.tilt(options.getPitch());
        }
        return builder;
    }

    /**
     * On a cleared selection, floor index 0 with a null building id is reported, and only when the
     * controller really has no selection left.
     */
    private void listenSelectedBuildingChanges() {
        map.addUiListener(new SteerMapController.OverlayListener() {
            @Override
            public void onSelectionCleared() {
                if (mapEventListener != null) {
                    if (map.getSelection() == null) {
                        mapEventListener.onVisibleFloorChanged(0, null);
                    }
                }
            }

            @Override public void onSelectionChanged(IndoorBuilding building) {
                if (mapEventListener != null && building != null) {
                    mapEventListener.onVisibleFloorChanged(building.getActiveLevelIndex(),
                            building.getId());
                }
            }
        });
    }

    /**
     * Maps the four bottom sheet phases to fixed codes: start 0, step 1, exit 2, update 3.
     */
    private void listenBottomSheetEvents() {
        mapView.setBottomSheetCallback(new NavigationListener() {
            @Override public void onStart() {
                if (viewStatusListener != null) {
                    viewStatusListener.onBottomSheetStateChanged(0);
                }
            }

            @Override public void onStep(SheetPage sheetPage) {
                if (viewStatusListener != null) {
                    viewStatusListener.onBottomSheetStateChanged(1);
                }
            }

            @Override public void onExit(SheetPage sheetPage) {
                if (viewStatusListener != null) {
                    viewStatusListener.onBottomSheetStateChanged(2);
                }
            }

            @Override public void onUpdate(SheetPage sheetPage) {
                if (viewStatusListener != null) {
                    viewStatusListener.onBottomSheetStateChanged(3);
                }
            }
        });
    }

    /**
     * Converts the features under the click point into SmartMapObjects, using the feature address
     * as map type and "STATIC" when it is empty. Objects with an empty localRef are moved behind
     * the others, each group keeping query order. Example: [A with "", B with "101"] becomes [B,
     * A].
     */
    private List<SmartMapObject> getRenderedSmartMapObjects(LatLng latLng) {
        List<IndoorPlace> features = map.queryFeatures(latLng);
        final List<SmartMapObject> sortedResult = new ArrayList<>();
        final List<SmartMapObject> nameless = new ArrayList<>();

        for (IndoorPlace feature : features) {
            String inferredMapType = feature.getAddress();
            if (inferredMapType.isEmpty()) {
                inferredMapType = "STATIC";
            }
            SmartMapObject converted = SmartMapObject.from(feature, inferredMapType);
            if (converted.getLocalRef().isEmpty()) {
                nameless.add(converted);
            } else {
                sortedResult.add(converted);
            }
        }

        if (nameless.size() > 0) {
            sortedResult.addAll(nameless);
        }

        return sortedResult;
    }

    /**
     * Returning false leaves the click unconsumed for other Mapbox click listeners; true marks it
     * consumed even when nothing was selected.
     */
    private MapboxMap.OnMapClickListener createOnMapClickListener() {
        return latLng -> {
            boolean mapClickSuppressed = userTaskController.onClickAt(latLng);
            if (mapClickSuppressed) {
                Logger.write("[ SMART ]", "ignoring map click event due to: " +
                        userTaskController.getTask());
                return false;
            }

            // The MapEventListener sees the sorted objects first; only if it returns false and the
            // current mode allows default handling does the fragment start its own task.
            List<SmartMapObject> results = getRenderedSmartMapObjects(latLng);
            boolean handled = false;
            if (mapEventListener != null) {
                handled = mapEventListener.onMapClick(results);
            }

            if (!handled && handleDefaultOnMapClicks) {
                runDefaultMapClick(results);
            }

            return true;
        };
    }

    /**
     * Picks the first object with a non-empty localRef, which after sorting is element 0 when any
     * such object exists; otherwise element 0 is used anyway and the choice is logged. An empty
     * list does nothing.
     */
    private void runDefaultMapClick(List<SmartMapObject> results) {
        if (!results.isEmpty()) {
            SmartMapObject selected = null;
            for (SmartMapObject result : results) {
                if (result.getLocalRef() != null && !result.getLocalRef().isEmpty()) {
                    selected = result;
                    break;
                }
            }
            if (selected == null) {
                selected = results.get(0);
                Logger.logDebug("Ambiguous selection. Choosing the first item: " + selected);
            }

            // Resolves to the SmartMapObject overload, which looks the object up locally and then
            // goes through startUserTask.
            runDefaultMapClickUserTask(selected);
        }
    }

    /**
     * Suspends into USER_TASK so the mode in effect before the click is saved in NEXT and restored
     * when the task ends.
     */
    private void runDefaultMapClickUserTask(AnchoredMapObject task) {
        suspendCurrentMapMode("USER_TASK");

        UserTaskTracker tracker = new NavigationTaskHandler(this, task, navigationListener);
        tracker.addListener(externalUserTaskListener);
        tracker.addListener(this);
        userTaskController.attach(task, tracker);
    }

    /**
     * Keeps at most one selection marker: the previous one is removed before the new object is
     * stored under the selection key and marked.
     */
    void updateInternalTaskMarker(SmartMapObject mapObject) {
        removeSelectionIfAny();
        getArguments().putParcelable(ARGUMENT_SELECTION_OPTIONS, Parcels.wrap(mapObject));
        addMarker(mapObject);
    }

    /**
     * Removes the selection key before the marker, so a replay in onMapViewReady no longer
     * restores this selection.
     */
    void cleanupInternalUserTask(SmartMapObject mapObject) {
        getArguments().remove(ARGUMENT_SELECTION_OPTIONS);
        removeMarker(mapObject);
    }

    /**
     * Ending goes through the tracker; the mode and stored arguments are only reset if it reports
     * a terminal status to onUserTaskResponse.
     */
    public void cancelCurrentUserTask() {
        userTaskController.detach();
    }

    public UserTask getCurrentUserTask() {
        return userTaskController.getTask();
    }

    /**
     * A null callback is logged and the lookup is skipped. Without an attached context the lookup
     * is posted once to the handler, because the query builders need a context.
     */
    public void getMapObject(String localRef, String buildingRef, String mapType,
                             MapObjectCallback callback) {
        if (callback != null) {
            if (getContext() != null) {
                runGetMapObjectTask(localRef, buildingRef, mapType, callback);
            } else {
                handler.post(() -> runGetMapObjectTask(localRef, buildingRef, mapType, callback));
            }
        } else {
            Logger.logError("getMapObject() has no valid callback; nowhere to deliver results.");
        }
    }

    public void getMapObjectByProperties(HashMap<String, Object> properties,
                                         MapObjectCallback callback) {
        if (callback != null) {
            if (getContext() != null) {
                runGetMapObjectByPropertiesTask(properties, callback);
            } else {
                handler.post(() -> runGetMapObjectByPropertiesTask(properties, callback));
            }
        } else {
            Logger.logError("getMapObjectByProperties() has no valid callback; nowhere to deliver results.");
        }
    }

    /**
     * A feature matches only if every entry is present and equal, compared by the runtime type of
     * the value: String, Double, Boolean or Integer. A value of any other type never counts, so no
     * feature can match. Example: {"floor": 2, "name": "Lab"} needs details with getInt("floor")
     * == 2 and getString("name") equal to "Lab". An empty map matches the first feature.
     */
    private IndoorPlace getMetaFeatureByProperties(HashMap<String, Object> properties, List<IndoorPlace> results) {
        // A feature matches only when all given properties match
        int countOfMatchedProperties;
        for (IndoorPlace feature : results) {
            countOfMatchedProperties = 0;
            try {
                JSONObject details = feature.getProperties().getJSONObject("properties");
                Set<Map.Entry<String, Object>> entries = properties.entrySet();
                for (Map.Entry entry : entries) {
                    if (details.has((String) entry.getKey())) {
                        if ((entry.getValue() instanceof String) && (details.getString((String) entry.getKey()).equals(entry.getValue()))) {
                            countOfMatchedProperties++;
                        } else if ((entry.getValue() instanceof Double) && (details.getDouble((String) entry.getKey()) == (Double) (entry.getValue()))) {
                            countOfMatchedProperties++;
                        } else if ((entry.getValue() instanceof Boolean) && (details.getBoolean((String) entry.getKey()) == (boolean) entry.getValue())) {
                            countOfMatchedProperties++;
                        } else if ((entry.getValue() instanceof Integer) && (details.getInt((String) entry.getKey()) == (int) entry.getValue())) {
                            countOfMatchedProperties++;
                        }
                    }
                }
            } catch (org.json.JSONException e) {
                e.printStackTrace();
            }
            if (countOfMatchedProperties == properties.size()) {
                return feature;
            }
        }
        return null;
    }
    /**
     * Matches are reported with map type "STATIC"; no match yields OBJECT_NOT_FOUND with a null
     * object.
     */
    private void getAsyncMetaFeatureByProperties(HashMap<String, Object> properties,
                                                 List<IndoorPlace> results,
                                                 MapObjectCallback callback) {
        IndoorPlace feature = getMetaFeatureByProperties(properties, results);
        if (feature != null) {
            callback.onResponse(SmartMapObject.from(feature, "STATIC"),
                    "SUCCESS");
        } else {
            callback.onResponse(null, "OBJECT_NOT_FOUND");
        }
    }

    /**
     * Local data is tried first; a local query that runs but finds no match answers
     * OBJECT_NOT_FOUND without trying remote.
     */
    private void runGetMapObjectByPropertiesTask(
            final HashMap<String, Object> properties, final MapObjectCallback callback) {
        boolean fetchRemote = IndoorData.getProvider().size() <= 0; // if local data is empty
        if (!fetchRemote) {
            try {
                MetaQuery metaQuery = buildQuery(properties);
                getAsyncMetaFeatureByProperties(properties, IndoorData.getProvider()
                        .getAll(metaQuery), callback);

            } catch (QueryException e) {
                // Local query failed; fall back to a remote fetch
                fetchRemote = true;
            }
        }
        // Local data is empty or could not be queried: do an asynchronous remote fetch
        if (fetchRemote) {
            // The remote query has no filters, so every point of interest is fetched and the
            // property filter below does all the matching.
            MetaQuery query = new MetaQuery.MetaQueryBuilder(getContext(), POINTS_OF_INTEREST)
                    .build();
            MapRuntime.executeQuery(query, result -> {
                // isUnpositioned() being true is the success branch here and in the other query
                // callbacks; any other result answers OBJECT_NOT_FOUND.
                if (result.isUnpositioned()) {
                    List<IndoorPlace> results = result.getItemsCopy();
                    getAsyncMetaFeatureByProperties(properties, results, callback);
                } else {
                    callback.onResponse(null, "OBJECT_NOT_FOUND");
                }
            });
        }
    }

    /**
     * Only localRef (as search text) and buildingRef (as category) narrow the query, and only when
     * they are Strings; all other properties are checked afterwards by getMetaFeatureByProperties.
     */
    private MetaQuery buildQuery(HashMap<String, Object> properties) {
        final MetaQuery.MetaQueryBuilder builder =
                new MetaQuery.MetaQueryBuilder(getContext(), POINTS_OF_INTEREST);

        if (properties.containsKey("localRef")  && properties.get("localRef") instanceof String) {
            builder.setSearchText((String) properties.get("localRef"));
        }

        if (properties.containsKey("buildingRef") && properties.get("buildingRef") instanceof String) {
            builder.setCategory((String) properties.get("buildingRef"));
        }

        return builder.build();
    }

    /**
     * STATIC objects are fetched remotely and the first hit is returned; any other map type is
     * answered only from the stored marker list, with no query.
     */
    private void runGetMapObjectTask(String localRef, String buildingRef, String mapType,
                                     MapObjectCallback callback) {

        if ("STATIC".equals(mapType)) {
            MetaQuery query = new MetaQuery.MetaQueryBuilder(getContext(), POINTS_OF_INTEREST)
                    .setCategory(buildingRef)
                    .setSearchText(localRef)
                    .build();
            MapRuntime.executeQuery(query, result -> {
                // A result without isUnpositioned() is reported as NETWORK_ERROR, unlike the
                // property lookup, which reports OBJECT_NOT_FOUND.
                if (result.isUnpositioned()) {
                    List<IndoorPlace> results = result.getItemsCopy();
                    if (!results.isEmpty()) {
                        callback.onResponse(SmartMapObject.from(results.get(0), mapType),
                                "SUCCESS");
                    } else {
                        callback.onResponse(null, "OBJECT_NOT_FOUND");
                    }
                } else {
                    callback.onResponse(null, "NETWORK_ERROR");
                }
            });
        } else {
            ArrayList<MapMarkerOptions> mapMarkerOptions = Parcels.unwrap(getArguments().getParcelable(ARGUMENT_MARKER_OPTIONS));
            if (mapMarkerOptions != null) {
                for (MapMarkerOptions markerOptions : mapMarkerOptions) {
                    // Both refs must be equal; the first stored marker that matches is returned,
                    // and later duplicates cannot exist because runMarkerTaskWhenPossible replaces
                    // them.
                    if (markerOptions.getMapObject().getBuildingRef().equals(buildingRef) &&
                            markerOptions.getMapObject().getLocalRef().equals(localRef)) {
                        callback.onResponse(markerOptions.getMapObject(),
                                "SUCCESS");
                        return;
                    }
                }
                callback.onResponse(null, "OBJECT_NOT_FOUND");
            } else {
                callback.onResponse(null, "OBJECT_NOT_FOUND");
            }
        }
    }

    /**
     * Codes 1 and 2 give the same view name; the receiver passes -1 when the extra is absent,
     * which falls through to INVALID.
     */
    static private String convert(int type) {
        switch (type) {
            case 0:
                return "MAP_ONLY";
            case 1:
                return "NAVIGATION_VIEW";
            case 2:
                return "NAVIGATION_VIEW";
            case 3:
                return "ERROR_VIEW";
            case 4:
                return "SEARCH_VIEW";
            case 5:
                return "CARD_VIEW";
            case 6:
                return "SETTINGS_VIEW";
            default:
                return "INVALID";
        }
    }

    /**
     * Bounds are set only when the origin latitude is a number; otherwise camera bounds stay as
     * they were and a warning is logged.
     */
    private void setViewLimits() {
        SdkConfig config = SdkConfig.getInstance();
        if (!Double.isNaN(config.getOriginLatitude())) {
            LatLngBounds defaultWorldBounds = new LatLngBounds.Builder()
                    .include(new LatLng(config.getOriginLatitude(), config.getOriginLongitude()))
                    .include(new LatLng(config.getDestinationLatitude(),
                            config.getDestinationLongitude()))
                    .build();

            map.setCameraBounds(defaultWorldBounds);
        } else {
            Logger.logWarning("invalid view limit boundaries");
        }

        if (!Double.isNaN(config.getStartLongitude())) {
            map.setMinZoom(config.getStartLongitude());
        }
        if (!Double.isNaN(config.getStartLatitude())) {
            map.setMaxZoom(config.getStartLatitude());
        }
    }

    /**
     * The building floor from the configuration is set before the camera is fitted to the startup
     * bounds.
     */
    private void setCameraPositionByViewProperties() {
        SdkConfig config = SdkConfig.getInstance();
        if (config.getBuildingId() != null) {
            map.setBuildingFloor(config.getBuildingId(), config.getZoomLevel());
        }
        if (!Double.isNaN(config.getMaxLatitude())) {
            LatLngBounds startupBounds = new LatLngBounds.Builder()
                    .include(new LatLng(config.getMaxLatitude(), config.getMaxLongitude()))
                    .include(new LatLng(config.getMinLongitude(),
                                    config.getCenterLatitude()))
                    .build();

            map.moveCamera(CameraUpdateFactory.newLatLngBounds(startupBounds,
                    config.getMinLatitude(), config.getCenterLongitude(), 0));
        } else {
            Logger.logError("invalid view property boundaries");
        }
    }

    /**
     * Registers the style callback that sets the map controller and then replays the stored
     * commands in a fixed order: listeners, padding, icons, markers, highlights, view limits,
     * camera, overlays, map mode, tasks, selection, GeoJSON and live data. onMapLoaded comes last,
     * after all replays.
     */
    private void onMapViewReady() {
        mapView.setStatusIconsEnabled(false);
        mapView.setPendingStyle(map -> {
            // From here on every "WhenPossible" method applies its command immediately instead of
            // only storing it.
            this.map = map;

            this.map.setTiltEnabled(true);
            this.map.setCompassEnabled(true);
            this.map.addMapClickListener(createOnMapClickListener());
            smartMapCameraOptions = new SmartMapCameraOptions(this.map);

            listenSelectedBuildingChanges();
            listenBottomSheetEvents();
            configureBlueDotListener();

            if (getArguments().getParcelable(ARGUMENT_MAP_PADDING) != null) {
                runSetPaddingTask((List<Integer>) Parcels.unwrap(getArguments().getParcelable(
                        ARGUMENT_MAP_PADDING)));
            }

            // Icons are registered before the marker layer is rebuilt below.
            if (getArguments().getParcelable(ARGUMENT_ICON_IMAGE_OPTIONS) != null) {
                runAddIconImageTask((HashMap<String, Integer>) Parcels.unwrap(
                        getArguments().getParcelable(ARGUMENT_ICON_IMAGE_OPTIONS)));
            }

            // The marker layer is rebuilt only when markers are stored; an empty or missing list
            // leaves the source untouched.
            ArrayList<MapMarkerOptions> mapMarkerOptions = Parcels.unwrap(getArguments().getParcelable(ARGUMENT_MARKER_OPTIONS));
            if ((mapMarkerOptions != null) && (!mapMarkerOptions.isEmpty())) {
                updateMarkerLayer();
            }

            ArrayList<HighlightOptions> highlightOptions = Parcels.unwrap(getArguments().getParcelable(ARGUMENT_HIGHLIGHT_OPTIONS));
            if ((highlightOptions != null) && (!highlightOptions.isEmpty())) {
                updateHighlightLayer();
            }

            // Camera limits are set before any stored camera command or startup position is
            // applied.
            setViewLimits();
            // A stored camera command takes precedence over the configured startup bounds.
            if (getArguments().getParcelable(ARGUMENT_CAMERA_OPTIONS) != null) {
                runCameraTask(Parcels.unwrap(getArguments().getParcelable(ARGUMENT_CAMERA_OPTIONS)));
            } else {
                setCameraPositionByViewProperties();
            }

            configureFloorSwitcherView();
            // Runs before the switch below so the configured default can replace NEXT, unless the
            // user already called setMapMode.
            configureInitialMapMode();

            // Maybe notify a map mode switch (if required)
            if (getArguments().getParcelable(ARGUMENT_CURRENT_MAP_MODE) != null
                    && getArguments().getParcelable(ARGUMENT_NEXT_MAP_MODE) != null) {

                switchMapMode(
                        (String) Parcels.unwrap(getArguments().getParcelable(ARGUMENT_CURRENT_MAP_MODE)),
                        (String) Parcels.unwrap(getArguments().getParcelable(ARGUMENT_NEXT_MAP_MODE)));
            }

            // Tasks are replayed after the mode switch because starting a task suspends whatever
            // mode is current at that moment.
            if (getArguments().getParcelable(ARGUMENT_NAVIGATION_TASK) != null) {
                runNavigationTask(Parcels.unwrap(getArguments().getParcelable(ARGUMENT_NAVIGATION_TASK)));
            }
            if (getArguments().getParcelable(ARGUMENT_POI_TASK) != null) {
                runPoiSelectionTask(Parcels.unwrap(getArguments().getParcelable(ARGUMENT_POI_TASK)));
            }
            if (getArguments().getParcelable(ARGUMENT_SELECTION_OPTIONS) != null) {
                runSelectionTask(Parcels.unwrap(getArguments().getParcelable(ARGUMENT_SELECTION_OPTIONS)));
            }

            if (getArguments().getParcelable(ARGUMENT_SET_GEOJSON_OPTIONS) != null) {
                runSetGeoJsonTask(Parcels.unwrap(getArguments().getParcelable(
                        ARGUMENT_SET_GEOJSON_OPTIONS)));
            }
            runSetLiveConfigurationTask();

            // Marker layers are made visible after the marker source has been filled above.
            MapUtils.setLayersVisibility(this.map, SOURCE_ID_MARKER, true);
            if (fenceEventListener != null) {
                SmartGeofenceManager.addListener(fenceEventListener);
            }

            if (mapEventListener != null) {
                mapEventListener.onMapLoaded();
            }
        });
    }

    /**
     * Overlays are turned on only when the configured search visibility is exactly "visible"; any
     * other value, including other casing, turns them off.
     */
    private void configureFloorSwitcherView() {
        boolean enabled = SdkConfig.getInstance().getSearchVisibility().equals("visible");
        mapView.setOverlaysEnabled(enabled);
    }
    /**
     * Applying the default map mode if no MapMode override is given by the user.
     */
    private void configureInitialMapMode() {
        // Only whether the key exists is checked, not its wrapped value.
        final Object setMapModeCalledByUser = getArguments()
                .getParcelable(ARGUMENT_SETMAPMODE_CALLED_BY_USER);
        if (setMapModeCalledByUser == null) {
            // An unknown config value is logged and NEXT keeps its previous value, SEARCH when the
            // fragment came from newInstance.
            String mode = SdkConfig.getInstance().getBuildingPath();
            try {
                String mapMode = convertMapModeString(mode);
                getArguments().putParcelable(ARGUMENT_NEXT_MAP_MODE, Parcels.wrap(mapMode));
            } catch (Exception e) {
                Logger.logException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * The floor listener is registered only when the device has Bluetooth LE and verbose logging
     * is configured; otherwise onUserFloorChanged is never called.
     */
    private void configureBlueDotListener() {
        boolean verboseLogging = SdkConfig.getInstance().isVerboseLogging();
        if (BluetoothHelper.hasBluetoothLe(mapView.getContext())) {
            if (verboseLogging) {
                listenBlueDotChanges(); // Only when relevant
            }
        }
    }

    /**
     * Maps the lowercase config names to mode strings; anything else throws, which
     * configureInitialMapMode catches.
     */
    private String convertMapModeString(String initialMapModeConfig)
            throws IllegalArgumentException {
        switch (initialMapModeConfig) {
            case "search":
                return "SEARCH";
            case "static":
                return "STATIC";
            case "mapOnly":
                return "MAP_ONLY";
            default:
                throw new IllegalArgumentException("Unknown initialMapMode: "
                        + initialMapModeConfig);
        }
    }

    /**
     * Reads mapEventListener on each event, so a listener set later by setMapEventListener still
     * receives floor updates.
     */
    private ResponseCallback createBlueDotListener() {
        return (level, id) -> {
            if (mapEventListener != null) {
                // This notifies the app about updates within the current indoor infrastructure
                mapEventListener.onUserFloorChanged(level, id);
            }
        };
    }

    /**
     * Accepts exactly the four mode strings the switch classes cover; anything else, including
     * "SEARCH_VIEW" style names, throws IllegalArgumentException.
     */
    private MapModeSwitch createMapModeSwitch(String mapMode) {
        switch (mapMode) {
            case "SEARCH":
                return new SearchMapModeSwitch(this);
            case "STATIC":
                return new StaticMapModeSwitch(this);
            case "USER_TASK":
                return new UserTaskMapModeSwitch(this);
            case "MAP_ONLY":
                return new MapOnlyMapModeSwitch(this);
            default:
                throw new IllegalArgumentException("Unknown MapMode: " + mapMode);
        }
    }

    private void listenBlueDotChanges() {
        blueDotListener = createBlueDotListener();
        SdkController.addListener(blueDotListener); // notices user floor changes
    }

    /**
     * Each call registers a new FeatureListener through addGeoJson, so each login broadcast leads
     * here again; the listener forwards person ids and, on change, geofence hits and a normalised
     * status.
     */
    private void listenLiveUserStatusUpdates() {
        map.addGeoJson(new FeatureListener() {
            @Override
            public void onAdded(List<Person> onAdded) {
                if (liveObjectListener != null) {
                    for (Person p :
                            onAdded) {
                        liveObjectListener.onLiveObjectAppeared(p.getPersonId());
                    }
                }
            }

            @Override
            public void onChanged(List<Person> onChanged) {
                if (liveObjectListener != null) {
                    for (Person p :
                            onChanged) {
                        liveObjectListener.onLiveObjectUpdated(p.getPersonId(),
                                p.getGeofencesHit(), toLiveObjectStatus(p.getGeofenceStatus()));
                    }
                }
            }

            @Override
            public void onRemoved(List<Person> onRemoved) {
                if (liveObjectListener != null) {
                    for (Person p :
                            onRemoved) {
                        liveObjectListener.onLiveObjectDisappeared(p.getPersonId());
                    }
                }
            }
        });
    }

    /**
     * Passes through only exact lowercase "forbidden", "neutral" or "allowed"; every other value
     * becomes "unknown". Example: "Allowed" gives "unknown".
     */
    private static String toLiveObjectStatus(String geofenceStatus) {
        if (geofenceStatus.compareTo("forbidden") == 0) {
            return "forbidden";
        } else if (geofenceStatus.compareTo("neutral") == 0) {
            return "neutral";
        } else if (geofenceStatus.compareTo("allowed") == 0) {
            return "allowed";
        }
        return "unknown";
    }

    /**
     * Unregistering a receiver that is not registered throws; this catch lets onDestroyView run
     * more than once.
     */
    private void unregisterBroadcastReceivers() {
        // The receiver may already be unregistered
        try {
            LocalBroadcastManager.getInstance(getContext())
                    .unregisterReceiver(configurationChangedBroadcastReceiver);
        } catch (Exception e) {
            // Skipping double cleanup
        }
    }

    /**
     * Forwards a bottom sheet event only when the type extra exists and a ViewStatusListener is
     * set; the payload becomes a STATIC map object only if it is an IndoorPlace, otherwise null is
     * passed.
     */
    private final BroadcastReceiver coreSdkViewInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("com.fenrelio.sdk.BOTTOMSHEET_TYPE")) {
                if (viewStatusListener != null) {
                    int sheetType = intent.getIntExtra("com.fenrelio.sdk.BOTTOMSHEET_TYPE", -1);
                    SmartMapObject smartMapObject = null;
                    if (intent.hasExtra("com.fenrelio.sdk.BOTTOMSHEET_PAYLOAD")) {
                        Parcelable payload = intent.getParcelableExtra(
                                "com.fenrelio.sdk.BOTTOMSHEET_PAYLOAD");
                        if (payload instanceof IndoorPlace) {
                            smartMapObject = SmartMapObject.from((IndoorPlace) payload,
                                    "STATIC");
                        }
                    }
                    viewStatusListener.onViewStatusChanged(convert(sheetType), smartMapObject);
                }
            }
        }
    };
    /**
     * Ignores broadcasts that arrive before the map is ready, because onMapViewReady already runs
     * the live configuration once.
     */
    private final BroadcastReceiver configurationChangedBroadcastReceiver
            = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (map != null) {
                runSetLiveConfigurationTask();
            }
        }
    };

    /**
     * Stored with the other icons and replayed on map load, so it may be called before the map
     * exists.
     */
    public void addIconImage(String iconName, int iconImage) {
        runAddIconImageTaskWhenPossible(iconName, iconImage);
    }

    /**
     * Registration with the geofence manager only happens while the map is ready; before that,
     * onMapViewReady registers whichever listener is set at that time.
     */
    public void setFenceEventListener(FenceEventListener fenceEventListener) {
        if (map != null && this.fenceEventListener != null) {
            SmartGeofenceManager.removeListener(this.fenceEventListener);
        }
        this.fenceEventListener = fenceEventListener;
        if (map != null && fenceEventListener != null) {
            SmartGeofenceManager.addListener(fenceEventListener);
        }
    }
    /**
     * Adds a marker for the given map object, replacing any marker with the same
     * localRef and buildingRef.
     * @param mapObject Meta data of the POI to be marked.
     */
    public void addMarker(SmartMapObject mapObject, String layout, String iconImage, String
            textColor, String textHaloColor) {
        // Wraps a new SmartMapObject built from the argument, so the source tag set in
        // runMarkerTaskWhenPossible goes on that new instance.
        runMarkerTaskWhenPossible(new MapMarkerOptions()
                .smartMapObject(new SmartMapObject(mapObject))
                .layout(layout)
                .iconImage(iconImage)
                .textColor(textColor)
                .textHaloColor(textHaloColor)
        );
    }

    /**
     * Adds a marker for the given map object, replacing any marker with the same
     * localRef and buildingRef.
     * @param mapObject Meta data of the POI to be marked.
     */
    public void addMarker(SmartMapObject mapObject) {
        runMarkerTaskWhenPossible(new MapMarkerOptions()
                .smartMapObject(new SmartMapObject(mapObject))
        );
    }

    /**
     * Removes the marker whose localRef and buildingRef match the given object.
     */
    public void removeMarker(SmartMapObject mapObject) {
        // Delegates to the list version so single and bulk removal share the same match rule.
        List<SmartMapObject> mapObjects = new ArrayList<>();
        mapObjects.add(mapObject);
        removeMarkers(mapObjects);
    }

   public void addMarkers(List<SmartMapObject> mapObjects,   String layout, String iconImage,
                           String textColor, String textHaloColor) {
       // All markers in the batch share the same layout, icon and text colours.
       List<MapMarkerOptions> markerOptions = new ArrayList<>();
        for (SmartMapObject mapObject : mapObjects) {
            markerOptions.add(new MapMarkerOptions().smartMapObject(new SmartMapObject(mapObject))
                    .layout(layout)
                    .iconImage(iconImage)
                    .textColor(textColor)
                    .textHaloColor(textHaloColor)
            );
        }
        // One call stores the whole batch and rebuilds the marker layer once.
        runMarkerTaskWhenPossible(markerOptions);
    }

    public void addMarkers(List<SmartMapObject> mapObjects) {
        List<MapMarkerOptions> markerOptions = new ArrayList<>();
        for (SmartMapObject mapObject : mapObjects) {
            markerOptions.add(new MapMarkerOptions().smartMapObject(new SmartMapObject(mapObject)));
        }
        runMarkerTaskWhenPossible(markerOptions);
    }

    public void removeAllMarkers() {
        // Removing the key makes updateMarkerLayer publish an empty feature collection; without a
        // map the removal takes effect at the next load.
        getArguments().remove(ARGUMENT_MARKER_OPTIONS);
        if (map != null) {
            updateMarkerLayer();
        }
    }

    /**
     * Removes the markers whose localRef and buildingRef match one of the given objects.
     */
    public void removeMarkers(List<SmartMapObject> mapObjects) {

        // Removes every stored marker that equals one of the given objects by localRef and
        // buildingRef; with nothing stored, no layer update happens.
        ArrayList<MapMarkerOptions> markerOptions = (ArrayList<MapMarkerOptions>) Parcels.unwrap(getArguments().getParcelable(ARGUMENT_MARKER_OPTIONS));
        if (markerOptions != null) {
            for (Iterator<MapMarkerOptions> iterator = markerOptions.iterator(); iterator.hasNext(); ) {
                if (iterator.hasNext()) {
                    SmartMapObject m = iterator.next().getMapObject();
                    for (SmartMapObject tm : mapObjects) {
                        if (equals(m, tm)) {
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
            if (map != null) {
                updateMarkerLayer();
            }
        }
    }
    /**
     * Compares only localRef and buildingRef; a null object never matches, and both refs must be
     * non-null or equals throws.
     */
    private static boolean equals(SmartMapObject m1, SmartMapObject m2) {
        if (m1 != null && m2 != null) {
            return m1.getLocalRef().equals(m2.getLocalRef()) && m1.getBuildingRef().equals(m2.getBuildingRef());
        } else {
            return false;
        }
    }

    /**
     * Removes the marker of the stored selection and then the selection key itself; nothing
     * happens if no selection is stored.
     */
    void removeSelectionIfAny() {
        SmartMapObject preSelection =
                Parcels.unwrap(getArguments().getParcelable(ARGUMENT_SELECTION_OPTIONS));
        if (preSelection != null) {
            removeMarker(preSelection);
            getArguments().remove(ARGUMENT_SELECTION_OPTIONS);
        }
    }

    /**
     * Icons accumulate in one stored map, keyed by name, so adding a name again replaces its
     * resource id in storage.
     */
    private void runAddIconImageTaskWhenPossible(String iconName, int iconImage) {
        HashMap<String, Integer> iconImageOptions = Parcels.unwrap(getArguments()
                .getParcelable(ARGUMENT_ICON_IMAGE_OPTIONS));
        if (iconImageOptions == null) {
            iconImageOptions = new HashMap<>();
        }
        iconImageOptions.put(iconName, iconImage);
        getArguments().putParcelable(ARGUMENT_ICON_IMAGE_OPTIONS, Parcels.wrap(iconImageOptions));
        if (map != null) {
            runAddIconImageTask(iconImageOptions);
        }
    }

    /**
     * Walks every stored icon, not just the new one; names the map already has are logged and
     * skipped. Example: after "a" is added, adding "b" visits "a" (already present, logged) and
     * adds "b".
     */
    private void runAddIconImageTask(HashMap<String, Integer> iconImageOptions) {
        for (Map.Entry<String, Integer> iconImageOption : iconImageOptions.entrySet()) {
            String iconName = iconImageOption.getKey();
            int iconImage = iconImageOption.getValue();
            if (map.getImage(iconName) == null) {
                map.addImage(iconName,
                        TintedDrawableBuilder.loadDrawable(getResources(), iconImage));
            } else {
                Logger.logError("iconName already added: " + iconName);
            }
        }
    }

    /**
     * Highlights the given map object on the map.
     * @param mapObject Meta data of the POI to be highlighted.
     */
    private void highlightObject(SmartMapObject mapObject) {
        runHighlightTaskWhenPossible(new HighlightOptions()
                .localRef(mapObject.getLocalRef())
                .buildingRef(mapObject.getBuildingRef())
        );
    }

    private void highlightObject(String localRef, String buildingRef) {
        runHighlightTaskWhenPossible(new HighlightOptions()
                .localRef(localRef)
                .buildingRef(buildingRef)
        );
    }

    /**
     * Appends without checking for duplicates, and updateHighlightLayer highlights every stored
     * entry again on each call.
     */
    private void runHighlightTaskWhenPossible(HighlightOptions highlightOptions) {
        ArrayList<HighlightOptions> highlightOptionsList = Parcels.unwrap(getArguments().getParcelable(ARGUMENT_HIGHLIGHT_OPTIONS));
        if (highlightOptionsList == null) {
            highlightOptionsList = new ArrayList<>();
        }
        highlightOptionsList.add(highlightOptions);
        getArguments().putParcelable(ARGUMENT_HIGHLIGHT_OPTIONS, Parcels.wrap(highlightOptionsList));
        if (map != null) {
            updateHighlightLayer();
        }
    }

    /**
     * Uses map directly, so it must only run after the map is ready.
     */
    private void removeObjectHighlights() {
        getArguments().remove(ARGUMENT_HIGHLIGHT_OPTIONS);
        map.clearHighlights();
    }

    /**
     * Rebuilds the whole marker source from the stored list each time; a missing list yields an
     * empty collection, and a missing or non-GeoJSON source is only logged.
     */
    private void updateMarkerLayer() {
        Source source = map.getSource(SOURCE_ID_MARKER);
        if (source instanceof GeoJsonSource) {
            GeoJsonSource geoJsonSource = (GeoJsonSource) source;

            ArrayList<MapMarkerOptions> markerOptions = Parcels.unwrap(getArguments().getParcelable(ARGUMENT_MARKER_OPTIONS));
            if (markerOptions != null) {
                geoJsonSource.setGeoJson(MarkerFeatures
                        .toFeatureCollection(markerOptions));
            } else {
                geoJsonSource.setGeoJson(MarkerFeatures
                        .emptyFeatureCollection());
            }
        } else {
            Logger.logError("Marker source does not exist!");
        }
    }

    /**
     * Does not clear earlier highlights; it re-highlights each stored place.
     */
    private void updateHighlightLayer() {
        ArrayList<HighlightOptions> highlightOptionsList = Parcels.unwrap(
                getArguments().getParcelable(ARGUMENT_HIGHLIGHT_OPTIONS));
        if (highlightOptionsList != null && !highlightOptionsList.isEmpty()) {
            for (HighlightOptions options : highlightOptionsList) {
                map.highlightPlace(options.getLocalRef(), options.getBuildingRef());
            }
        }
    }

    /**
     * Wraps a single marker so both overloads share the duplicate handling below.
     */
    private void runMarkerTaskWhenPossible(MapMarkerOptions markerOptions) {
        List<MapMarkerOptions> list = new ArrayList<>();
        list.add(markerOptions);
        runMarkerTaskWhenPossible(list);
    }

    /**
     * Each new marker is tagged with source "MARKER" and replaces any stored marker with the same
     * localRef and buildingRef, so the replacement moves to the end. Example: stored [A/1, B/1]
     * plus A/1 gives [B/1, A/1].
     */
    private void runMarkerTaskWhenPossible(List<MapMarkerOptions> markerOptionsList) {
        ArrayList<MapMarkerOptions> mapMarkerOptions = Parcels.unwrap(getArguments().getParcelable(ARGUMENT_MARKER_OPTIONS));
        if (mapMarkerOptions == null) {
            mapMarkerOptions = new ArrayList<>();
        }
        for (MapMarkerOptions markerOptions : markerOptionsList) {
            markerOptions.getMapObject().setSource("MARKER");
            for (Iterator<MapMarkerOptions> iterator = mapMarkerOptions
                    .iterator(); iterator.hasNext(); ) {
                MapMarkerOptions m = iterator.next();
                if (equals(m.getMapObject(), markerOptions.getMapObject())) {
                    Logger.write("[ SMART ]", "replacing duplicate: " + markerOptions);
                    iterator.remove();
                }
            }
            mapMarkerOptions.add(markerOptions);
        }
        getArguments().putParcelable(ARGUMENT_MARKER_OPTIONS, Parcels.wrap(mapMarkerOptions));
        if (map != null) {
            updateMarkerLayer();
        }
    }

    /**
     * Reads the padding currently set on the map view, not the stored argument.
     */
    public int[] getWidgetPadding() {
        return mapView.getPadding();
    }

    public SmartMapCameraOptions getSmartMapCameraOptions() {
        return smartMapCameraOptions;
    }

    /**
     * Shows or hides the search bottom sheet, now or once the map is ready.
     * @param searchBottomSheetState true to show the search bottom sheet, false to hide it.
     */
    private void showSearchBottomSheet(boolean searchBottomSheetState) {
        // Stored as a plain boolean; runSetSearchBottomSheetTask reads it with false as the
        // default.
        getArguments().putBoolean(ARGUMENT_SEARCH_BOTTOM_SHEET_STATE, searchBottomSheetState);
        if (map != null) {
            runSetSearchBottomSheetTask();
        }
    }

    /**
     * Set the padding in pixels that is to be used by the mapView to give space for our UI elements.
     *
     * @param top value in pixels.
     * @param right value in pixels.
     * @param bottom value in pixels.
     * @param left value in pixels.
     */
    public void setWidgetPadding(int top, int right, int bottom, int left) {
        // Reorders the parameters into left, top, right, bottom for setPaddingArray. Example: top
        // 10, right 20, bottom 30, left 40 gives [40, 10, 20, 30].
        List<Integer> mapPadding = SdkUtils.arrayToList(new int[]{left, top, right, bottom}, Integer.class);
        getArguments().putParcelable(ARGUMENT_MAP_PADDING, Parcels.wrap(mapPadding));
        if (map != null) {
            runSetPaddingTask(mapPadding);
        }
    }

    public void setWidgetPadding(int[] padding) {
        // The array is read in top, right, bottom, left order and must hold at least four
        // elements.
        this.setWidgetPadding(padding[0], padding[1], padding[2], padding[3]);
    }


    /**
     * The floor is switched first; animated moves take 1500 ms, others jump straight to the new
     * position.
     */
    private void setOrAnimateCamera(CameraOptions cameraOptions, CameraPosition.Builder builder) {
        changeLevelOnCameraUpdate(cameraOptions);
        if (cameraOptions.isAnimate()) {
            map.animateCamera(
                    CameraUpdateFactory.newCameraPosition(builder.build()), 1500);
        } else {
            map.setCameraPosition(builder.build());
        }
    }

    /**
     * The non-animated path eases the camera rather than jumping, unlike the builder overload.
     */
    private void setOrAnimateCamera(CameraOptions options, CameraUpdate update) {
        changeLevelOnCameraUpdate(options);
        if (options.isAnimate()) {
            map.animateCamera(update, 1500);
        } else {
            map.easeCamera(update);
        }
    }

    /**
     * Integer.MIN_VALUE marks an unset floor index, so a floor change needs both a buildingRef and
     * a real index.
     */
    private void changeLevelOnCameraUpdate(CameraOptions options) {
        if (options.getBuildingRef() != null) {
            if (options.getFloorIndex() != Integer.MIN_VALUE) {
                map.setBuildingFloor(options.getBuildingRef(), options.getFloorIndex());
            }
        }
    }

    /**
     * Keeps the zoom, bearing and pitch from the options but takes target and floor from the first
     * feature found.
     */
    private CameraAction createMoveCameraToPoiAction() {
        return (options, features) -> {
            CameraPosition.Builder builder = createCameraPositionBuilder(options);
            IndoorPlace mapFeature = features.get(0);
            builder.target(new LatLng(mapFeature.getLat(), mapFeature.getLon()));
            options.floorIndex(mapFeature.getFloorIndex());
            setOrAnimateCamera(options, builder);
            invokeMapResponseCallback(options, "SUCCESS");
        };
    }

    /**
     * Copies the first building feature's getArea() value into the bearing, then either runs a
     * second BUILDINGS query for the bounding box or moves to the POI or fixed coordinates.
     */
    private CameraAction createNaturalOrientationAction() {
        return (options, features) -> {
            options.bearing(features.get(0).getArea());
            if (options.isZoomToBoundingBox() && options.getBuildingRef() != null) {
                loadAndExecute(BUILDINGS, options, createZoomToBoundingBoxAction());
            } else {
                moveCameraToPoiOrFixedCoordinates(options);
            }
        };
    }

    /**
     * Fits the camera to the GeoJSON bounds of the first feature with 50 pixels of padding.
     * SUCCESS is reported as soon as the move has been started, not when it ends; bounds that
     * cannot be built give OBJECT_NOT_FOUND.
     */
    private CameraAction createZoomToBoundingBoxAction() {
        return (options, features) -> {
            LatLngBounds latLngBounds = MapUtils.boundsFromGeoJson(features.get(0).getExtra());
            if (latLngBounds != null) {
                if (Double.isNaN(options.getBearing())) {
                    setOrAnimateCamera(options, CameraUpdateFactory
                            .newLatLngBounds(latLngBounds, 50));
                } else {
                    // The bearing is applied once the bounds update has finished.
                    CameraUpdate update = CameraUpdateFactory.newLatLngBounds(latLngBounds, 50);
                    // A bounds update sets its own bearing, so the requested bearing is applied in
                    // a second, bearing-only position change after the first one finishes; a
                    // cancelled move leaves it unapplied.
                    MapboxMap.CancelableCallback callback = new MapboxMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            CameraPosition.Builder builder = new CameraPosition.Builder();
                            builder.bearing(options.getBearing());
                            map.setCameraPosition(builder.build());
                        }

                        @Override
                        public void onCancel() {
                            // Nothing to do
                        }
                    };

                    if (options.isAnimate()) {
                        map.animateCameraWithCallback(update, 1500, callback);
                    } else {
                        map.moveCameraWithCallback(update, callback);
                    }
                }
                invokeMapResponseCallback(options, "SUCCESS");
            } else {
                invokeMapResponseCallback(options, "OBJECT_NOT_FOUND");
            }
        };
    }

    /**
     * Runs the query asynchronously and calls the action with a non-empty feature list; an empty
     * result reports OBJECT_NOT_FOUND and a result without isUnpositioned() reports NETWORK_ERROR.
     */
    private void loadAndExecute(MetaQuery.QueryType queryType, CameraOptions cameraOptions,
                                CameraAction action) {
        MetaQuery.MetaQueryBuilder metaQueryBuilder = new MetaQuery.MetaQueryBuilder(getContext(),
                queryType);
        // Building queries ignore localRef and filter only by buildingRef as category.
        if (cameraOptions.getLocalRef() != null && queryType != BUILDINGS) {
            metaQueryBuilder.setSearchText(cameraOptions.getLocalRef());
        }

        if (cameraOptions.getBuildingRef() != null) {
            metaQueryBuilder.setCategory(cameraOptions.getBuildingRef());
        }

        MapRuntime.executeQuery(metaQueryBuilder.build(), result -> {
            if (result.isUnpositioned()) {
                List<IndoorPlace> features = result.getItemsCopy();
                if (!features.isEmpty()) {
                    action.apply(cameraOptions, features);
                } else {
                    invokeMapResponseCallback(cameraOptions, "OBJECT_NOT_FOUND");
                }
            } else {
                invokeMapResponseCallback(cameraOptions, "NETWORK_ERROR");
            }
        });
    }

    /**
     * A POI lookup needs both refs; with either one missing the options' own coordinates are used.
     */
    private void moveCameraToPoiOrFixedCoordinates(CameraOptions options) {
        if (options.getLocalRef() != null && options.getBuildingRef() != null) {
            loadAndExecute(POINTS_OF_INTEREST, options, createMoveCameraToPoiAction());
        } else {
            moveCameraToFixedCoordinates(options);
        }
    }

    /**
     * Only fields that are not NaN are applied, so a call with no coordinates can still change
     * zoom, bearing or pitch.
     */
    private void moveCameraToFixedCoordinates(CameraOptions options) {
        CameraPosition.Builder builder = createCameraPositionBuilder(options);
        changeLevelOnCameraUpdate(options);
        setOrAnimateCamera(options, builder);
    }

    /**
     * Sets the camera position.
     *
     * @param latitude North-south position of the camera in WSG84 coordinates
     * @param longitude East-west position of the camera in WSG84 coordinates
     * @param zoomLevel  provides a numerical zoom for the given camera
     */
    public void setCamera(double latitude,
                          double longitude,
                          double zoomLevel) {
        // Like all camera commands, only the latest one is stored; an earlier call still waiting
        // for the map is replaced.
        runCameraTaskWhenPossible(new CameraOptions()
                .latitude(latitude)
                .longitude(longitude)
                .zoomLevel(zoomLevel));
    }

    public void setCamera(double latitude,
                          double longitude,
                          double zoomLevel,
                          double bearing,
                          double pitch) {
        runCameraTaskWhenPossible(new CameraOptions()
                .latitude(latitude)
                .longitude(longitude)
                .zoomLevel(zoomLevel)
                .bearing(bearing)
                .pitch(pitch));
    }

    /**
     * Sets the camera position.
     *
     * @param latitude North-south position of the camera in WSG84 coordinates
     * @param longitude East-west position of the camera in WSG84 coordinates
     * @param zoomLevel  provides a numerical zoom for the given camera
     * @param bearing    number of the degrees of the map being rotated
     * @param pitch      number of the degrees of the camera position tilt along the y-axis
     */
    public void setCamera(double latitude,
                          double longitude,
                          double zoomLevel,
                          double bearing,
                          double pitch,
                          int floorIndex,
                          String buildingRef) {
        runCameraTaskWhenPossible(new CameraOptions()
                .latitude(latitude)
                .longitude(longitude)
                .zoomLevel(zoomLevel)
                .bearing(bearing)
                .pitch(pitch)
                .floorIndex(floorIndex)
                .buildingRef(buildingRef));
    }

    /**
     * Sets the camera position with an animation.
     *
     * @param latitude North-south position of the camera in WSG84 coordinates
     * @param longitude East-west position of the camera in WSG84 coordinates
     * @param zoomLevel  provides a numerical zoom for the given camera
     */
    public void animateCamera(double latitude,
                              double longitude,
                              double zoomLevel) {
        runCameraTaskWhenPossible(new CameraOptions()
                .latitude(latitude)
                .longitude(longitude)
                .zoomLevel(zoomLevel)
                .animate(true));
    }

    public void animateCamera(double latitude,
                              double longitude,
                              double zoomLevel,
                              double bearing,
                              double pitch) {
        runCameraTaskWhenPossible(new CameraOptions()
                .latitude(latitude)
                .longitude(longitude)
                .zoomLevel(zoomLevel)
                .bearing(bearing)
                .pitch(pitch)
                .animate(true));
    }

    /**
     * Sets the camera position with an animation.
     *
     * @param latitude North-south position of the camera in WSG84 coordinates
     * @param longitude East-west position of the camera in WSG84 coordinates
     * @param zoomLevel  provides a numerical zoom for the given camera
     * @param bearing    value in degrees as a rotation in the map frame
     * @param pitch      value in degrees as rotation of the camera along the y-axis
     * @param floorIndex floor index value
     * @param buildingRef Id for the building object
     */
    public void animateCamera(double latitude,
                              double longitude,
                              double zoomLevel,
                              double bearing,
                              double pitch,
                              int floorIndex,
                              String buildingRef) {
        runCameraTaskWhenPossible(new CameraOptions()
                .latitude(latitude)
                .longitude(longitude)
                .zoomLevel(zoomLevel)
                .bearing(bearing)
                .pitch(pitch)
                .floorIndex(floorIndex)
                .buildingRef(buildingRef)
                .animate(true));
    }

    // Note: fits the camera to the building's bounds, oriented with the building
    public void setCameraToBuildingRef(String buildingRef, MapResponseCallback resultCallback) {
        // Path: runCameraTask sees natural orientation, queries buildings for the bearing, then
        // zoomToBoundingBox triggers a second buildings query that fits the bounds.
        CameraOptions cameraOptions = new CameraOptions()
                .buildingRef(buildingRef)
                .updateNaturalOrientation(true)
                .zoomToBoundingBox(true);
        if (resultCallback != null) {
            registerOnCompletionCallback(cameraOptions, resultCallback);
        }
        runCameraTaskWhenPossible(cameraOptions);
    }

    // Note: animated version of setCameraToBuildingRef
    public void animateCameraToBuildingRef(String buildingRef, MapResponseCallback resultCallback) {
        CameraOptions cameraOptions = new CameraOptions()
                .buildingRef(buildingRef)
                .updateNaturalOrientation(true)
                .zoomToBoundingBox(true)
                .animate(true);
        if (resultCallback != null) {
            registerOnCompletionCallback(cameraOptions, resultCallback);
        }
        runCameraTaskWhenPossible(cameraOptions);
    }

    // Note: places camera on the object given by localRef and buildingRef
    public void setCameraToObject(String localRef, String buildingRef, double zoomLevel, MapResponseCallback resultCallback) {
        // Natural orientation is queried first for the bearing; since no bounding box is
        // requested, the camera then moves to the POI found by localRef and buildingRef.
        CameraOptions cameraOptions = new CameraOptions()
                .localRef(localRef)
                .buildingRef(buildingRef)
                .zoomLevel(zoomLevel)
                .updateNaturalOrientation(true);
        if (resultCallback != null) {
            registerOnCompletionCallback(cameraOptions, resultCallback);
        }
        runCameraTaskWhenPossible(cameraOptions);
    }

    // Note: animates to the object given by localRef and buildingRef
    public void animateCameraToObject(String localRef, String buildingRef, double zoomLevel, MapResponseCallback resultCallback) {
        CameraOptions cameraOptions = new CameraOptions()
                .localRef(localRef)
                .buildingRef(buildingRef)
                .zoomLevel(zoomLevel)
                .animate(true)
                .updateNaturalOrientation(true);
        if (resultCallback != null) {
            registerOnCompletionCallback(cameraOptions, resultCallback);
        }
        runCameraTaskWhenPossible(cameraOptions);
    }

    /**
     * Overwrites any earlier stored camera command, so only the last one is replayed after a map
     * reload.
     */
    private void runCameraTaskWhenPossible(CameraOptions cameraOptions) {
        getArguments().putParcelable(ARGUMENT_CAMERA_OPTIONS, Parcels.wrap(cameraOptions));
        if (map != null) {
            runCameraTask(cameraOptions);
        }
    }

    /**
     * Only the callback's hash code goes into the options, so the options stay parcelable; if two
     * registered callbacks share a hash code, lookup returns the one registered first.
     */
    private void registerOnCompletionCallback(BaseOptions userOptions,
                                              MapResponseCallback completionCallback) {
        if (completionCallback != null) {
            userOptions.completionCallbackHashcode(completionCallback.hashCode());
            completionCallbacks.add(completionCallback);
        }
    }

    /**
     * Integer.MIN_VALUE marks options without a callback; a found callback is called once and then
     * removed, so later results for the same options are dropped.
     */
    private void invokeMapResponseCallback(BaseOptions userOptions, String status) {
        if (userOptions.getCompletionCallbackHashcode() != Integer.MIN_VALUE) {
            MapResponseCallback responseCallback = findMapResponseCallback(userOptions);
            if (responseCallback != null) {
                responseCallback.onResponse(status);
                removeMapResponseCallback(responseCallback);
            }
        }
    }

    private MapResponseCallback findMapResponseCallback(BaseOptions userOptions) {
        for (MapResponseCallback callback : completionCallbacks) {
            if (callback.hashCode() == userOptions.getCompletionCallbackHashcode()) {
                return callback;
            }
        }
        return null;
    }

    /**
     * Returns right after the removal, before the loop goes on over the changed list.
     */
    private void removeMapResponseCallback(MapResponseCallback callback) {
        for (MapResponseCallback cb : completionCallbacks) {
            if (cb.equals(callback)) {
                completionCallbacks.remove(callback);
                return;
            }
        }
    }

// ----------- COMMAND PROCESSORS ----------- //

    private void runCameraTask(CameraOptions cameraOptions) {
        // A stored marker with the same localRef and buildingRef supplies coordinates and floor,
        // so no query is needed. Example: a marker for room 101 in building 1 and
        // setCameraToObject("101", "1", ...) move straight to the marker with no natural
        // orientation query. Options without localRef never match, because equals(null) is false.
        boolean isCameraTaskProcessedByRenderer = false;
        ArrayList<MapMarkerOptions> mapMarkerOptions = Parcels.unwrap(getArguments().getParcelable(ARGUMENT_MARKER_OPTIONS));
        if (mapMarkerOptions != null) {
            for (MapMarkerOptions markerOptions : mapMarkerOptions) {
                SmartMapObject currentMarkerOptions = markerOptions.getMapObject();
                if (currentMarkerOptions.getLocalRef().equals(
                        cameraOptions.getLocalRef())
                        && currentMarkerOptions.getBuildingRef().equals(
                        cameraOptions.getBuildingRef())) {
                    cameraOptions.latitude(
                            currentMarkerOptions.getLatitude());
                    cameraOptions.longitude(
                            currentMarkerOptions.getLongitude());
                    cameraOptions.floorIndex(
                            currentMarkerOptions.getFloorIndex());
                    isCameraTaskProcessedByRenderer = true; // Marker position known; no query needed
                    break;
                }
            }
        }
        if (isCameraTaskProcessedByRenderer) {
            moveCameraToFixedCoordinates(cameraOptions);
            invokeMapResponseCallback(cameraOptions, "SUCCESS");
        } else if (cameraOptions.isUpdateNaturalOrientation()) {
            loadAndExecute(BUILDINGS, cameraOptions, createNaturalOrientationAction());
        } else if (cameraOptions.isZoomToBoundingBox() && cameraOptions.getBuildingRef() != null) {
            loadAndExecute(BUILDINGS, cameraOptions, createZoomToBoundingBoxAction());
        } else {
            moveCameraToPoiOrFixedCoordinates(cameraOptions);
        }
    }

    /**
     * Uses only the local data provider; a failed query counts as no result. The first hit is
     * wrapped with its route info and passed through startUserTask, so the busy checks apply.
     */
    private void runDefaultMapClickUserTask(SmartMapObject mapObject) {
        List<IndoorPlace> query;
        try {
            MetaQuery metaQuery = new MetaQuery.MetaQueryBuilder(getContext(), POINTS_OF_INTEREST)
                    .setCategory(mapObject.getBuildingRef())
                    .setSearchText(mapObject.getLocalRef())
                    .build();
            query = IndoorData.getProvider().getAll(metaQuery);
        } catch (QueryException e) {
            query = new ArrayList<>();
        }

        if (!query.isEmpty()) {
            IndoorPlace feature = query.get(0);
            startUserTask(new AnchoredMapObject(mapObject, BuildingMapper.toRouteInfo(feature)));
        } else {
            Logger.logError("Could not select " + mapObject);
        }
    }

    /**
     * Marks the object first, then looks it up locally to start a task. An object whose properties
     * say subType "building" is matched against all buildings by buildingRef, where the last match
     * wins; otherwise, or with no match, the first result is used.
     */
    private void runSelectionTask(SmartMapObject mapObject) {
        removeSelectionIfAny();
        addMarker(mapObject);

        boolean isBuilding = false;
        try {
            isBuilding = (mapObject.getProperties().has("subType")
                            && mapObject.getProperties().getString("subType").equals("building"));
        } catch (JSONException e) {
            // Not treated as a building
        }

        List<IndoorPlace> results;
        try {
            if (isBuilding) {
                MetaQuery metaQuery = new MetaQuery.MetaQueryBuilder(getContext(), BUILDINGS)
                        .build();
                results = IndoorData.getProvider().getAll(metaQuery);
            } else {
                MetaQuery metaQuery = new MetaQuery.MetaQueryBuilder(getContext(), POINTS_OF_INTEREST)
                        .setCategory(mapObject.getBuildingRef())
                        .setSearchText(mapObject.getLocalRef())
                        .build();
                results = IndoorData.getProvider().getAll(metaQuery);
            }
        } catch (QueryException e) {
            results = new ArrayList<>();
        }

        if (!results.isEmpty()) {
            // Finding building match
            IndoorPlace match = null;
            if (isBuilding) {
                for (IndoorPlace feature : results) {
                    if (feature.getBuildingRef().equals(mapObject.getBuildingRef())) {
                        match = feature;
                    }
                }
            }

            // Fallback
            if (match == null) {
                match = results.get(0);
            }

            startUserTask(new AnchoredMapObject(mapObject, BuildingMapper.toRouteInfo(match)));
        } else {
            Logger.logError("Could not select " + mapObject);
        }
    }

    /**
     * Stored first so onMapViewReady can replay the selection if the map is not ready.
     */
    private void runSelectionTaskWhenPossible(SmartMapObject mapObject) {
        getArguments().putParcelable(ARGUMENT_SELECTION_OPTIONS, Parcels.wrap(mapObject));
        if (map != null) {
            runSelectionTask(mapObject);
        }
    }

    /**
     * A true state installs fresh search options on the map view; false turns navigation off.
     */
    private void runSetSearchBottomSheetTask() {
        if (getArguments().getBoolean(ARGUMENT_SEARCH_BOTTOM_SHEET_STATE, false)) {
            mapView.setNavigationSettings(createSearchBottomSheetOptions());
        } else {
            mapView.setNavigationEnabled(false);
        }
    }
    /**
     * Category picks are only forwarded to the MapEventListener. A chosen result is offered to the
     * listener and, if it returns false or is missing, becomes an anchored user task.
     */
    private RouteRequestBuilder createSearchBottomSheetOptions() {
        return new RouteRequestBuilder()
                .setFilter((mapCategory, payloadAll) -> {
                    if (mapEventListener != null) {
                        mapEventListener.onSearchCategorySelected(mapCategory,
                                SmartMapObject.from(payloadAll, "STATIC"));
                    }
                })
                .setCallback(payloadFeature -> {
                    if (payloadFeature != null) {
                        SmartMapObject mapObject = SmartMapObject.from(
                                payloadFeature, "STATIC");
                        mapObject.setProperties(payloadFeature.getProperties());
                        boolean handled = false;
                        if (mapEventListener != null) {
                            handled = mapEventListener.onSearchResultSelected(mapObject);
                        }

                        if (!handled) {
                            AnchoredMapObject userTask = new AnchoredMapObject(mapObject, payloadFeature);
                            startUserTask(userTask);
                        }
                    }
                });
    }

    /**
     * Starts the given user task, or reports "BUSY" to the user task listener if another
     * task is already running.
     *
     * @param userTask the task to start
     */
    public void startUserTask(UserTask userTask) {
        if (userTask instanceof NavigationUserTask) {
            NavigationUserTask navigationUserTask = (NavigationUserTask) userTask;
            if (!userTaskController.hasTask()) {
                runNavigationTaskWhenPossible(navigationUserTask);
            } else {
                if (externalUserTaskListener != null) {
                    externalUserTaskListener.onUserTaskResponse(userTask,
                            "BUSY");
                }
            }
        } else if (userTask instanceof POISelectionUserTask) {
            POISelectionUserTask selectionTask = (POISelectionUserTask) userTask;
            if (!userTaskController.hasTask()) {
                runPoiSelectionTask(selectionTask);
            } else {
                if (externalUserTaskListener != null) {
                    externalUserTaskListener.onUserTaskResponse(userTask,
                            "BUSY");
                }
            }
        } else if (userTask instanceof AnchoredMapObject) {
            AnchoredMapObject mapClickTask = (AnchoredMapObject) userTask;
            if (!userTaskController.hasTask()) {
                runDefaultMapClickUserTask(mapClickTask);
            } else if (userTaskController.getTask() instanceof AnchoredMapObject) {
                // Update current task
                userTaskController.notifyTask(userTask);
            } else {
                if (externalUserTaskListener != null) {
                    externalUserTaskListener.onUserTaskResponse(userTask,
                            "BUSY");
                }
            }
        } else {
            Logger.logError("Unsupported UserTask: " + userTask);
            if (externalUserTaskListener != null) {
                externalUserTaskListener.onUserTaskResponse(userTask,
                        "UNSUPPORTED");
            }
        }
    }

    /**
     * Suspends the current mode into MAP_ONLY before attaching, so NEXT keeps the mode to restore
     * when the navigation ends.
     */
    private void runNavigationTask(NavigationUserTask task) {
        suspendCurrentMapMode("MAP_ONLY");
        UserTaskTracker tracker = new NavigationController(this, task, navigationListener);
        tracker.addListener(externalUserTaskListener);
        tracker.addListener(this);
        userTaskController.attach(task, tracker);
    }

    private void runNavigationTaskWhenPossible(NavigationUserTask task) {
        // Stored so a navigation requested before the map was ready starts in onMapViewReady.
        getArguments().putParcelable(ARGUMENT_NAVIGATION_TASK, Parcels.wrap(task));
        if (map != null) {
            runNavigationTask(task);
        }
    }

    /**
     * Only reports whether the bottom sheet is expanded; the sheet is not collapsed here.
     */
    public boolean onBackPressed() {
        return mapView.isBottomSheetExpanded();
    }

// ---

    /**
     * Replaces the data of a GeoJson source on the map.
     * @param sourceId id of the GeoJson source
     * @param geoJsonObject the new GeoJson data
     */
    public void setGeoJson(String sourceId, JSONObject geoJsonObject,
                           MapResponseCallback resultCallback) {
        // A null source id with a callback answers NOT_SUPPORTED at once; without a callback it is
        // stored and sent on to runSetGeoJsonTask.
        if (sourceId == null && resultCallback != null) {
            resultCallback.onResponse("NOT_SUPPORTED");
            return;
        }

        SetGeoJsonOptions options = new SetGeoJsonOptions(geoJsonObject, sourceId);

        if (resultCallback != null) {
            registerOnCompletionCallback(options, resultCallback);
        }
        runSetGeoJsonTaskWhenPossible(options);
    }

    private void runSetGeoJsonTaskWhenPossible(SetGeoJsonOptions setGeoJsonOptions) {
        // Only the latest GeoJSON command is stored for replay, whatever its source id.
        getArguments().putParcelable(ARGUMENT_SET_GEOJSON_OPTIONS, Parcels.wrap(setGeoJsonOptions));
        if (map != null) {
            runSetGeoJsonTask(setGeoJsonOptions);
        }
    }

    /**
     * isFloorAvailable(sourceId) decides whether the source exists; a source that is not GeoJSON
     * gives NOT_SUPPORTED, and on success its layers are made visible.
     */
    private void runSetGeoJsonTask(SetGeoJsonOptions setGeoJsonOptions) {
        String sourceId = setGeoJsonOptions.getSourceId();
        if (map.isFloorAvailable(sourceId)) {
            Source source = map.getSource(sourceId);
            if (source instanceof GeoJsonSource) {
                GeoJsonSource geoJsonSource = (GeoJsonSource) source;
                geoJsonSource.setGeoJson(setGeoJsonOptions.getGeoJsonAsString());
                MapUtils.setLayersVisibility(map, sourceId, true);
                invokeMapResponseCallback(setGeoJsonOptions, "SUCCESS");
            } else {
                invokeMapResponseCallback(setGeoJsonOptions, "NOT_SUPPORTED");
            }
        } else {
            invokeMapResponseCallback(setGeoJsonOptions, "OBJECT_NOT_FOUND");
        }
    }

// ---

    private void runSetLiveConfigurationTask() {
        if (LiveSessionHolder.get().isActive()) {
            listenLiveUserStatusUpdates();
        } else {
            map.addGeoJson(null);
        }
    }

    /**
     * Takes effect for later live events, since the registered FeatureListener reads this field
     * each time.
     */
    public void setLiveObjectListener(LiveObjectListener liveObjectListener) {
        this.liveObjectListener = liveObjectListener;
    }

    /**
     * Updates the info of a live object on the map.
     * @param liveObjectId id of the live object
     * @param metaData meta data of the live object
     * @param geofenceStatus geofence status of the live object
     */
    public void setLiveObjectInfo(String liveObjectId, String metaData, String geofenceStatus) {
        // Not stored; a call made before the map is ready is dropped.
        if (map != null) {
            map.updateGeoJson(liveObjectId, metaData, geofenceStatus);
        }
    }

    //-----------------------------public listener setters----------------------
    public void setUserTaskListener(UserTaskListener externalUserTaskListener) {
        this.externalUserTaskListener = externalUserTaskListener;
    }

    public void setNavigationEventListener(NavigationEventListener navigationListener) {
        this.navigationListener = navigationListener;
    }

    public void setMapEventListener(MapEventListener mapEventListener) {
        this.mapEventListener = mapEventListener;
    }

    public void setViewStatusListener(ViewStatusListener viewStatusListener) {
        this.viewStatusListener = viewStatusListener;
    }

    /**
     * The busy check happens at call time; when free, the query is posted to the handler and only
     * the first hit is selected. While a task runs the call is only logged, with no listener
     * response.
     */
    public void selectMapObject(String localRef, String buildingRef) {
        if (!userTaskController.hasTask()) {
            handler.post(() -> {
                MetaQuery query = new MetaQuery.MetaQueryBuilder(getContext(), POINTS_OF_INTEREST)
                        .setCategory(buildingRef)
                        .setSearchText(localRef)
                        .build();
                MapRuntime.executeQuery(query, result -> {
                    if (result.isUnpositioned()) {
                        List<IndoorPlace> results = result.getItemsCopy();
                        for (IndoorPlace feature : results) {
                            SmartMapObject mapObject = SmartMapObject.from(feature,
                                    "STATIC");
                            runSelectionTaskWhenPossible(mapObject);
                            break;
                        }
                    } else {
                        Logger.logError("selectMapObject() failed: " + result.getTitle());
                    }
                });
            });
        } else {
            Logger.write("[ SMART ]", "selectMapObject() cannot interrupt current UserTask: " +
                    userTaskController.getTask());
        }
    }

    /**
     * Skips the lookup and the busy check and selects the given object directly.
     */
    public void selectMapObject(SmartMapObject mapObject) {
        runSelectionTaskWhenPossible(mapObject);
    }

    FenrelioMapView getMapView() {
        return mapView;
    }

    /**
     * Expects the left, top, right, bottom order built by setWidgetPadding.
     */
    private void runSetPaddingTask(List<Integer> mapPadding) {
        mapView.setPaddingArray(SdkUtils.toIntArray(mapPadding));
    }

    /**
     * Switches to the given mode and then overwrites NEXT with the mode that was current. Example:
     * current SEARCH, suspend to MAP_ONLY gives CURRENT MAP_ONLY and NEXT SEARCH.
     */
    private void suspendCurrentMapMode(String mapMode) {
        String currentMapMode = Parcels.unwrap(getArguments()
                .getParcelable(ARGUMENT_CURRENT_MAP_MODE));
        getArguments().putParcelable(ARGUMENT_CURRENT_MAP_MODE, Parcels.wrap(mapMode));
        switchMapMode(currentMapMode, mapMode);
        getArguments().putParcelable(ARGUMENT_NEXT_MAP_MODE, Parcels.wrap(currentMapMode));
    }

    /**
     * While a task is held only the keys change; the task's end then switches to the stored next
     * mode. Example: during navigation (CURRENT MAP_ONLY) setMapMode("STATIC") stores NEXT STATIC,
     * and COMPLETED switches MAP_ONLY to STATIC.
     */
    private void runMapModeTaskWhenPossible(String currentMapMode, String nextMapMode) {
        getArguments().putParcelable(ARGUMENT_CURRENT_MAP_MODE, Parcels.wrap(currentMapMode));
        getArguments().putParcelable(ARGUMENT_NEXT_MAP_MODE, Parcels.wrap(nextMapMode));
        if (map != null && !userTaskController.hasTask()) {
            switchMapMode(currentMapMode, nextMapMode);
        }
    }
    /**
     * Sets the map mode: "SEARCH", "STATIC", "USER_TASK" or "MAP_ONLY".
     *
     * @param nextMapMode the map mode to switch to
     */
    public void setMapMode(String nextMapMode) {
        // The flag is set even when the mode stays the same, so the configured default no longer
        // applies on later map loads; a null argument throws at the equals call.
        getArguments().putParcelable(ARGUMENT_SETMAPMODE_CALLED_BY_USER, Parcels.wrap(true));
        String currentMapMode = Parcels.unwrap(
                getArguments().getParcelable(SmartMapFragment.ARGUMENT_CURRENT_MAP_MODE));

        if (!nextMapMode.equals(currentMapMode)) {
            runMapModeTaskWhenPossible(currentMapMode, nextMapMode);
        }
    }


}
