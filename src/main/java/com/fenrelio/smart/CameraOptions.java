/*
 * Fluent options for placing the map camera: target coordinates, zoom, bearing, pitch, two string
 * references, a floor index and three flags. Each setter returns this so calls can be chained.
 * Numeric fields start as NaN or Integer.MIN_VALUE and the references as null, so a value that was
 * never set stays distinct from zero. It inherits the completion callback hash code from
 * BaseOptions and is flattened by its Parcelable counterpart.
 */
package com.fenrelio.smart;

import org.parceler.Parcel;

@Parcel
final class CameraOptions extends BaseOptions {

    /**
     * Unset doubles are NaN; test them with Double.isNaN, since NaN never equals itself.
     */
    private double latitude = Double.NaN;
    private double longitude = Double.NaN;
    private double zoomLevel = Double.NaN;
    private double bearing = Double.NaN;
    private double pitch = Double.NaN;
    private String localRef = null;
    private String buildingRef = null;
    /**
     * Integer.MIN_VALUE until floorIndex is called, so that floor 0 counts as a real value.
     */
    private int floorIndex = Integer.MIN_VALUE;
    private boolean animate = false;
    private boolean updateNaturalOrientation = false;
    private boolean zoomToBoundingBox = false;
    /**
     * The Parcelable reader in this package calls this to get an instance before filling its
     * fields.
     */
    protected CameraOptions() {
    }

    public CameraOptions animate(boolean animate) {
        this.animate = animate;
        return this;
    }

    public CameraOptions bearing(double bearing) {
        this.bearing = bearing;
        return this;
    }

    public CameraOptions buildingRef(String buildingRef) {
        this.buildingRef = buildingRef;
        return this;
    }

    public CameraOptions floorIndex(int floorIndex) {
        this.floorIndex = floorIndex;
        return this;
    }

    public double getBearing() {
        return bearing;
    }

    public String getBuildingRef() {
        return buildingRef;
    }

    public int getFloorIndex() {
        return floorIndex;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getLocalRef() {
        return localRef;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getPitch() {
        return pitch;
    }

    public double getZoomLevel() {
        return zoomLevel;
    }

    public boolean isAnimate() {
        return animate;
    }

    public boolean isUpdateNaturalOrientation() {
        return updateNaturalOrientation;
    }

    public boolean isZoomToBoundingBox() {
        return zoomToBoundingBox;
    }

    public CameraOptions latitude(double latitude) {
        this.latitude = latitude;
        return this;
    }

    public CameraOptions localRef(String ref) {
        localRef = ref;
        return this;
    }

    public CameraOptions longitude(double longitude) {
        this.longitude = longitude;
        return this;
    }

    public CameraOptions pitch(double pitch) {
        this.pitch = pitch;
        return this;
    }

    @Override
    public String toString() {
        // Only the two references and the orientation flag appear in the description.
        return SdkUtils.describeObject(this, "localRef=" + localRef, "buildingRef=" + buildingRef, "orientation=" + updateNaturalOrientation);
    }

    public CameraOptions updateNaturalOrientation(boolean update) {
        this.updateNaturalOrientation = update;
        return this;
    }

    public CameraOptions zoomLevel(final double zoomLevel) {
        this.zoomLevel = zoomLevel;
        return this;
    }

    public CameraOptions zoomToBoundingBox(boolean zoom) {
        this.zoomToBoundingBox = zoom;
        return this;
    }
}
