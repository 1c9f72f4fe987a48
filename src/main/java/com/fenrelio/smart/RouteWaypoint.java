/*
 * Adapts a Waypoint into a GeoFeature holding a single point decoded from the waypoint's location.
 * It names itself "destination" or "waypoint" by the flag and uses the given name as its id. It
 * carries no JSON, label, distance or duration, and its building and floor come from the
 * waypoint's location. Parcel support writes and reads the fields in the same order.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class RouteWaypoint implements GeoFeature {

    private final Waypoint waypoint;
    private final ArrayList<LatLng> points;
    private final boolean isDestination;
    private final String name;

    RouteWaypoint(final Waypoint waypoint, boolean isDestination, String name) {
        this.waypoint = waypoint;
        points = new ArrayList<>();
        // readDoubles gives latitude at index 0 and longitude at 1, matching LatLng's argument
        // order.
        double[] location = GeoCodec2.getInstance().readDoubles(waypoint.getLocation());
        points.add(new LatLng(location[0], location[1]));
        this.isDestination = isDestination;
        this.name = name;
    }

    @Override
    public String getId() {
        return name;
    }

    @Override
    public String getName() {
        return isDestination ? "destination" : "waypoint";
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    @Override
    public List<LatLng> getPoints() {
        return points;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public String getBuildingRef() {
        return waypoint.getLocation().getBuildingRef();
    }

    @Override
    public double getDistance() {
        return 0;
    }

    @Override
    public double getDuration() {
        return 0;
    }

    public Waypoint getWaypoint() {
        return waypoint;
    }

    @Override
    public String toString() {
        return SdkUtils.describeObject(this, "waypoint=" + waypoint);
    }

    @Override
    public int getFloor() {
        return waypoint.getLocation().getFloorIndex();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(waypoint, flags);
        dest.writeTypedList(points);
        // The flag travels as the string "true" or "false" and is parsed back with
        // Boolean.parseBoolean, so any other string would read as false.
        dest.writeString(String.valueOf(isDestination));
        dest.writeString(name);
    }

    /**
     * The platform looks up CREATOR to recreate instances from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public RouteWaypoint createFromParcel(Parcel in) {
            return new RouteWaypoint(in);
        }

        @Override
        public RouteWaypoint[] newArray(int size) {
            return new RouteWaypoint[size];
        }
    };

    /**
     * Must read in the exact order writeToParcel writes: waypoint, points, flag, name; a mismatch
     * corrupts every later field.
     */
    public RouteWaypoint(Parcel in) {
        waypoint = in.readParcelable(Waypoint.class.getClassLoader());
        points = in.createTypedArrayList(LatLng.CREATOR);
        isDestination = Boolean.parseBoolean(in.readString());
        name = in.readString();
    }
}
