/*
 * Stand-in for the SDK's back-end, which can't be had: GeoJSON reading and geometry for the
 * stand-in server (feature positions, distances, polygons).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class Geo {

    private Geo() {
    }

    static JsonObject object(JsonObject json, String key) {
        JsonElement value = json == null ? null : json.get(key);
        if (value != null && value.isJsonPrimitive() && value.getAsString().trim().startsWith("{")) {
            // "point" may be given as JSON text
            value = JsonParser.parseString(value.getAsString());
        }
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    static JsonArray array(JsonObject json, String key) {
        JsonElement value = json == null ? null : json.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }

    static String string(JsonObject json, String key) {
        JsonElement value = json == null ? null : json.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    /**
     * [lon, lat] as the SDK reads it: properties.point first, then a Point geometry; a Polygon
     * geometry gives the mean of its outer ring. Null when the feature has none.
     */
    static double[] position(JsonObject feature) {
        JsonObject point = object(object(feature, "properties"), "point");
        if (point != null) {
            JsonObject geometry = object(point, "geometry");
            return lonLat(array(geometry != null ? geometry : point, "coordinates"));
        }
        JsonObject geometry = object(feature, "geometry");
        if (geometry != null && "Point".equals(string(geometry, "type"))) {
            return lonLat(array(geometry, "coordinates"));
        }
        JsonArray ring = outerRing(feature);
        if (ring == null || ring.size() == 0) {
            return null;
        }
        double lon = 0;
        double lat = 0;
        for (JsonElement corner : ring) {
            lon += corner.getAsJsonArray().get(0).getAsDouble();
            lat += corner.getAsJsonArray().get(1).getAsDouble();
        }
        return new double[] {lon / ring.size(), lat / ring.size()};
    }

    private static double[] lonLat(JsonArray coordinates) {
        if (coordinates == null || coordinates.size() < 2) {
            return null;
        }
        return new double[] {coordinates.get(0).getAsDouble(), coordinates.get(1).getAsDouble()};
    }

    /** The outer ring of a Polygon geometry, else of a Polygon in properties.area, else null. */
    static JsonArray outerRing(JsonObject feature) {
        JsonObject polygon = object(feature, "geometry");
        if (polygon == null || !"Polygon".equals(string(polygon, "type"))) {
            polygon = object(object(feature, "properties"), "area");
        }
        if (polygon == null || !"Polygon".equals(string(polygon, "type"))) {
            return null;
        }
        JsonArray rings = array(polygon, "coordinates");
        return rings == null || rings.size() == 0 ? null : rings.get(0).getAsJsonArray();
    }

    /** Ray casting over the feature's outer ring; false when it has no polygon. */
    static boolean contains(JsonObject feature, double lon, double lat) {
        JsonArray ring = outerRing(feature);
        if (ring == null) {
            return false;
        }
        boolean inside = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            double xi = ring.get(i).getAsJsonArray().get(0).getAsDouble();
            double yi = ring.get(i).getAsJsonArray().get(1).getAsDouble();
            double xj = ring.get(j).getAsJsonArray().get(0).getAsDouble();
            double yj = ring.get(j).getAsJsonArray().get(1).getAsDouble();
            if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
    }
}
