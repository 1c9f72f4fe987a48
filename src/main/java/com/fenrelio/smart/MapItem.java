/*
 * Describes a map item in which every method has a default, so implementers override only what
 * they carry. The defaults mark absence: "" for text, empty arrays, null for localized text and
 * location, "no-building", Integer.MIN_VALUE for floor and distance, -1 for item type and 0 for
 * the icon.
 */
package com.fenrelio.smart;

import org.json.JSONObject;

interface MapItem {
    default public String[] getTags() {
        return new String[0];
    }
    default public String[] getKeywords() {
        return new String[0];
    }
    default public String getLocalRef() {
        return "";
    }
    default public String getTitle() {
        return "";
    }
    /**
     * Falls back to getTitle, so overriding getTitle also changes the short title.
     */
    default public String getShortTitle()
    {
        return getTitle();
    }
    default public String getLocalizedTitle(String language) {return null;}
    default public String getLocalizedShortTitle(String language) { return null; }
    default public String getLocalizedDescription(String language) { return null; }
    default public String[] getLocalizedKeywords(String language) { return new String[0]; }
    default public String getDescription() { return ""; }
    default public String getBuildingRef() { return "no-building";
    }
    default public int getFloorIndex() { return Integer.MIN_VALUE; }
    default public String getFloorTitle() {
        return "";
    }
    default public String getBuildingTitle() { return ""; }
    default public int getDistance() { return Integer.MIN_VALUE; }
    /**
     * Does nothing by default, so getDistance keeps returning Integer.MIN_VALUE unless both
     * methods are overridden.
     */
    default public void setDistance(int distance){}
    default public int getItemType() {return -1;}

    default JSONObject getProperties() {
        return new JSONObject();
    }


    default public SteerLocation getLocation() {return null; }
    default public int getIconResId() {return 0;}
}
