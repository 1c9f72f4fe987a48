/*
 * Tracks which indoor building and floor the map shows, and keeps the level picker, camera
 * controller, layer filters and annotation filters in step with it. Building data arrives from a
 * BuildingSelector through onBuildingFloorsChanged, which caches IndoorBuilding objects by id.
 * Position updates come in through onPositionChanged and may switch floors through
 * focusBuildingLevel and handleFloorUpdate, which pass level changes to the
 * FloorControllerListener; onFloorChanged then applies the chosen level everywhere and notifies
 * overlay listeners. Collaborators are injected by setters and must be set before the methods that
 * use them, and the active flag set by enableTracking gates several of these steps.
 */
package com.fenrelio.smart;

import android.view.View;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

final class FloorController implements BuildingSelector.BuildingSelectionListener {
    private final FloorControllerListener listener;
    private UserLocationPresenter cameraController;
    private LayerFilterManager mapHelper;
    private LevelPickerView levelPicker;
    private AnnotationManager levelChanger;
    /**
     * Overlay listeners that are told about selection and clearing; as a HashSet, it registers a
     * listener added twice only once, and notification order is unspecified.
     */
    private final Set<SteerMapController.OverlayListener> listeners;
    private SteerLocation currentPosition;
    private BuildingSelector buildingSource;
    /**
     * Buildings created by onBuildingFloorsChanged, keyed by building id and reused when the same
     * id comes back.
     */
    private final Map<String, IndoorBuilding> buildings;
    /**
     * Level index requested by focusBuildingLevel for a building that is not loaded yet; it is
     * applied and removed when that building is first built.
     */
    private final Map<String, Integer> pendingLevels;
    private IndoorBuilding activeBuilding;
    /**
     * Id of the level last applied by onFloorChanged. It starts in the same "no-building-0" form
     * that floorKey gives for no position, and handleFloorUpdate ignores a level with this id.
     */
    private String activeFloorId;
    private boolean showLevelPicker;
    /**
     * While true, the next building load scrolls the picker to its level through showFloor;
     * showFloor clears it, and the out-of-scope branch during navigation sets it again.
     */
    private boolean useDefaultFloor;
    private boolean active;
    private boolean navigationOngoing;

    FloorController(FloorControllerListener listener) {
        this.listeners = new HashSet<>();
        this.currentPosition = null;
        this.buildings = new HashMap<>();
        this.pendingLevels = new HashMap<>();
        this.activeBuilding = null;
        this.activeFloorId = "no-building-0";
        this.showLevelPicker = true;
        this.useDefaultFloor = true;
        this.active = false;
        this.navigationOngoing = false;
        this.listener = listener;
    }

    void removeListener(SteerMapController.OverlayListener l) {
        this.listeners.remove(l);
    }

    void addListener(SteerMapController.OverlayListener l) {
        this.listeners.add(l);
    }

    @Deprecated
    void setFloors(List<TimedTask> floors) {
        this.levelChanger.removeAnnotations(floors);
    }

    @Deprecated
    TimedTask resolveFloor(MapOverlay annotation) {
        return this.levelChanger.createAnnotation(this.levelPicker.getContext(), annotation);
    }

    void setNavigationOngoing(boolean navigationOngoing) {
        this.navigationOngoing = navigationOngoing;
    }

    /**
     * Hiding takes effect here only if the picker is shown; showing waits for onFloorChanged,
     * which makes the picker visible when this flag is set.
     */
    void setPickerVisible(boolean show) {
        this.showLevelPicker = show;
        if (!this.showLevelPicker && this.levelPicker.isShown()) this.levelPicker.setVisibility(View.INVISIBLE);
    }

    void setCameraController(UserLocationPresenter cameraController) {
        this.cameraController = cameraController;
    }

    void setCameraFollow(boolean follow) {
        this.cameraController.setEnabled(follow);
    }

    void setLevelPicker(LevelPickerView levelPicker) {
        this.levelPicker = levelPicker;
    }

    @Deprecated
    void setLevelChanger(AnnotationManager levelChanger) {
        this.levelChanger = levelChanger;
    }

    void selectBuilding(String buildingRef) {
        this.buildingSource.setPendingBuilding(buildingRef);
    }

