/*
 * Runs a point-of-interest selection as a user task. The start method reports STARTED to each
 * listener, looks up places matching the task's building ref and local ref, and shows the first
 * match in the map's selected-item panel. Dismissing the panel reports COMPLETED and sets
 * completed, which keeps a later close from also reporting CANCELLED. The stop method only hides
 * the panel.
 */
package com.fenrelio.smart;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.fenrelio.smart.listeners.UserTaskListener;

import java.util.ArrayList;
import java.util.List;

class PoiSelectionTask implements UserTaskTracker {
    private SmartMapFragment fragment;
    private POISelectionUserTask userTask;
    private List<UserTaskListener> listeners = new ArrayList<>();
    private boolean completed = false;

    private SelectedItemPanel.OnDismissListener onCompleted = () -> {
        for (UserTaskListener listener : listeners) {
            listener.onUserTaskResponse(userTask, "COMPLETED");
            completed = true;
        }
    };
    private SelectedItemPanel.OnCloseListener onCancelled = () -> {
        if (!completed) {
            for (UserTaskListener listener : listeners) {
                listener.onUserTaskResponse(userTask, "CANCELLED");
            }
        }
    };

    PoiSelectionTask(SmartMapFragment fragment, POISelectionUserTask userTask) {
        this.fragment = fragment;
        this.userTask = userTask;
    }

    private void startSelection() {
        // Let UI know that the task has started
        for (UserTaskListener listener : listeners) {
            listener.onUserTaskResponse(userTask, "STARTED");
        }
        // Prepare SelectedItemPanel
        List<IndoorPlace> indoorPlaces;

        // The building ref is passed as the category and the local ref as the search text; a
        // QueryException is treated as no results.
        try {
            indoorPlaces = IndoorData.getProvider()
                    .getAll(new MetaQuery.MetaQueryBuilder(fragment.getContext(), MetaQuery.QueryType.POINTS_OF_INTEREST)
                            .setCategory(userTask.getMapObject().getBuildingRef())
                            .setSearchText(userTask.getMapObject().getLocalRef()).build());
        } catch (QueryException exception) {
            indoorPlaces = new ArrayList<>();
        }

        // With no match, listeners have already received STARTED but hear nothing further.
        if (!indoorPlaces.isEmpty()) {
            // Only the first result is shown in the panel.
            IndoorPlace poi = indoorPlaces.get(0);
            fragment.getMapView()
                    .showSelectedItemPanel(
                            SelectedItemPanelBuilder.fromSource(poi).setAddMarker(userTask.addMarker())
                                    .setActionLabel(userTask.getActionButtonText())
                                    .setActionIcon(fragment.getContext().getResources().getDrawable(userTask.getActionButtonIcon()))
                                    .setListener(onCompleted).setOnCancelListener(onCancelled)
                    );
        } else {
            Logger.logError("Could not select " + userTask.getMapObject());
        }
    }

    @Override
    public void start() {
        startSelection();
    }

    @Override
    public void stop() {
        fragment.getMapView().hideSelectedItemPanel();
    }

    @Override
    public void addListener(UserTaskListener listener) {
        // Null listeners are dropped, and listeners added after start miss the STARTED response.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public boolean isInside(LatLng target) {
        // Reports no target as inside, whatever its position.
        return false;
    }
}
