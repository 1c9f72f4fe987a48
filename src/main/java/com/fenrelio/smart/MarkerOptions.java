/*
 * Holds the position, building, floor and display settings of a map marker, built either through
 * Builder or from an IndoorPlace. Builder starts each required value at a sentinel that build
 * rejects, so coordinates, building reference and floor must be set before build succeeds. Image
 * name, drawable, source and extras keep their Builder defaults on this path, since Builder has no
 * setters for them. The package-private no-arg constructor skips all checks and leaves fields at
 * Java defaults for the parcel read path to fill by name.
 */
package com.fenrelio.smart;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcel;

/**
 * Parameters for a Marker object.
 */
@Parcel
class MarkerOptions {

    static final String DEFAULT_IMAGE_NAME = "category_marker";
    static final String DEFAULT_MARKER_SOURCE = "marker";

    private String sourceId;
    private double lon;
    private double lat;

    private String buildingRef;     // Building reference of the marker
    private int floorIndex;         // Vertical level of the marker on its building
    private String localRef;        // Optional local reference for the item
    private String id;
    private String title;
    private Bundle extras;
    private int drawableRes;
    private String imageName;

    /**
     * Copies every Builder-checked value from the place, so a place with a null building
     * reference, a NaN coordinate, an Integer.MIN_VALUE floor, or a null id or title makes build
     * throw IllegalArgumentException; localRef may be null.
     */
    public static MarkerOptions from(IndoorPlace indoorPlace) {
        return new Builder()
                .setCoordinates(indoorPlace.getLat(), indoorPlace.getLon())
                .setTitle(indoorPlace.getTitle())
                .setId(indoorPlace.getId())
                .setLocalRef(indoorPlace.getLocalRef())
                .setBuildingRef(indoorPlace.getBuildingRef())
                .setFloorIndex(indoorPlace.getFloorIndex())
                .build();
    }

    public String getBuildingRef() {
        return buildingRef;
    }

    public int getDrawableRes() {
        return drawableRes;
    }

    public Bundle getExtras() {
        return extras;
    }

    public int getFloorIndex() {
        return floorIndex;
    }

    public String getId() {
        return id;
    }

    public String getImageName() {
        return imageName;
    }

    public double getLatitude() {
        return lat;
    }

    public String getLocalRef() {
        return localRef;
    }

    public double getLongitude() {
        return lon;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return SdkUtils.describeObject(this,
                "localRef=" + localRef,
                "buildingRef=" + buildingRef,
                "floorIndex=" + floorIndex,
                "source=" + sourceId);
    }

    MarkerOptions() {
    }

    /**
     * Copies all eleven Builder values; the Builder is not kept, so later setter calls on it do
     * not change this instance.
     */
    private MarkerOptions(Builder builder) {
        this.lat = builder.latitude;
        this.lon = builder.longitude;
        this.buildingRef = builder.buildingRef;
        this.floorIndex = builder.floorIndex;
        this.localRef = builder.localRef;
        this.id = builder.id;
        this.title = builder.title;
        this.imageName = builder.imageName;
        this.drawableRes = builder.drawableRes;
        this.sourceId = builder.sourceId;
        this.extras = builder.extras;
    }

    static public class Builder {
        /**
         * NaN marks an unset coordinate, since any real number, even 0.0, is a valid position.
         */
        private double latitude = Double.NaN;
        private double longitude = Double.NaN;
        private String buildingRef = null;
        /**
         * Integer.MIN_VALUE marks an unset floor, so floor 0 and negative floors such as -1 pass
         * build.
         */
        private int floorIndex = Integer.MIN_VALUE;
        private String localRef;
        /**
         * id and title default to empty strings, so build passes when they are never set and fails
         * only when null is passed explicitly.
         */
        private String id = "";
        private String title = "";
        private String imageName = DEFAULT_IMAGE_NAME;
        private int drawableRes = 0;
        private String sourceId = DEFAULT_MARKER_SOURCE;
        private Bundle extras = null;

        public Builder setCoordinates(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            return this;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setLocalRef(String localRef) {
            this.localRef = localRef;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setBuildingRef(String buildingRef) {
            this.buildingRef = buildingRef;
            return this;
        }

        public Builder setFloorIndex(int floorIndex) {
            this.floorIndex = floorIndex;
            return this;
        }

        public MarkerOptions build() {

            // Double.isNaN is needed because NaN == NaN is false; for example setCoordinates(52.5,
            // Double.NaN) throws here.
            if (Double.isNaN(latitude) || Double.isNaN(longitude))
                throw new IllegalArgumentException("Invalid coordinates");
            if (buildingRef == null)
                throw new IllegalArgumentException("Invalid buildingRef");
            if (floorIndex == Integer.MIN_VALUE)
                throw new IllegalArgumentException("Invalid floorIndex");
            if (imageName == null)
                throw new IllegalArgumentException("Invalid image name");
            if (id == null)
                throw new IllegalArgumentException("Invalid id");
            if (title == null)
                throw new IllegalArgumentException("Invalid title");

            return new MarkerOptions(this);
        }
    }

    /**
     * Converts in list order and stops at the first place that fails build, so no partial list is
     * returned; an empty input gives an empty list.
     */
    public static List<MarkerOptions> from(List<IndoorPlace> indoorPlaces) {
        List<MarkerOptions> markerOptions = new ArrayList<>();
        for (IndoorPlace indoorPlace : indoorPlaces)
            markerOptions.add(from(indoorPlace));
        return markerOptions;
    }
}
