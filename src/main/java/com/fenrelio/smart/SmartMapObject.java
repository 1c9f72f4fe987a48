package com.fenrelio.smart;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * A Smart Map Object represents an individual MapObject present on a map.
 */

@Parcel
public class SmartMapObject {
    /**
     * title = nom de cet objet affiché sur un POI
     */

    private double latitude = Double.NaN;
    /**
     * NaN marks a position never set, which Parceler's no-arg construction keeps until fields are
     * injected.
     */
    private double longitude = Double.NaN;
    private int floorIndex;
    private String localRef = "";
    private String buildingRef = "";
    private String title = "";
    private String source = "STATIC";
    /**
     * Stored as JSON text so the object parcels as a plain string; getProperties parses it on each
     * call.
     */
    private String properties = "";

    /**
     * Create a new map object
     *
     * @param lat        is a latitude
     * @param lon        is a longitude
     * @param floorIndex is an floor index
     * @param localRef   is a local ref
     * @param buildingRef is a building ref
     */
    public SmartMapObject(double lat, double lon, int floorIndex, String localRef, String buildingRef) {
        this.latitude = lat;
        this.longitude = lon;
        this.floorIndex = floorIndex;
        this.localRef = localRef;
        this.buildingRef = buildingRef;
    }

    /**
     * Create a new map object
     *
     * @param mo is a map object to copy
     */
    public SmartMapObject(SmartMapObject mo) {
        this.latitude = mo.latitude;
        this.longitude = mo.longitude;
        this.floorIndex = mo.floorIndex;
        this.localRef = mo.localRef;
        this.buildingRef = mo.buildingRef;
        this.title = mo.title;
        this.source = mo.source;
        this.properties = mo.properties;
    }

    /**
     * Needed by the Parcelable reader, which creates the empty object and then injects every field
     * by name.
     */
    SmartMapObject() {
    }

    static SmartMapObject from(IndoorPlace feature, String source) {
        SmartMapObject mo = new SmartMapObject(feature.getLat(), feature.getLon(), feature.getFloorIndex(), feature.getLocalRef(), feature.getBuildingRef());

        mo.setTitle(feature.getTitle());
        mo.setSource(source);

        try {
            // Only the nested "properties" object is kept; if it is missing, the error is printed
            // and properties stays "".
            mo.setProperties(feature.getProperties().getJSONObject("properties"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mo;
    }

    static List<SmartMapObject> from(List<MapItem> features, String source) {
        List<SmartMapObject> list = new ArrayList<>();
        for (MapItem feature : features) {
            list.add(from(feature, source));
        }
        return list;
    }

    static SmartMapObject from(MapItem feature, String source) {
        // A "defaultLayerIndex" property overrides the feature floor; for example
        // {"defaultLayerIndex":2} on a floor 0 item yields floor 2.
        int defaultLevel = feature.getProperties().optInt("defaultLayerIndex", feature.getFloorIndex());
        SmartMapObject mobject = new SmartMapObject(feature.getLocation().getLatitude(), feature.getLocation().getLongitude(), defaultLevel, feature.getLocalRef(), feature.getBuildingRef());
        mobject.setTitle(feature.getTitle());
        mobject.setSource(source);
        mobject.setProperties(feature.getProperties());

        return mobject;
    }

    /**
     * Get a buildingRef
     *
     * @return Building ref
     */
    public String getBuildingRef() {
        return buildingRef;
    }

    /**
     * Get a floor index
     *
     * @return Floor index
     */
    public int getFloorIndex() {
        return floorIndex;
    }

    /**
     * Get a latitude of the point
     *
     * @return latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Get a localRef
     *
     * @return local ref
     */
    public String getLocalRef() {
        return localRef;
    }

    /**
     * Get a longitude of the point
     *
     * @return longitude
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Get map object properties as JSONObject
     *
     * @return properties JsonObject
     */
    public JSONObject getProperties() {
        try {
            // Returns a new object each time, so edits to the result are not saved; empty or
            // invalid text gives an empty object.
            return new JSONObject(properties);
        } catch (JSONException e) {
            JSONObject obj = new JSONObject();
            return obj;
        }
    }

    /**
     * Get the source of the map object
     *
     * @return source
     */
    public String getSource() {
        return source;
    }

    /**
     * Get map object title
     *
     * @return map object title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Set a building ref
     *
     * @param buildingRef is a building ref
     */
    public void setBuildingRef(String buildingRef) {
        this.buildingRef = buildingRef;
    }

    /**
     * Set a floor index
     *
     * @param floorIndex is a floor index
     */
    public void setFloorIndex(int floorIndex) {
        this.floorIndex = floorIndex;
    }

    /**
     * Set a latitude
     *
     * @param lat is a latitude
     */
    public void setLatitude(double lat) { this.latitude = lat; }

    /**
     * Set a local ref
     *
     * @param localRef is a local ref
     */
    public void setLocalRef(String localRef) {
        this.localRef = localRef;
    }

    /**
     * Set a longitude
     *
     * @param lon is a longitude
     */
    public void setLongitude(double lon) { this.longitude = lon; }

    /**
     * Set map object properties
     *
     * @param properties is a jsonobject
     */
    public void setProperties(JSONObject properties) {
        // A null argument throws NullPointerException here.
        this.properties = properties.toString();
    }

    /**
     * Set a source
     *
     * @param source is a source
     */
    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Set a title
     *
     * @param title is a title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return SdkUtils.describeObject(this,
                "title=" + title,
                "localRef=" + localRef,
                "buildingRef=" + buildingRef,
                "floorIndex=" + floorIndex,
                "lat=" + latitude,
                "lon=" + longitude,
                "source=" + source);
    }

}
