/*
 * Defines a geofence by priority, request id, active flag and info text, with a builder that
 * collects one kind of region and creates the matching implementation. The builder keeps a type
 * code: polygon rings, whether added directly or parsed from GeoJSON, set it to 2, and setCircle
 * sets it to 3. build() chooses GeofenceRequest, GeofenceRequest2 or BeaconGeofence from that code
 * and fails when no region was given. GeoJSON input is walked recursively down to Polygon and
 * MultiPolygon rings.
 */
package com.fenrelio.smart;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This interface represents a defined geofence.
 */
interface Geofence {

  int getPriority();

  String getRequestId();

  boolean isActive();

  String getInfo();

  /**
   * Builder class for building geofence objects
   */
  public final static class GeofenceBuilder{

    // 0: not set, 1: point, 2: polygon, 3: region
    private int geofenceType = 0;

    private double latitude = Double.NaN;
    private double longitude = Double.NaN;
    /**
     * Passed as accuracy for point geofences and for regions, where setCircle overwrites it with
     * the radius.
     */
    private float accuracy = 50.0f;
    private long expiration = 0L;
    private int loiterDelay = 0;

    private int dwellTime = 0;
    private String requestId = "";

    private int priority = 5;
    private int eventType = 0;

    private String info = "";
    private List<double[][]> polygons =
        new LinkedList<>();


    private String regionId;
    private int major;

    private List<double[][]> multiPolygons =
        new LinkedList<>();

    /**
     * Only the fields of the chosen type matter; polygons are passed with both ring lists, and the
     * region form gets neither polygons nor dwellTime or eventType.
     */
    public Geofence build() {

      if(geofenceType == 1){
        return new GeofenceRequest(latitude, longitude, accuracy,
            expiration, loiterDelay,
            dwellTime, requestId, priority, eventType, info);
      } else if(geofenceType == 2) {
        return new GeofenceRequest2(polygons, multiPolygons,
            expiration, loiterDelay,
            dwellTime, requestId, priority, eventType,
            info);
      } else if(geofenceType == 3){
        return new BeaconGeofence(regionId, major, accuracy,
            expiration, loiterDelay, requestId, priority, info);
      } else {
        // Reached when no add or set method fixed a region type, for example on a fresh builder.
        throw new IllegalStateException("No region information specified.");
      }
    }

    /**
     * Adds a polygon ring that is not the first ring of a polygon.
     */
    public GeofenceBuilder addPolygonGroup(double[][] polygon) {

      // Polygon rings may be added repeatedly to the same builder, but not once another type is
      // set.
      if(geofenceType != 0
          && geofenceType != 2){
        throw new IllegalArgumentException(
            "Cannot change or combine geofence type");
      }

      // Each entry must be a two-value pair; a ring like {{52.5, 13.4}, {52.6}} throws on its
      // second entry and leaves the builder unchanged.
      for(double[] pair : polygon){
        if(pair.length != 2){
          throw new IllegalArgumentException(
              "The array must contain pairs");
        }
      }

      geofenceType = 2;
      this.multiPolygons.add(polygon);

      return this;
    }

    /**
     * Sets the priority of this geofence.
     */
    public GeofenceBuilder setPriority(
        int priority){
      this.priority = priority;
      return this;
    }

    public GeofenceBuilder setLoiterDelay(int loiterDelay) {
      // Zero is allowed; only negative values are rejected.
      if (loiterDelay < 0) {
        throw new IllegalArgumentException("Loitering delay cannot be negative. ");
      }
      this.loiterDelay = loiterDelay;
      return this;
    }

    public GeofenceBuilder setRequestId(
        String id){
      // Null is rejected, but an empty string is accepted.
      if(id == null){
        throw new IllegalArgumentException(
            "Request ID cannot be null");
      }
      this.requestId = id;
      return this;
    }

    public GeofenceBuilder setInfo(String info){
      if(info == null){
        throw new IllegalArgumentException(
            "Info cannot be null");
      }
      this.info = info;
      return this;
    }

    /**
     * Adds the first ring of a polygon.
     */
    public GeofenceBuilder addPolygon(double[][] doubles) {
      if(geofenceType != 0
          && geofenceType != 2){
        throw new IllegalArgumentException(
            "Cannot change or combine geofence type");
      }

      for(double[] pair : doubles){
        if(pair.length != 2){
          throw new IllegalArgumentException(
              "The array must contain pairs");
        }
      }

      geofenceType = 2;
      this.polygons.add(doubles);

      return this;
    }


    public GeofenceBuilder setCircle(String uuid,
                                     int major,
                                     float radius) {

      if(geofenceType != 0 &&
          geofenceType != 2){
        throw new IllegalArgumentException(
            "Cannot change or combine geofence type");
      }

      // The radius is stored in the same accuracy field that point geofences use.
      geofenceType = 3;
      this.regionId = uuid;
      this.major = major;
      this.accuracy = radius;
      return this;
    }

    public GeofenceBuilder setEventType(
        int eventType) {

      this.eventType = eventType;
      return this;
    }

    private void parseRing(JSONArray properties, int ring) throws JSONException {
      // GeoJSON positions are [longitude, latitude], so they are swapped here: [13.4, 52.5] is
      // stored as {52.5, 13.4}.
      double[][] polygon = new double[properties.length()][2]; // 2 is for latitude and longitude pairs
      for (int i = 0; i < properties.length(); i++) {
        double latitude = properties.getJSONArray(i).getDouble(1);
        double longitude = properties.getJSONArray(i).getDouble(0);
        polygon[i][0] = latitude;
        polygon[i][1] = longitude;
      }
      // Ring 0 of a polygon goes to the first-ring list and every later ring to the other list.
      if (ring == 0) {
        addPolygon(polygon);
      } else {
        addPolygonGroup(polygon);
      }
    }

    public GeofenceBuilder parseGeoJson(JSONObject pre)
        throws JSONException {

      // An absent or unrecognised type falls through to the default branch and throws.
      String type = pre.optString("type");

      switch (type) {
        case "Feature":
          // Features and collections recurse, so nested collections are flattened into this one
          // builder.
          this.parseGeoJson(pre.getJSONObject("geometry"));
          break;
        case "FeatureCollection":
          for (int i = 0; i < pre.getJSONArray("features").length(); i++) {
            this.parseGeoJson(pre.getJSONArray("features").getJSONObject(i));
          }
          break;
        case "GeometryCollection":
          for (int i = 0; i < pre.getJSONArray("geometries").length(); i++) {
            this.parseGeoJson(pre.getJSONArray("geometries").getJSONObject(i));
          }
          break;
        case "Polygon":
          for (int i = 0; i < pre.getJSONArray("coordinates").length(); i++) {
            JSONArray outerProperties = pre.getJSONArray("coordinates").getJSONArray(i);
            parseRing(outerProperties, i);
          }
          break;
        case "MultiPolygon":
          for (int i = 0; i < pre.getJSONArray("coordinates").length(); i++) {
            JSONArray outerProperties = pre.getJSONArray("coordinates").getJSONArray(i);
            // The ring index restarts at 0 for each polygon, so the first ring of each member
            // polygon is added with addPolygon.
            for (int j = 0; j < outerProperties.length(); j++) {
              JSONArray innerProperties = outerProperties.getJSONArray(j);
              parseRing(innerProperties, j);
            }
          }
          break;
        default:
          throw new JSONException("Unsupported geojson type " + type);
      }

      return this;
    }
  }

}
