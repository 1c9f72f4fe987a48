/*
 * Holds a navigation request: a start reference and building, or one or more destination map
 * objects, plus an optional origin. Each constructor fills at most one of these groups, and
 * toString shows the destinations when any exist, otherwise the start and building references.
 */
package com.fenrelio.smart;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcel;

@Parcel
public class NavigationUserTask extends UserTask {

    private String localRef;
    private String buildingRef;

    private SmartMapObject origin = null;
    private ArrayList<SmartMapObject> mapObjects = new ArrayList<>();

    public NavigationUserTask(String localRef, String buildingRef) {
        this.localRef = localRef;
        this.buildingRef = buildingRef;
    }

    public String getBuildingRef() {
        return buildingRef;
    }

    public String getLocalRef() {
        return localRef;
    }

    /**
     * Returns the task's own list, so changes made by the caller alter this task.
     */
    public List<SmartMapObject> getMapObjects() {
        return mapObjects;
    }

    public SmartMapObject getOrigin() {
        return origin;
    }

    public void setOrigin(SmartMapObject origin) {
        this.origin = origin;
    }

    @Override
    public String toString() {
        if (!mapObjects.isEmpty()) {
            return SdkUtils.describeObject(this,
                    "mapObject=" + mapObjects);
        } else {
            return SdkUtils.describeObject(this,
                    "localRef=" + localRef,
                    "buildingRef=" + buildingRef);
        }
    }

    // Navigation to a single map object
    public NavigationUserTask(SmartMapObject to) {

        // A null target is added as a null element, not rejected.
        List<SmartMapObject> mapObjects = new ArrayList<>();
        mapObjects.add(to);

        this.mapObjects.addAll(mapObjects);
    }

    // Navigation through a list of map objects
    public NavigationUserTask(List<SmartMapObject> mapObjects) {
        this.mapObjects.addAll(mapObjects);
    }

    // For Parcels
    NavigationUserTask() {
    }
}
