/*
 * Route point made from a SteerLocation, optionally named, or from an IndoorPlace whose title
 * becomes the name. It can be written to and restored from a Parcel.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @hide
 */
class Waypoint implements Parcelable {

    private final SteerLocation location;
    private String name;
    /**
     * Always 0 unless restored from a parcel; it is written and read back, so a round trip keeps
     * it.
     */
    private int flags = 0;

    public Waypoint(SteerLocation location, String name) {
        this.location = location;
        this.name = name;
    }

    public Waypoint(SteerLocation location) {
        this.location = location;
        // Unnamed waypoints get "" rather than null.
        this.name = "";
    }

    public Waypoint(IndoorPlace indoorPlace) {
        this.location = LocationFactory.fromRecord(indoorPlace);
        this.name = indoorPlace.getTitle();
    }

    public SteerLocation getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return SdkUtils.describeObject(this, "name=" + name);
    }

    /* parcelable */

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public Waypoint createFromParcel(Parcel in) {
            return new Waypoint(in);
        }

        public Waypoint[] newArray(int size) {
            return new Waypoint[ size ];
        }
    };

    /**
     * Reads location, name and flags in the same order writeToParcel writes them; changing one
     * order without the other misaligns every field.
     */
    public Waypoint(Parcel parcel) {
        location = parcel.readParcelable(SteerLocation.class.getClassLoader());
        name = parcel.readString();
        flags = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(location, i);
        parcel.writeString(name);
        parcel.writeInt(flags);
    }
}
