/*
 * Keeps a building selected on a Mapbox map and reports its floors. Each updateSelection pass
 * queries rendered building_outline features, first at one point and then over a screen rectangle,
 * lets matchFromList pick one, and sends its parsed floor indexes, names and default index to the
 * listener. A Handler repeats the pass every 750 ms until a building is applied. Passes do nothing
 * before enable, and the listener must be set before any selection change, because it is called
 * without a null check.
 */
package com.fenrelio.smart;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;

final class BuildingSelector {

    interface BuildingSelectionListener {
        void onBuildingFloorsChanged(String ref, int[] levelIndexes, String[] levelIndexTags, int defaultLevelIndex);
    }

    private final SteerMapController mapHost;
    /**
     * Created with the constructing thread's Looper, so the delayed passes run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set by applyBuilding and reset by start; while false, each delayed pass schedules the next
     * one.
     */
    private boolean selectionDone = false;
    private Feature selectedBuilding = null;
    private boolean active = false;
    /**
     * When non-null, only a building with this buildingRef may be selected; it is cleared once
     * that building is applied.
     */
    private String pendingBuildingRef = null;
    private BuildingSelectionListener listener;

    BuildingSelector(SteerMapController mapHost) {
        this.mapHost = mapHost;
    }

    /**
     * Queries the building_outline layer at map.l(); a NullPointerException or Error is logged and
     * becomes an empty list, so the caller moves on to the rectangle query.
     */
    private static List<Feature> queryBuildingsAtPoint(MapboxMap map) {
        final PointF screenCenter = map.l();
        try {
            return map.queryRenderedFeatures(screenCenter, "building_outline");
        } catch (NullPointerException | Error e) {
            Logger.logError("queryRenderedFeatures() throws: " + e.getLocalizedMessage());
            return new ArrayList<>();
        }
    }