    /**
     * For an unknown building the index is stored in pendingLevels and overwrites any earlier
     * request for the same id. For example, focusBuildingLevel("B2", 1) before B2 loads passes 1
     * to setActiveLevel when B2 is built.
     */
    void focusBuildingLevel(String buildingRef, int levelIndex) {
        if (this.buildings.containsKey(buildingRef)) {
            IndoorLevel level = Objects.requireNonNull(this.buildings.get(buildingRef)).getLevels().get(levelIndex);
            if (level != null) handleFloorUpdate(level, false);
            else Logger.logError("Building " + buildingRef + " has no level index " + levelIndex);
        } else this.pendingLevels.put(buildingRef, levelIndex);
    }

    boolean isInCurrentBuilding(SteerLocation location) {
        // True only when the location's building ref equals the active building id and is not
        // "no-building"; a null location or no active building gives false.
        return location != null && this.activeBuilding != null && location.getBuildingRef().equals(this.activeBuilding.getId()) && !location.getBuildingRef().equals("no-building");
    }

    IndoorBuilding getActiveBuilding() {
        return this.activeBuilding;
    }

    SteerLocation getCurrentPosition() {
        return this.currentPosition;
    }

    boolean isNavigationOngoing() {
        return this.navigationOngoing;
    }

    void setMapHelper(LayerFilterManager mapHelper) {
        this.mapHelper = mapHelper;
    }

    void parseLayers(JSONObject root) {
        this.mapHelper.parseLayers(root);
    }

    void highlight(String localRef, String buildingRef) {
        this.mapHelper.updateHighlightFilters(localRef, buildingRef);
    }

    void resetHighlights() {
        this.mapHelper.resetHighlightFilters();
    }

    void setAccuracyOverride(float radius) {
        // Ignored while tracking is not enabled.
        if (this.active) this.cameraController.setOverrideValue(radius);
    }

    void focusActiveFloor() {
        // Focuses index 0 of the active building's level list.
        if (this.activeBuilding != null) this.focusBuildingLevel(this.activeBuilding.getId(), 0);
    }

    void setCurrentPosition(SteerLocation location) {
        // Floor keys are compared before currentPosition is overwritten. For example, "B1-0" to
        // "B1-1" counts as a change, and so does null to "B1-0", because null maps to
        // "no-building-0".
        boolean floorChanged = !floorKey(this.currentPosition).equals(floorKey(location));
        this.currentPosition = location;
        this.cameraController.setLocation(location);
        // Inside the active building only a floor change touches the picker; outside it, the
        // picker is refreshed on every update.
        if (isInCurrentBuilding(location)) {
            if (floorChanged) {
                this.levelPicker.removeLevel(location.getFloorIndex());
            }
        } else this.levelPicker.refresh();
    }

    void clearPosition() {
        // The camera controller is set active before the position is dropped; while it is active,
        // updateLevelPicker refreshes the picker instead of marking a floor.
        this.cameraController.setActive(true);
        this.levelPicker.refresh();
        this.currentPosition = null;
    }

    void onPause() {
        this.buildingSource.ensureScheduled();
    }

    void stopTracking() {
        this.buildingSource.start();
    }

    void resumeTracking() {
        this.buildingSource.refresh();
    }

    void enableTracking() {
        // active is raised before the building source is enabled and lowered only after it is
        // disabled, so callbacks during either call see tracking as on. It gates
        // setAccuracyOverride, onFloorChanged and the out-of-scope notice.
        this.active = true;
        this.cameraController.pause();
        this.buildingSource.enable();
    }

    void disableTracking() {
        this.cameraController.resume();
        this.buildingSource.disable();
        this.active = false;
    }

    /**
     * Ignores null and the level that is already active. If the level belongs to a building other
     * than the active one, only that cached building's active level is set and no listener is
     * told; for the active building, the change goes to FloorControllerListener.onLevelChanged.
     */
    private void handleFloorUpdate(IndoorLevel floor, boolean animate) {
        if (floor == null) return;
        if (this.activeFloorId.equals(floor.getId())) return;
        // The building is taken from the level id, so ids such as "B1" and "B12" stay distinct.
        if (this.activeBuilding == null || !buildingBaseId(floor.getId()).equals(this.activeBuilding.getId())) {
            String buildingName = buildingBaseId(floor.getId());
            IndoorBuilding building = this.buildings.get(buildingName);
            if (building != null) Objects.requireNonNull(this.buildings.get(buildingName)).setActiveLevel(floor.getNumber());
            else {
	            StringBuilder sb = new StringBuilder();
	            for (String s : buildings.keySet()) {
		            sb.append(s).append(", ");
	            }
	            // Lists the known building ids so a level id whose base matches no loaded building
	            // can be traced.
	            Logger.write("[ ERROR ]","Unknown building: " + buildingName + ". Known buildings: " + new StringBuilder(sb.substring(0, sb.lastIndexOf(", "))));
            }
        } else if (this.listener != null) this.listener.onLevelChanged(floor, animate);
    }

