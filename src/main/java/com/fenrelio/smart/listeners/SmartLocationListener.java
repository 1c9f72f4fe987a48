package com.fenrelio.smart.listeners;

/**
 * floorId is an integer floor index, while levelId is a string identifier.
 */
public interface SmartLocationListener {

    /**
     * @param longitude longitude coordinate.
     * @param latitude  latitude coordinate.
     * @param levelId   level identifier for the location.
     * @param floorId   floor index for the location.
     */
    void onLocationChanged(double longitude, double latitude, String levelId, int floorId);

}
