/*
 * Turns a list of marker options into a GeoJSON FeatureCollection: each option becomes one Point
 * feature at its map object's position, with properties combining the marker's style fields and
 * the map object's identifying fields.
 */
package com.fenrelio.smart;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;

import java.util.ArrayList;
import java.util.List;

final class MarkerFeatures {

    /**
     * Feature i comes from option i; an empty list gives an empty collection.
     */
    static FeatureCollection toFeatureCollection(List<MapMarkerOptions> options) {
        Feature[] features = new Feature[options.size()];

        for (int i = 0; i < options.size(); i++) {
            MapMarkerOptions item = options.get(i);
            SmartMapObject mapObject = item.getMapObject();

            JsonObject properties = toJsonProperties(item);
            addMapObjectProperties(properties, mapObject);

            // GeoJSON points take longitude before latitude, hence the argument order.
            Feature f = Feature.fromGeometry(Point.fromLngLat(
                mapObject.getLongitude(),
                mapObject.getLatitude()), properties);
            features[i] = f;
        }

        return FeatureCollection.fromFeatures(features);
    }

    /**
     * textColor and textHaloColor are left out when null, while iconImage and textLayout are
     * written every time.
     */
    private static JsonObject toJsonProperties(MapMarkerOptions options) {
        JsonObject json = new JsonObject();
        json.add("iconImage", new JsonPrimitive(options.getIconImage()));
        if (options.getTextColor() != null) {
            json.add("textColor", new JsonPrimitive(options.getTextColor()));
        }
        if (options.getTextHaloColor() != null) {
            json.add("textHaloColor", new JsonPrimitive(options.getTextHaloColor()));
        }
        json.add("textLayout", new JsonPrimitive(options.getLayout()));
        return json;
    }

    private static void addMapObjectProperties(JsonObject json, SmartMapObject mapObject) {
        json.add("title", new JsonPrimitive(mapObject.getTitle()));
        json.add("optional", new JsonPrimitive(mapObject.getSource()));
        json.add("localRef", new JsonPrimitive(mapObject.getLocalRef()));
        json.add("css_class", new JsonPrimitive(""));
        // Takes defaultLayerIndex from the map object's properties, falling back to its floor
        // index when that key is absent or not an int.
        int defaultIndex = mapObject.getProperties().optInt("defaultLayerIndex", mapObject.getFloorIndex());
        json.add("layerIndex", new JsonPrimitive(defaultIndex));
        json.add("buildingRef", new JsonPrimitive(mapObject.getBuildingRef()));
    }

    static FeatureCollection emptyFeatureCollection() {
        return FeatureCollection.fromFeatures(new ArrayList<Feature>());
    }
}