    // Strips a trailing "-<number>" (or a lone trailing "-") level suffix from a level id.
    private static String buildingBaseId(String levelId) {
        // Worked traces: "B1-3" gives tmp "B1" and suffix "-3", which parses, so the result is
        // "B1". "B1--2" leaves tmp "B1-", which ends with "-", so the result is "B1". "B1-"
        // returns "B1". "B1-x" fails to parse and stays "B1-x". An id without "-" is returned
        // unchanged.
        if (levelId.contains("-")) {
            String tmp = levelId.substring(0, levelId.lastIndexOf("-"));
            if (tmp.endsWith("-")) levelId = tmp.substring(0, tmp.lastIndexOf("-"));
            else {
                String levelName = levelId.substring(tmp.length());
                if (levelName.equals("-")) return tmp;
                try {
                    Integer.parseInt(levelName);
                    levelId = tmp;
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return levelId;
    }

    /**
     * Formats a position as "<buildingRef>-<floorIndex>", e.g. "B1-2", with null treated as
     * "no-building-0"; it is used to detect floor changes and for logging.
     */
    private static String floorKey(SteerLocation location) {
        String buildingRef;
        int floorIndex;
	    buildingRef = "no-building";
	    floorIndex = 0;
        if (location != null) {
            buildingRef = location.getBuildingRef();
            floorIndex = location.getFloorIndex();
        }

        return buildingRef + "-" + floorIndex;
    }

    /**
     * A null target focuses level 0 of "no-building", which is stored as pending when no building
     * with that id is loaded.
     */
    private void switchFloor(SteerLocation prev, SteerLocation next) {
        if (next != null) {
            Logger.write("[  MAP  ]", "automatic floor switch: " + floorKey(prev) + " to " + floorKey(next));

            focusBuildingLevel(next.getBuildingRef(), next.getFloorIndex());
        } else {
            focusBuildingLevel("no-building", 0);
        }

    }

    /**
     * Does nothing unless a building is active and tracking is enabled. The level's number is
     * adopted only if the active building has that index. Either way, the filters, camera and
     * annotations are then updated from the building's active level index, and every overlay
     * listener gets onSelectionChanged.
     */
    void onFloorChanged(IndoorLevel level, boolean animate) {
        if (this.activeBuilding != null && this.active) {
            if (this.activeBuilding.hasLevelIndex(level.getNumber())) {
                Logger.write("[ FLOOR ]", "activating level: " + level);
                this.activeFloorId = level.getId();
                this.levelPicker.updateLevel(level.getNumber());
                this.activeBuilding.setActiveLevel(level.getNumber());
            }

            if (this.levelPicker.getVisibility() != View.VISIBLE && this.showLevelPicker)
                this.levelPicker.setVisibility(View.VISIBLE);

            this.mapHelper.applyLayerFilters(this.activeBuilding.getId(), this.activeBuilding.getActiveLevelIndex(), animate);
            this.cameraController.setBuilding(this.activeBuilding.getId(), this.activeBuilding.getActiveLevelIndex());
            this.levelChanger.updateBuildingFilter(this.activeBuilding.getId(), this.activeBuilding.getActiveLevelIndex());
            this.updateLevelPicker();

            for (SteerMapController.OverlayListener l : this.listeners) {
                l.onSelectionChanged(this.activeBuilding);
            }
        }

    }

    /**
     * The picker marks the position's floor only while the position is in the active building and
     * the camera controller is not active; otherwise the picker is refreshed.
     */
    private void updateLevelPicker() {
        if (this.isInCurrentBuilding(this.currentPosition) && !this.cameraController.isActive()) {
            this.levelPicker.removeLevel(this.currentPosition.getFloorIndex());
        } else this.levelPicker.refresh();

    }

    void onPositionChanged(SteerLocation location, boolean autoSwitch) {
        // prev and floorChanged are taken before setCurrentPosition replaces currentPosition.
        // Inside the active building a floor change always switches floors; outside it, switching
        // happens only when autoSwitch is true.
        SteerLocation prev = this.currentPosition;
        boolean floorChanged = !floorKey(prev).equals(floorKey(location));
        this.setCurrentPosition(location);
        boolean isInCurrentBuilding = this.isInCurrentBuilding(location);
        if (isInCurrentBuilding && floorChanged) {
            this.switchFloor(prev, location);
        } else if (!isInCurrentBuilding && autoSwitch) {
            this.switchFloor(prev, location);
            // When autoSwitch is on outside the active building, the position's building is
            // chosen when there is a location.
            if (this.currentPosition != null) this.buildingSource.onBuildingChosen(this.currentPosition.getBuildingRef());
        }

    }

    /**
     * Registers this controller as the selector's listener, so onBuildingFloorsChanged calls come
     * from the selector set here.
     */
    void setBuildingSource(BuildingSelector buildingSource) {
        this.buildingSource = buildingSource;
        this.buildingSource.setListener(this);
    }

    @Override
    public void onBuildingFloorsChanged(String id, int[] levelIndices, String[] levelImageUrls, int zeroLevelIndex) {
        boolean refreshListeners = false;
        if (id != null && !id.isEmpty()) {
            if (this.buildings.containsKey(id)) {
                this.activeBuilding = this.buildings.get(id);
            } else {
                IndoorBuilding building = new IndoorBuilding(id, zeroLevelIndex);

                // Level ids take the form "<id>-<index>"; for example, building "B1" with index -1
                // gives "B1--1", which buildingBaseId maps back to "B1". levelImageUrls must be at
                // least as long as levelIndices.
                for(int i = 0; i < levelIndices.length; ++i) building.addLevel(new IndoorLevel(String.format(Locale.US, "%s-%d", id, levelIndices[i]), levelIndices[i], levelImageUrls[i]));

                // A pending focus request takes precedence over the building's resolved default
                // level and is consumed here.
                if (this.pendingLevels.containsKey(id)) building.setActiveLevel(this.pendingLevels.remove(id));
                else building.setActiveLevel(building.getResolvedLevelIndex());

                this.buildings.put(id, building);
                this.activeBuilding = building;
            }

            Logger.write("[ FLOOR ]", "activating building: " + this.activeBuilding);

            this.levelPicker.setBuildingLevels(this.activeBuilding);
            IndoorLevel floor = this.activeBuilding.getActiveLevel();
            // Falls back to the resolved level when the building has no active level.
            if (floor == null) {
                floor = this.activeBuilding.getResolvedLevel();
                Logger.write("[ FLOOR ]", "no active floor, using default instead: " + floor);
            }

            // showFloor runs only on the first load after useDefaultFloor is set, and
            // handleFloorUpdate forwards the level unless it is already active.
            if (this.useDefaultFloor) this.showFloor(floor);
            this.handleFloorUpdate(floor, false);
            // Re-applying the same position checks the picker against the new active building
            // without counting a floor change.
            this.setCurrentPosition(this.currentPosition);
            refreshListeners = true;
        } else if (this.navigationOngoing) {
            Logger.write("[ FLOOR ]", "buildings out of scope, but navigation is ongoing. Keeping current building focused: " + this.activeBuilding);
            this.useDefaultFloor = true;
        } else {
            Logger.write("[ FLOOR ]", "buildings out of scope");
            this.activeBuilding = null;
            this.levelPicker.setVisibility(View.GONE);
            this.cameraController.setBuilding("no-building", 0);
            this.levelChanger.updateBuildingFilter("no-building", 0);
            this.activeFloorId = "no-building-0";
            if (this.listener != null && this.active) this.listener.onOutOfScope();

            refreshListeners = true;
        }

        if (refreshListeners) {
            for (SteerMapController.OverlayListener l : this.listeners) {
                l.onSelectionCleared();
            }
        }

    }

    /**
     * Selects and scrolls to the level in the picker, then clears useDefaultFloor so later
     * building loads leave the picker position alone.
     */
    private void showFloor(IndoorLevel floor) {
        this.levelPicker.updateLevel(floor.getNumber());
        this.levelPicker.scrollToSelected();
        this.updateLevelPicker();
        this.useDefaultFloor = false;
    }

    /**
     * Receives level changes from handleFloorUpdate, plus the out-of-scope notice, which is sent
     * only while tracking is active.
     */
    interface FloorControllerListener {
        void onOutOfScope();

        void onLevelChanged(IndoorLevel level, boolean animate);
    }

}
