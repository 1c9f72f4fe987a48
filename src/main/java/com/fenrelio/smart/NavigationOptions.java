package com.fenrelio.smart;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcel;

/**
 * A collection of options for a Navigation API object.
 *
 */
@Parcel
final class NavigationOptions {

    /**
     * Starts empty and is never reassigned here, so destinations only accumulate; after parceling
     * it may be null if a null list was written.
     */
    private ArrayList<SmartMapObject> mapObjects;
    private String localRef;
    private String buildingRef;

    public NavigationOptions() {
        mapObjects = new ArrayList<>();
    }

    /**
     * Sets the building of the navigation.
     * @param buildingRef The buildingRef.
     * @return This instance.
     */
    public NavigationOptions buildingRef(String buildingRef) {
        this.buildingRef = buildingRef;
        return this;
    }

    /**
     * Building of the navigation.
     * @return The buildingRef.
     */
    public String getBuildingRef() {
        return buildingRef;
    }

    /**
     * Origin of the navigation.
     * @return The localRef of the start position.
     */
    public String getLocalRef() {
        return localRef;
    }

    /**
     * List of destinations of the navigation.
     *
     * @return The list of destinations.
     */
    public List<SmartMapObject> getMapObjects() {
        return mapObjects;
    }

    /**
     * The start position of the navigation identified by the given localRef.
     *
     * @param localRef The localRef to use for the start position.
     * @return This instance.
     */
    public NavigationOptions localRef(String localRef) {
        this.localRef = localRef;
        return this;
    }

    /**
     * Adds a list of stops as the destinations of the navigation.
     *
     * @param mapObjects List of destination stops/mapObjects.
     * @return This instance.
     */
    public NavigationOptions mapObjects(List<SmartMapObject> mapObjects) {
        this.mapObjects.addAll(mapObjects);
        return this;
    }

    @Override
    public String toString() {
        // When destinations exist only they are described, and the start position and building are
        // left out of the text.
        if (!mapObjects.isEmpty()) {
            return SdkUtils.describeObject(this,
                    "mapObject=" + mapObjects);
        } else {
            return SdkUtils.describeObject(this,
                    "localRef=" + localRef,
                    "buildingRef=" + buildingRef);
        }
    }
}
