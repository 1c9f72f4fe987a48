package com.fenrelio.smart;

import android.location.Location;
import android.os.Parcelable;

/**
 * A device position with its source, building and floor information.
 */
interface SteerLocation extends Parcelable {

    boolean isValid();

    /**
     * Get the geographic latitude of the coordinate.
     *
     * @return latitude
     */
    double getLatitude();

    /**
     * Get the geographic longitude of the coordinate.
     *
     * @return longitude
     */
    double getLongitude();

    double getAltitude();

    float getAccuracy();

    boolean hasAccuracy();

    String getProvider();

    void setProvider(String provider);

    String getSource();

    long getTime();

    float getSpeed();

    /**
     * Compared with the last reported floor to detect floor changes for Fenrelio locations.
     */
    int getFloorIndex();

    boolean isMock();

    boolean hasBearing();

    void setLatitude(double latitude);

    void setLongitude(double longitude);

    void setAltitude(double altitude);

    void setAccuracy(float accuracy);

    void setFloorIndex(int index);

    void setTime(long updateMillis);

    void setBearing(float bearing);

    void setSpeed(float speed);

    /**
     * "no-building" marks a location outside any building.
     */
    String getBuildingRef();

    void setBuildingRef(String ref);

    float distanceTo(SteerLocation other);

    @Deprecated
    void recycle();

    @Deprecated
    void release();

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
