package com.fenrelio.smart;

import android.os.Parcelable;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

import org.json.JSONObject;

/**
 * Interface for functions that SDK offers for different kind of geographic data
 * objects.
 */
@SuppressWarnings({"EmptyMethod", "unused", "JavaDoc"})
interface GeoFeature extends Parcelable {

    /**
     * @return id of the feature
     */
    @SuppressWarnings("unused")
    String getId();

    /**
     * @return label of the feature
     */
    @SuppressWarnings("unused")
    String getLabel();

    /**
     *@return name of the feature
     */
    @SuppressWarnings("unused")
    String getName();

    /**
     * @return building as reference
     */
    @SuppressWarnings("unused")
    String getBuildingRef();

    /**
     * @return floor of the feature
     */
    @SuppressWarnings("unused")
    int getFloor();

    /**
     * @return distance for feature
     */
    @SuppressWarnings("unused")
    double getDistance();

    /**
     * @return heading of the feature
     */
    @SuppressWarnings("unused")
    double getDuration();

    /**
     * @return list of points for the feature
     */
    @SuppressWarnings("unused")
    List<LatLng> getPoints();

    /**
     * @return Json object of feature
     */
    @SuppressWarnings("unused") JSONObject toJson();
}
