/*
 * Holds one route step parsed from a GeoJSON Feature: the action, distance, duration, travel
 * details from action_properties and the path as LatLng points, with the floor taken from the
 * first point's altitude. The source JSONObject is kept and returned by toJson. Parceling writes
 * the JSON text and each field in a fixed order, and the Parcel constructor reads them back in
 * that order.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GeometryStep implements GeoFeature {
    private final JSONObject json;
    private final String action;
    private final String notice;
    private final double distance;
    private final ArrayList<LatLng> coordinates;
    private final double duration;
    private final int floorIndex;
    /**
     * Stays "no-building" until setBuildingRef is called; it is never read from the JSON.
     */
    private String buildingRef = "no-building";
    private String travelType = null;
    /**
     * Null when action_properties is absent; when it is present, optString yields an empty string
     * for a missing destination or direction.
     */
    private String destination = null;
    private String direction = "";
    private String debugText = "";

    /**
     * action, distance and duration are required and throw JSONException when missing; duration is
     * read last, after the geometry.
     */
    GeometryStep(JSONObject json) throws JSONException {
        this.json = json;
        JSONObject properties = json.getJSONObject("properties");
        this.action = properties.getString("action");
        this.notice = properties.optString("notice", (String)null);
        this.distance = properties.getDouble("distance");
        debugText = properties.optString("debug_text");
        if(properties.has("action_properties")) {
            JSONObject actionProperties = properties.getJSONObject("action_properties");
            // visible_travel_type takes precedence over travel_type when both are present.
            if( actionProperties.has("visible_travel_type") ) {
                this.travelType =  actionProperties.getString("visible_travel_type");
            }else{
                this.travelType = actionProperties.optString("travel_type");
            }
            this.destination = actionProperties.optString("destination");
            this.direction = actionProperties.optString("direction");
        }

        this.coordinates = new ArrayList();
        int floor = Integer.MIN_VALUE;

        try {
            if(json.has("geometry")) {
                JSONObject geometry = json.getJSONObject("geometry");
                if(geometry.has("coordinates")) {
                    JSONArray points = geometry.getJSONArray("coordinates");
                    for(int index = 0; index < points.length(); ++index) {
                        // GeoJSON order is longitude, latitude, altitude; a point with fewer than
                        // three values throws and ends the loop.
                        JSONArray point = points.getJSONArray(index);
                        double lat =  point.getDouble(1);
                        double lon =  point.getDouble(0);
                        double alt =  point.getDouble(2);
                        coordinates.add(new LatLng(lat, lon));
                        // the third value of the first point carries the floor
                        if(index == 0) {
                            // The cast truncates, so an altitude of 2.7 gives floor 2; without
                            // geometry or coordinates the floor stays Integer.MIN_VALUE.
                            floor = (int)alt;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Points added before the failure are kept, so a bad point yields a partial path
            // rather than no step.
            Logger.write("[ ERROR ]", "failed to create RouteStep: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        this.floorIndex = floor;
        this.duration = properties.getDouble("duration");
    }

    void setBuildingRef(String buildingRef) {
        this.buildingRef= buildingRef;
    }

    @Override
    public String getId() {
        return destination;
    }

    @Override
    public String getLabel() {
        return travelType;
    }

    @Override
    public JSONObject toJson() {
        return this.json;
    }

    @Override
    public List<LatLng> getPoints() {
        return this.coordinates;
    }

    @Override
    public String getBuildingRef() {
        return this.buildingRef;
    }

    @Override
    public double getDistance() {
        return this.distance;
    }

    @Override
    public double getDuration() {
        return this.duration;
    }

    @Override
    public String toString() {
        // notice, destination, direction and debugText are left out of this description.
        String[] fields = new String[]{"distance=" + this.distance, "duration=" + this.duration, "action=" + this.action, "building=" + this.buildingRef, "floor=" + this.floorIndex, "travelType=" + this.travelType};
        return SdkUtils.describeClass(GeoFeature.class, this, fields);
    }

    @Override
    public int getFloor() {
        return this.floorIndex;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public GeometryStep createFromParcel(Parcel parcel) {
            return new GeometryStep(parcel);
        }

        @Override
        public GeometryStep[] newArray(int size) {
            return new GeometryStep[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the reads in GeometryStep(Parcel) field by field; adding or
     * moving a field here without the same change there shifts every later value.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.json.toString());
        parcel.writeString(this.action);
        parcel.writeString(this.notice);
        parcel.writeDouble(this.distance);
        parcel.writeDouble(this.duration);
        parcel.writeTypedList(this.coordinates);
        parcel.writeInt(this.floorIndex);
        parcel.writeString(this.buildingRef);
        parcel.writeString(this.travelType);
        parcel.writeString(this.destination);
        parcel.writeString(this.direction);
        parcel.writeString(this.debugText);
    }

    @Override
    public String getName() {
        return this.action;
    }


    public GeometryStep(Parcel parcel) {
        JSONObject object;
        try{
            // JSON text that cannot be parsed falls back to an empty object, so the remaining
            // fields can still be read in order.
            object = new JSONObject(parcel.readString());
        }catch (JSONException e){
            e.printStackTrace();
            object = new JSONObject();
        }
        json = object;
        action = parcel.readString();
        notice = parcel.readString();
        distance = parcel.readDouble();
        duration = parcel.readDouble();
        // Reads the list back through LatLng.CREATOR, matching writeTypedList in writeToParcel.
        coordinates = parcel.createTypedArrayList(LatLng.CREATOR);
        floorIndex = parcel.readInt();
        buildingRef = parcel.readString();
        travelType = parcel.readString();
        destination= parcel.readString();
        direction= parcel.readString();
        debugText = parcel.readString();
    }
}
