/*
 * Static helpers that read fields from GeoJSON-like JSONObjects and catch JSONException, returning
 * a fallback such as an empty string, an empty array, null, 0 or the caller's default. Many
 * getters first require type "Feature" and read from the properties object, and building-only
 * values also require properties.subType "building". Coordinates can sit in geometry, in
 * properties.center, or in properties.point or its geometry. The WithFallback methods try these
 * sources in turn.
 */
package com.fenrelio.smart;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonUtils {
    /**
     * Returns "" for anything that is not a Feature or has no buildingRef in properties.
     * getIconUrl, getId, getLocalRef, getTitle and the other Feature getters use the same guard
     * and fallback.
     */
    public static String getBuildingRef(JSONObject feature) {
        if (!getType(feature).equals("Feature")) {
            return "";
        } else {
            try {
                return feature.getJSONObject("properties").getString("buildingRef");
            } catch (JSONException e) {
                return "";
            }
        }
    }

    /**
     * Reads index 0 (longitude) or 1 (latitude) from a coordinate string. properties.point is
     * preferred, trying its geometry.coordinates first and its own coordinates second; feature
     * geometry is used only when there is no point. properties is fetched before the has check, so
     * a feature without properties throws inside the try and returns the passed value.
     */
    public static double getCoordinate(JSONObject feature, double value, int index) {
        try {
            JSONObject properties = feature.getJSONObject("properties");
            JSONObject point;
            if (feature.has("properties")) {
                if (properties.has("point")) {
                    point = properties.getJSONObject("point");
                    if (point.has("geometry")) {
                        JSONObject pointGeometry = point.getJSONObject("geometry");
                        value = SdkUtils.parseDoubleOr(pointGeometry.getJSONArray("coordinates").getString(index), value);
                    } else if (point.has("coordinates")) {
                        JSONArray coordinates = point.getJSONArray("coordinates");
                        value = SdkUtils.parseDoubleOr(coordinates.getString(index), value);
                    }
                } else if (feature.has("geometry")) {
                    JSONObject geometry = feature.getJSONObject("geometry");
                    JSONArray coordinates = geometry.getJSONArray("coordinates");
                    value = SdkUtils.parseDoubleOr(coordinates.getString(index), value);
                }
            }
        } catch (JSONException e) {
            // keeps the default value
        }

        return value;
    }

    public static double getLongitude(JSONObject feature, double defaultValue) {
        return getCoordinate(feature, defaultValue, 0);
    }

    /**
     * A collection without a features array yields an empty JSONArray, so callers can loop without
     * a null check.
     */
    public static JSONArray getFeatures(JSONObject collection) {
        try {
            return collection.getJSONArray("features");
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    /**
     * optString turns a missing layerIndex into "", which getLayerIndexInt then passes to
     * parseIntOr together with the caller's default.
     */
    public static String getLayerIndex(JSONObject feature) {
        try {
            return feature.getJSONObject("properties").optString("layerIndex");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Parses properties.floorIndexList, so "0,1,2" gives [0, 1, 2]. Any part that is not a plain
     * integer makes the whole result an empty array; this includes " 1" with a space and the empty
     * string from a missing list. Null comes back only for non-buildings or a missing properties
     * object.
     */
    public static int[] getFloorIndexList(JSONObject feature) {
        if (getSubType(feature).equals("building")) {
            try {
                String[] parts = feature.getJSONObject("properties").optString("floorIndexList", "").split(",");
                int[] indexes = new int[parts.length];

                for (int index = 0; index < parts.length; ++index) {
                    try {
                        indexes[index] = Integer.valueOf(parts[index]);
                    } catch (NumberFormatException e) {
                        return new int[0];
                    }
                }

                return indexes;
            } catch (JSONException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * A missing floorNameList still splits to a one-element array holding "", not to an empty
     * array.
     */
    public static String[] getFloorNameList(JSONObject feature) {
        if (getSubType(feature).equals("building")) {
            try {
                String names = feature.getJSONObject("properties").optString("floorNameList", "");
                return names.split(",");
            } catch (JSONException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    public static JSONArray getFloors(JSONObject feature) {
        if (getSubType(feature).equals("building")) {
            try {
                return feature.getJSONObject("properties").getJSONArray("floors");
            } catch (JSONException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * A missing type gives "", which makes every Feature guard in this class reject the object.
     */
    public static String getType(JSONObject feature) {
        try {
            return feature.getString("type");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Buildings and floors return their geometry as JSON text, and other features return their
     * properties.area; a building or floor without geometry reaches the final return and gives "".
     */
    public static String getArea(JSONObject feature) {
        if (getSubType(feature).equals("building") || getSubType(feature).equals("floor")) {
            if (feature.has("geometry")) {
                try {
                    return feature.getJSONObject("geometry").toString();
                } catch (JSONException e) {
                    return "";
                }
            }
        } else {
            try {
                JSONObject area = feature.getJSONObject("properties").getJSONObject("area");
                return area.toString();
            } catch (JSONException e) {
                return "";
            }
        }

        return "";
    }

    public static String getIconUrl(JSONObject feature) {
        if (!getType(feature).equals("Feature")) {
            return "";
        } else {
            try {
                return feature.getJSONObject("properties").getString("iconURL");
            } catch (JSONException e) {
                return "";
            }
        }
    }

    public static String getId(JSONObject feature) {
        if (!getType(feature).equals("Feature")) {
            return "";
        } else {
            try {
                return feature.getString("id");
            } catch (JSONException e) {
                return "";
            }
        }
    }

    /**
     * Copies the keyword array into a mutable ArrayList, which is empty when there are no
     * keywords.
     */
    public static ArrayList<String> getKeywordList(JSONObject feature) {
        String[] keywords = getKeywords(feature);
        ArrayList list = new ArrayList();
        Collections.addAll(list, keywords);
        return list;
    }

    /**
     * Any failure while reading, including a missing keywords array, discards the partial result
     * and returns an empty array.
     */
    public static String[] getKeywords(JSONObject feature) {
        try {
            JSONArray array = feature.getJSONObject("properties").getJSONArray("keywords");
            String[] keywords = new String[array.length()];

            for (int index = 0; index < array.length(); ++index) {
                keywords[index] = array.getString(index);
            }

            return keywords;
        } catch (JSONException e) {
            return new String[0];
        }
    }

    public static String getLocalRef(JSONObject feature) {
        if (!getType(feature).equals("Feature")) {
            return "";
        } else {
            try {
                return feature.getJSONObject("properties").optString("localRef", "");
            } catch (JSONException e) {
                return "";
            }
        }
    }

    /**
     * Non-buildings and a missing naturalOrientation both give 0.0.
     */
    public static double getNaturalOrientation(JSONObject feature) {
        if (getSubType(feature).equals("building")) {
            try {
                return feature.getJSONObject("properties").optDouble("naturalOrientation", 0);
            } catch (JSONException e) {
                return 0.0D;
            }
        } else {
            return 0.0D;
        }
    }

    public static String getOptional(JSONObject feature) {
        if (!getType(feature).equals("Feature")) {
            return "";
        } else {
            try {
                return feature.getJSONObject("properties").optString("optional", "");
            } catch (JSONException e) {
                return "";
            }
        }
    }

    public static String getSubType(JSONObject feature) {
        if (!getType(feature).equals("Feature")) {
            return "";
        } else {
            try {
                return feature.getJSONObject("properties").getString("subType");
            } catch (JSONException e) {
                return "";
            }
        }
    }

    /**
     * Follows the same reading rule as getKeywords, applied to properties.tags.
     */
    public static String[] getTags(JSONObject feature) {
        try {
            JSONArray array = feature.getJSONObject("properties").getJSONArray("tags");
            String[] tags = new String[array.length()];

            for (int index = 0; index < array.length(); ++index) {
                tags[index] = array.getString(index);
            }

            return tags;
        } catch (JSONException e) {
            return new String[0];
        }
    }

    public static ArrayList<String> getTagList(JSONObject feature) {
        String[] tags = getTags(feature);
        ArrayList list = new ArrayList();
        Collections.addAll(list, tags);
        return list;
    }

    public static String getTitle(JSONObject feature) {
        if (!getType(feature).equals("Feature")) {
            return "";
        } else {
            try {
                return feature.getJSONObject("properties").getString("title");
            } catch (JSONException e) {
                return "";
            }
        }
    }

    /**
     * Only checks that properties has an area key; the value itself is not examined.
     */
    public static boolean hasArea(JSONObject feature) {
        if (!getType(feature).equals("Feature")) {
            return false;
        } else {
            try {
                return feature.getJSONObject("properties").has("area");
            } catch (JSONException e) {
                return false;
            }
        }
    }

    /**
     * Polygon geometry returns the default at once, since its coordinates are nested rings rather
     * than one position; other geometry types read the coordinate at index.
     */
    public static double getGeometryCoordinate(JSONObject feature, double defaultValue, int index) {
        try {
            JSONObject geometry = feature.getJSONObject("geometry");
            if (geometry.has("type") && geometry.getString("type").equals("Polygon")) {
                return defaultValue;
            } else {
                JSONArray coordinates = geometry.getJSONArray("coordinates");
                return SdkUtils.parseDoubleOr(coordinates.getString(index), defaultValue);
            }
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public static double getLatitude(JSONObject feature, double defaultValue) {
        return getCoordinate(feature, defaultValue, 1);
    }

    /**
     * Tries geometry, then properties.center, then properties.point as JSON text, then
     * getLongitude, and moves on while the value still equals defaultValue. A real coordinate
     * equal to the default therefore counts as missing. With default 0.0 and a geometry longitude
     * of 0.0, the later sources are consulted and any value they give wins.
     */
    public static double getLongitudeWithFallback(JSONObject feature, double defaultValue) {
        double value = getGeometryCoordinate(feature, defaultValue, 0);
        if (value == defaultValue) {
            value = getCenterCoordinate(feature, defaultValue, 0);
        }

        if (value == defaultValue) {
            value = getPointCoordinate(feature, defaultValue, 0);
        }

        if (value == defaultValue) {
            value = getLongitude(feature, defaultValue);
        }

        return value;
    }

    /**
     * properties.center is read as a string and parsed as JSON; a value such as
     * {"coordinates":[10.5,47.2]} gives 10.5 for index 0.
     */
    public static double getCenterCoordinate(JSONObject feature, double defaultValue, int index) {
        try {
            JSONObject properties = feature.getJSONObject("properties");
            JSONObject center = new JSONObject(properties.getString("center"));
            JSONArray coordinates = center.getJSONArray("coordinates");
            return coordinates.getDouble(index);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public static String getDescription(JSONObject feature) {
        if (!getType(feature).equals("Feature")) {
            return "";
        } else {
            try {
                return feature.getJSONObject("properties").getString("description");
            } catch (JSONException e) {
                return "";
            }
        }
    }

    public static int getLayerIndexInt(JSONObject feature, int defaultValue) {
        String layerIndex = getLayerIndex(feature);
        return SdkUtils.parseIntOr(layerIndex, defaultValue);
    }


    /**
     * Finds the first feature whose id equals record.getId() and that has a Polygon, preferring
     * geometry over properties.area. It returns a new object holding only type and coordinates. A
     * matching feature whose area is not a Polygon lets the search go on, but a matching feature
     * without properties.area throws and ends the search with null. Null also comes back when the
     * collection has no features.
     */
    public static JSONObject findPolygon(IndoorPlace record, JSONObject collection) {
        if (collection.has("features")) {
            try {
                JSONArray features = collection.getJSONArray("features");

                for (int index = 0; index < features.length(); ++index) {
                    JSONObject feature = features.getJSONObject(index);
                    if (feature.has("id") && feature.getString("id").equals(record.getId())) {
                        // A geometry without a type reads as "invalid" and so never counts as a
                        // polygon.
                        if (feature.has("geometry") && feature.getJSONObject("geometry").optString("type", "invalid").equals("Polygon")) {
                            JSONObject polygon = new JSONObject();
                            polygon.put("type", "Polygon");
                            polygon.put("coordinates", feature.getJSONObject("geometry").getJSONArray("coordinates"));
                            return polygon;
                        }

                        JSONObject area = feature.getJSONObject("properties").getJSONObject("area");
                        if (area.getString("type").equals("Polygon")) {
                            JSONObject polygon = new JSONObject();
                            polygon.put("type", "Polygon");
                            polygon.put("coordinates", area.getJSONArray("coordinates"));
                            return polygon;
                        }
                    }
                }
            } catch (JSONException e) {
                // no polygon could be read
            }
        }

        return null;
    }

    /**
     * Works like getCenterCoordinate but for properties.point; getCoordinate instead reads point
     * as a JSON object.
     */
    public static double getPointCoordinate(JSONObject feature, double defaultValue, int index) {
        try {
            JSONObject properties = feature.getJSONObject("properties");
            JSONObject point = new JSONObject(properties.getString("point"));
            JSONArray coordinates = point.getJSONArray("coordinates");
            return coordinates.getDouble(index);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * Mirrors getLongitudeWithFallback for index 1, with the same caveat about values equal to the
     * default.
     */
    public static double getLatitudeWithFallback(JSONObject feature, double defaultValue) {
        double value = getGeometryCoordinate(feature, defaultValue, 1);
        if (value == defaultValue) {
            value = getCenterCoordinate(feature, defaultValue, 1);
        }

        if (value == defaultValue) {
            value = getPointCoordinate(feature, defaultValue, 1);
        }

        if (value == defaultValue) {
            value = getLatitude(feature, defaultValue);
        }

        return value;
    }

    public static String getCssClass(JSONObject feature) {
        if (!getType(feature).equals("Feature")) {
            return "";
        } else {
            try {
                return feature.getJSONObject("properties").getString("css_class");
            } catch (JSONException e) {
                return "";
            }
        }
    }

}
