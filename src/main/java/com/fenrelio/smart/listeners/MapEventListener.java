package com.fenrelio.smart.listeners;

import com.fenrelio.smart.SmartMapObject;

import java.util.List;

import org.json.JSONObject;

/**
 * All callbacks have default implementations. The boolean ones return false, meaning the event was
 * not handled, so default handling continues.
 */
public interface MapEventListener {

    /**
     * Callback for event when map objects are clicked.
     * @param objects List objects that had been touched simultaneously.
     * @return true if the event was handled; defaults to false.
     */
    default boolean onMapClick(List<SmartMapObject> objects) {
        // Override and return true to consume the click.
        return false;
    }


    /**
     * Map loaded
     */
    default void onMapLoaded() {
    }

    /**
     * Callback for event when user selects a specific result item from Search view
     * @param smartMapObject SmartMapObject that is now selected
     * @return true if the selection was handled; defaults to false.
     */
    default boolean onSearchResultSelected(SmartMapObject smartMapObject) {
        // Override and return true to take over the selection from the default behaviour.
        return false;
    }

    /**
     * Callback for event when user selects a category, with the map objects of that category.
     */
    default void onSearchCategorySelected(JSONObject category, List<SmartMapObject> mapObjectList) {
    }

    /**
     * Callback for event when visible floor is changed in MapView.
     * @param levelIndex index of the new floor.
     * @param floorName Name of the new floor.
     */
    default void onVisibleFloorChanged(int levelIndex, String floorName) {
    }

    /**
     * Callback for event when the user's floor is changed.
     * @param levelIndex index of the new floor.
     * @param floorName Name of the new floor.
     */
    default void onUserFloorChanged(int levelIndex, String floorName) {
    }

}
