package com.fenrelio.smart;

import android.location.Location;
import android.os.Parcelable;

/**
 * A device position with its source, building and floor information.
 */
interface SteerLocation extends Parcelable {

    boolean isValid();

    double getAltitude();

    /**
     * Get the geographic longitude of the coordinate.
     *
     * @return longitude
     */
    double getLongitude();

    /**
     * Get the geographic latitude of the coordinate.
     *
     * @return latitude
     */
    double getLatitude();

    float getAccuracy();

    boolean hasBearing();

    String getProvider();

    void setBuildingRef(String buildingRef);

    String getSource();

    long getTime();

    float getBearing();

    /**
     * Compared with the last reported floor to detect floor changes for Fenrelio locations.
     */
    int getFloorIndex();

    boolean hasAccuracy();

    boolean hasFloorIndex();

    void setAltitude(double altitude);

    void setLatitude(double latitude);

    void setLongitude(double longitude);

    void setBearing(float bearing);

    void setFloorIndex(int index);

    void setTime(long updateMillis);

    void setAccuracy(float accuracy);

    void setBearingAccuracy(float degrees);

    /**
     * "no-building" marks a location outside any building.
     */
    String getBuildingRef();

    void setProvider(String provider);

    float distanceTo(SteerLocation other);

    @Deprecated
    void removeBearing();

    @Deprecated
    void removeAccuracy();

    /**
     * Delegates to the platform; results[0] receives the distance in metres, and further slots, if
     * present, receive bearings.
     */
    static void distanceBetween(double startLatitude, double startLongitude,
                               double endLatitude, double endLongitude, float[] results) {
        Location.distanceBetween(startLatitude, startLongitude,
                endLatitude, endLongitude, results);
    }

}
