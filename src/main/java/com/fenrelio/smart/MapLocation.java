/*
 * Wraps an Android Location and adds a building reference, a floor index, a separate provider
 * string and an opaque byte payload, all exposed through SteerLocation. Position, time, altitude,
 * bearing and accuracy are handed to the wrapped Location, while the added fields live here. The
 * object moves between components as a Parcelable, so writeToParcel and the Parcel constructor
 * must handle the fields in the same order. Validity checks decode the coordinates from the byte
 * payload when it is non-empty, and otherwise use the plain latitude and longitude.
 */
package com.fenrelio.smart;

import android.location.Location;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

final class MapLocation implements SteerLocation {

    /**
     * Opaque point payload. It starts empty, so isValid falls back to the plain coordinates.
     * setExtraBytes never stores null, but the Parcel constructor can, if a null array was
     * written.
     */
    private byte[] extraBytes = new byte[0];
    /**
     * MIN_VALUE means no floor has been set; hasFloorIndex tests for it.
     */
    private int floorIndex = Integer.MIN_VALUE;
    /**
     * Its provider name is set once in the constructor and is what getSource returns. It is
     * separate from the provider field below.
     */
    private final Location location;
    /**
     * Sentinel meaning no building. MapUtils.focusFeature tests for the same literal.
     */
    private String buildingRef = "no-building";
    /**
     * Kept apart from the wrapped Location's provider and returned by getProvider; it stays null
     * until set.
     */
    private String provider = null;

    /**
     * Shared decoder that isValid uses to read coordinates out of extraBytes.
     */
    private static final PointDecoder POINT_DECODER = new PointDecoder();

    /**
     * The name becomes the wrapped Location's provider, which getSource and toString report.
     */
    MapLocation(String name) {
        location = new Location(name);
    }

    @Override
    public void setBuildingRef(String buildingRef) {
        this.buildingRef = buildingRef;
    }

    @Override
    public void setProvider(String provider) {
        this.provider = provider;
    }

    @Override
    public void setLongitude(double longitude) {
        location.setLongitude(longitude);
    }

    @Override
    public String getSource() {
        return location.getProvider();
    }

    @Override
    public double getAltitude() {
        return location.getAltitude();
    }

    @Override
    public String getBuildingRef() {
        return buildingRef;
    }

    @Override
    public int getFloorIndex() {
        return floorIndex;
    }

    byte[] getExtraBytes() {
        return extraBytes;
    }

    @Override
    public long getTime() {
        return location.getTime();
    }

    @Override
    public double getLongitude() {
        return location.getLongitude();
    }

    @Override
    public boolean hasAccuracy() {
        return location.hasAccuracy();
    }

    @Override
    public boolean hasFloorIndex() {
        return floorIndex != Integer.MIN_VALUE;
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    @Deprecated
    public void removeBearing() {
        location.removeBearing();
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    @Deprecated
    public void removeAccuracy() {
        location.removeAccuracy();
    }

    @Override
    public boolean hasBearing() {
        return location.hasBearing();
    }

    @Override
    public double getLatitude() {
        return location.getLatitude();
    }

    @Override
    public float getAccuracy() {
        return location.getAccuracy();
    }

    @Override
    public String toString() {
        // Reports the wrapped Location's provider, not the provider field.
        final String[] properties = {"provider=" + location.getProvider(),
                "lat=" + location.getLatitude(),
                "lon=" + location.getLongitude(),
                "building=" + buildingRef,
                "floorIndex=" + floorIndex};
        return SdkUtils.describeClass(SteerLocation.class, this, properties);
    }

    @Override
    public String getProvider() {
        return provider;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the Parcel constructor exactly: building, floor,
        // Location, provider, bytes.
        out.writeString(buildingRef);
        out.writeInt(floorIndex);
        out.writeParcelable(location, flags);
        out.writeString(provider);
        out.writeByteArray(extraBytes);
    }

    @Override
    public float getBearing() {
        return location.getBearing();
    }

    @Override
    public void setFloorIndex(int floorIndex) {
        this.floorIndex = floorIndex;
    }

    @Override
    public void setAltitude(double altitude) {
        location.setAltitude(altitude);
    }

    @Override
    public void setBearingAccuracy(float degrees) {
        // Bearing accuracy exists on Location only from API 26 (O). On older devices the value is
        // silently dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            location.setBearingAccuracyDegrees(degrees);
        }
    }

    @Override
    public boolean isValid() {
        // A null payload, which only unparcelling can produce, makes the location invalid.
        if (extraBytes == null) {
            return false;
        }
        if (extraBytes.length > 0) {
            // A non-empty payload takes precedence: the decoded pair [lat, lon] is tested instead
            // of the Location's own coordinates.
            final double[] decodedLatLon = POINT_DECODER.decodePoint(this);
            return isValidCoordinate(decodedLatLon[0], decodedLatLon[1]);
        }
        return isValidCoordinate(getLatitude(), getLongitude());
    }

    @Override
    public void setAccuracy(float accuracy) {
        location.setAccuracy(accuracy);
    }

    /**
     * Only NaN is rejected, so out-of-range values such as latitude 200 pass.
     */
    private static boolean isValidCoordinate(double lat, double lon) {
        if (Double.isNaN(lat)) {
            return false;
        }
        return !Double.isNaN(lon);
    }

    @Override
    public void setBearing(float bearing) {
        location.setBearing(bearing);
    }

    @Override
    public void setTime(long timestamp) {
        location.setTime(timestamp);
    }

    @Override
    public void setLatitude(double latitude) {
        location.setLatitude(latitude);
    }

    void setExtraBytes(byte[] bytes) {
        // Null is ignored, so the field keeps its previous array.
        if (bytes != null) {
            extraBytes = bytes;
        }
    }

    public static final Parcelable.Creator<MapLocation> CREATOR = new Parcelable.Creator<MapLocation>() {
        @Override
        public MapLocation createFromParcel(Parcel in) {
            return new MapLocation(in);
        }

        @Override
        public MapLocation[] newArray(int size) {
            return new MapLocation[size];
        }
    };

    @Override
    public float distanceTo(SteerLocation dest) {
        // Distance needs both wrapped Locations, so any other SteerLocation implementation is
        // rejected with IllegalArgumentException.
        if (dest instanceof MapLocation) {
            return location.distanceTo(((MapLocation) dest).location);
        }
        throw new IllegalArgumentException("Illegal parameter: " + dest);
    }

    /**
     * Reads fields in the order writeToParcel writes them. Reordering either side corrupts every
     * field after the change.
     */
    protected MapLocation(Parcel in) {
        buildingRef = in.readString();
        floorIndex = in.readInt();
        location = in.readParcelable(Location.class.getClassLoader());
        provider = in.readString();
        extraBytes = in.createByteArray();
    }
}
