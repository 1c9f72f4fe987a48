package com.fenrelio.smart;

import org.parceler.Parcel;

/**
 * User task that shows the given POI in the selected item panel with a custom action button. The
 * action completes the task; closing the panel cancels it.
 */
@Parcel
public class POISelectionUserTask extends UserTask {

    private SmartMapObject mapObject;
    private boolean addMarker;
    private String actionButtonText;
    /**
     * Drawable resource id of the action button icon.
     */
    private int actionButtonIcon;

    /**
     * @param mapObject        the POI to select
     * @param addMarker        true to mark the POI on the map while the panel shows
     * @param actionButtonText label of the action button
     * @param actionButtonIcon drawable resource of the action button icon
     */
    public POISelectionUserTask(SmartMapObject mapObject, boolean addMarker, String actionButtonText, int actionButtonIcon) {
        this.mapObject = mapObject;
        this.addMarker = addMarker;
        this.actionButtonText = actionButtonText;
        this.actionButtonIcon = actionButtonIcon;
    }

    // For Parcels
    POISelectionUserTask() {
    }

    public SmartMapObject getMapObject() {
        return mapObject;
    }

    public boolean addMarker() {
        return addMarker;
    }

    public String getActionButtonText() {
        return actionButtonText;
    }

    public int getActionButtonIcon() {
        return actionButtonIcon;
    }

    @Override
    public String toString() {
        return SdkUtils.describeObject(this, "mapObject=" + mapObject, "actionButtonText=" + actionButtonText);
    }
}