    /**
     * The split lists line up by position: floorIndexList "0,1,2" with floorNameList "G,M,1"
     * yields indexes {0,1,2} and names {"G","M","1"}. A name list with fewer entries than the
     * index list throws ArrayIndexOutOfBoundsException, and a non-numeric index throws
     * NumberFormatException.
     */
    private void applyBuilding(Feature building) {
        selectedBuilding = building;
        String levelIndexListString = selectedBuilding.getStringProperty("floorIndexList");
        String levelNameListString = selectedBuilding.getStringProperty("floorNameList");

        String[] levelIndexArray = levelIndexListString.split(",");
        String[] levelNameArray = levelNameListString.split(",");

        int[] levelIndexes = new int[levelIndexArray.length];
        String[] floorNames = new String[levelIndexArray.length];
        for(int i=0; i<levelIndexArray.length; i++) {
            levelIndexes[i] = Integer.parseInt(levelIndexArray[i]);
            floorNames[i] = levelNameArray[i];
        }

        int defaultLevelIndex = 0;
        if(selectedBuilding.hasProperty("floorDefaultIndex")) {
            defaultLevelIndex = Integer.parseInt(
                    selectedBuilding.getStringProperty("floorDefaultIndex"));
        }

        listener.onBuildingFloorsChanged(selectedBuilding.getStringProperty("buildingRef"), levelIndexes, floorNames, defaultLevelIndex);
        // Marking the selection done and removing queued callbacks ends the 750 ms polling chain.
        selectionDone = true;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Each run schedules itself again after its pass unless a building was applied; calling this
     * while a chain is already queued adds a second chain.
     */
    private void scheduleCheck() {
        handler.postDelayed(() -> {
            updateSelection();
            // Ensure continuous calls until a building is found.
            if(!selectionDone) {
                scheduleCheck();
            }
        }, 750L);
    }

    void setListener(BuildingSelectionListener listener) {
        this.listener = listener;
    }

    void refresh() {
        updateSelection();
    }

    void start() {
        handler.removeCallbacksAndMessages(null);
        selectionDone = false;
        scheduleCheck();
    }

    void enable() {
        active = true;
    }

    /**
     * Stops polling but leaves selectionDone as it is, so ensureScheduled can resume the polling
     * later.
     */
    void disable() {
        active = false;
        handler.removeCallbacksAndMessages(null);
    }

    private void updateSelection() {
        if(active && SdkConfig.isStarted()) {
            MapboxMap map = mapHost.getMap();

            final double zoom = map.getCameraPosition().zoom;
            // Below the configured zoom level, any selection is dropped and no feature query is
            // made.
            if (zoom < mapHost.getConfig().getZoomLevel()) {
                clearSelection();
                return;
            }

            final List<Feature> features = queryBuildingsAtPoint(map);

            // First, find the building rendered in the middle of the screen
            if(matchFromList(features) != 0) {
                return;
            }

            // Alternatively, find a building anywhere on the visible map
            final List<Feature> fromScreen = queryBuildingsInRect(map);

            if(matchFromList(fromScreen) != 0) {
                return;
            }

            // Otherwise clear the selection
            clearSelection();
        }
    }

    /**
     * Accepts only features that have a buildingRef, a subType equal to building_outline, and both
     * floor list properties; each rejection is logged.
     */
    private static boolean isBuildingFeature(Feature feature) {
        if (feature == null)
            return false;
        if(feature.hasProperty("buildingRef") && feature.hasProperty("subType")
            && feature.getStringProperty("subType").equals("building_outline")) {
            if(feature.hasProperty("floorIndexList") && feature.hasProperty("floorNameList")) {
                return true;
            } else {
                Logger.logError("missing building properties: " + feature.properties());
                return false;
            }
        } else {
            Logger.logError("Feature is not a building: " + feature);
            return false;
        }
    }

    private void clearSelection() {
        // This guard means the listener hears a null building only once per cleared selection.
        if (selectedBuilding != null) {
            Logger.write("[ FLOOR ]", "clearing building selection...");
            selectedBuilding = null;
            listener.onBuildingFloorsChanged(null, null, null, 0);
        }
    }

    void onBuildingChosen(String ref) {
        // The ref no-building is ignored, and a null ref throws NullPointerException from
        // compareTo.
        if("no-building".compareTo(ref) != 0) {
            setPendingBuilding(ref);
            updateSelection();
        }
    }

    void ensureScheduled() {
        if(!selectionDone) {
            scheduleCheck();
        }
    }

    /**
     *
     * @return 1 If the list contained the same building as currently
     *              selected.
     *         2 If a building from the list (the pending one, if set) was selected.
     *         0 Otherwise.
     */
    private int matchFromList(List<Feature> list) {
        // force stop when the same as previous
        for (Feature feature : list) {
            // Example: with B1 selected and features [B2, B1], this loop finds B1 and returns 1,
            // so the selection does not move to B2.
            if (isBuildingFeature(feature)) {
                if (isSameAsSelected(feature)) {
                    return 1;
                }
            }
        }


        for (Feature feature : list) {
            if (isBuildingFeature(feature)) {
                // Without a pending ref, the first valid building is applied, since an equal one
                // would already have returned 1 above. With a pending ref, only the building with
                // a matching buildingRef is applied, and the ref is then cleared.
                if(pendingBuildingRef == null) {
                    if (!isSameAsSelected(feature)) {
                        applyBuilding(feature);
                        return 2;
                    }
                } else {
                    if(pendingBuildingRef.compareTo(feature.getStringProperty("buildingRef")) == 0) {
                        applyBuilding(feature);
                        pendingBuildingRef = null;
                        return 2;
                    }
                }
            }
        }
        return 0;
    }

    private static List<Feature> queryBuildingsInRect(MapboxMap map) {
        // The rectangle spans from (0,0) to map.m(), with the same empty-list fallback as the
        // point query.
        final PointF mapCorner = map.m();

        final RectF mapRect = new RectF(0, 0, mapCorner.x, mapCorner.y);
        try {
            return map.queryRenderedFeatures(mapRect, "building_outline");
        } catch (NullPointerException | Error e) {
            Logger.logError("queryRenderedFeatures() throws: " + e.getLocalizedMessage());
            return new ArrayList<>();
        }
    }

    private boolean isSameAsSelected(Feature feature) {
        final String remoteRef = feature.getStringProperty("buildingRef");
        return selectedBuilding != null && remoteRef.equals(selectedBuilding.getStringProperty("buildingRef"));
    }


    void setPendingBuilding(String buildingRef) {
        pendingBuildingRef = buildingRef;
        // The selection is dropped without notifying the listener.
        selectedBuilding = null;
    }
}
