/*
 * Turns JSON feature records into IndoorPlace objects through pluggable JsonRecordParser
 * strategies. parseFeatures walks the "features" array and hands each object to the given parser,
 * falling back to a shared DefaultParser when none is given. The factories return either the
 * beacon parser, which adds identifiers from properties.ibeaconData, or a lambda that reads
 * coordinates with fallbacks and keeps the raw JSON. DefaultParser builds nested floor children
 * through parseArray, a reduced builder that skips items it cannot read.
 */
package com.fenrelio.smart;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @hide
 */
final class FeatureParser {

    /**
     * Builds child places from a floors array with only title, floor index, building ref, subtype,
     * tags, area and the raw JSON. A null array yields null, not an empty list. An element that is
     * not a JSON object is printed and skipped, so the result can be shorter than the input.
     */
    private static ArrayList<IndoorPlace> parseArray(JSONArray array) {

        if (array == null) {
            return null;
        }

        ArrayList<IndoorPlace> places = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {

            try {

                JSONObject item = array.getJSONObject(i);

                // Integer.MIN_VALUE is passed as the floor fallback value, so a record without a
                // floor index does not come out as floor 0.
                places.add(new IndoorPlace.RoomBuilder()
                        .setTitle(JsonUtils.getTitle(item))
                        .setFloorIndex(JsonUtils.getLayerIndexInt(item, Integer.MIN_VALUE))
                        .setBuildingRef(JsonUtils.getBuildingRef(item))
                        .setSubType(JsonUtils.getSubType(item))
                        .setTags(JsonUtils.getTagList(item))
                        .setExtra(JsonUtils.getArea(item))
                        .setExtraProperties(item.toString())
                        .build());

            } catch (JSONException e) {

                e.printStackTrace();
            }
        }

        return places;
    }


    public static IndoorPlace parse(JsonRecordParser u, JSONObject item) {
            return u.parse(item);
    }

    /**
     * Returns a new IBeaconParser on each call, whereas parseFeatures falls back to the shared
     * DefaultParser instance instead.
     */
    public static JsonRecordParser defaultParserFactory() {
        return new IBeaconParser();
    }

    /**
     * Shared parser used by parseFeatures when the caller passes null.
     */
    private static final JsonRecordParser defaultParser = new DefaultParser();

    public static ArrayList<IndoorPlace> parseFeatures(JsonRecordParser u, JSONObject object) {

        // A null object, or one without "features", gives an empty list rather than null.
        if (object == null || !object.has("features")) {
            return new ArrayList<>();
        }

        if (u == null) {
           u = defaultParser;
        }
        try {
            JSONArray array = object.getJSONArray("features");

            ArrayList<IndoorPlace> places = new ArrayList<>();

            // One bad element aborts the whole loop: the JSONException is logged and an empty list
            // is returned. A three-element array whose second entry is not an object therefore
            // yields no places at all.
            for (int i = 0; i < array.length(); i++) {
                places.add(FeatureParser.parse(u, array.getJSONObject(i)));
            }
            return places;
        } catch (JSONException e) {
            Logger.logException(e);
        }

        return new ArrayList<>();
    }

    public static JsonRecordParser extendedParserFactory() {
        // Reads coordinates through the WithFallback getters with -1.0 defaults and stores the raw
        // JSON. The natural orientation is cast to int, which truncates toward zero, so 12.7
        // becomes 12 and -3.9 becomes -3.
        return object -> new IndoorPlace.RoomBuilder()
                .setId(JsonUtils.getId(object))
                .setTitle(JsonUtils.getTitle(object))
                .setBuildingRef(JsonUtils.getBuildingRef(object))
                .setFloorIndex(JsonUtils.getLayerIndexInt(object, Integer.MIN_VALUE))
                .setLat(JsonUtils.getLatitudeWithFallback(object, -1.0))
                .setLon(JsonUtils.getLongitudeWithFallback(object, -1.0))
                .setCategory(JsonUtils.getIconUrl(object))
                .setSubType(JsonUtils.getSubType(object))
                .setTags(JsonUtils.getTagList(object))
                .setAliases(JsonUtils.getKeywordList(object))
                .setActive(JsonUtils.hasArea(object))
                .setLocalRef(JsonUtils.getLocalRef(object))
                .setAddress(JsonUtils.getOptional(object))
                .setOrder((int) JsonUtils.getNaturalOrientation(object))
                .setImageUrl(JsonUtils.getCssClass(object))
                .setExtraProperties(object.toString())
                .build();
    }

    /**
     * Adds beacon identifiers to the common fields: tracking id as name, rssi1m as priority, major
     * as rank and minor as order.
     */
    private static class IBeaconParser implements JsonRecordParser {
        @Override
        public IndoorPlace parse(JSONObject object) {

            return new IndoorPlace.RoomBuilder()
                    .setId(JsonUtils.getId(object))
                    .setTitle(JsonUtils.getTitle(object))
                    .setBuildingRef(JsonUtils.getBuildingRef(object))
                    .setFloorIndex(JsonUtils.getLayerIndexInt(object, Integer.MIN_VALUE))
                    .setLat(JsonUtils.getLatitude(object, -1))
                    .setLon(JsonUtils.getLongitude(object, -1))
                    .setCategory(JsonUtils.getIconUrl(object))
                    .setSubType(JsonUtils.getSubType(object))
                    .setTags(JsonUtils.getTagList(object))
                    .setAliases(JsonUtils.getKeywordList(object))
                    .setActive(JsonUtils.hasArea(object))
                    .setLocalRef(JsonUtils.getLocalRef(object))
                    .setName(trackingId(object))
                    .setPriority(rssi1m(object))
                    .setRank(major(object))
                    .setOrder(minor(object))
                    .build();
        }

        /**
         * Returns "" when properties or assetTrackingId is absent; the exception is printed, not
         * rethrown.
         */
        private static String trackingId(JSONObject object) {

            try {
                final JSONObject properties = object.getJSONObject("properties");
                return properties.getString("assetTrackingId");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return "";
        }

        private static int major(JSONObject object) {
            try {
                // Major is stored as a string and trimmed before parsing, so " 12 " gives 12. A
                // missing value, or text such as "1a", falls through to -1.
                return Integer.parseInt(
                        object.getJSONObject("properties")
                              .getJSONObject("ibeaconData")
                              .getString("major")
                              .trim());
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
            return -1;
        }

        private static int minor(JSONObject object) {
            try {

                // Same rules as major: the string is trimmed, and a missing or non-numeric value
                // gives -1.
                return Integer.parseInt(
                        object.getJSONObject("properties")
                              .getJSONObject("ibeaconData")
                              .getString("minor")
                              .trim());
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
            return -1;
        }

        private static int rssi1m(JSONObject object) {
            try {
                // A missing properties object or rssi1m key gives 0, unlike the -1 used for major
                // and minor.
                return object.getJSONObject("properties").getInt("rssi1m");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return 0;
        }
    }

    /**
     * Parser used by parseFeatures when no parser is given. Besides the common fields, it reads
     * floor index and name lists, description and area, and nests each floor entry as a child via
     * parseArray.
     */
    private static class DefaultParser implements JsonRecordParser {
        @Override
        public IndoorPlace parse(JSONObject item) {
            return new IndoorPlace.RoomBuilder()
                    .setId(JsonUtils.getId(item))
                    .setTitle(JsonUtils.getTitle(item))
                    .setBuildingRef(JsonUtils.getBuildingRef(item))
                    .setFloorIndex(JsonUtils.getLayerIndexInt(item, Integer.MIN_VALUE))
                    .setLat(JsonUtils.getLatitude(item, -1))
                    .setLon(JsonUtils.getLongitude(item, -1))
                    .setCategory(JsonUtils.getIconUrl(item))
                    .setSubType(JsonUtils.getSubType(item))
                    .setTags(JsonUtils.getTagList(item))
                    .setAliases(JsonUtils.getKeywordList(item))
                    .setActive(JsonUtils.hasArea(item))
                    .setLocalRef(JsonUtils.getLocalRef(item))
                    .setFloorIndexes(JsonUtils.getFloorIndexList(item))
                    .setFloorNames(JsonUtils.getFloorNameList(item))
                    .setArea(JsonUtils.getNaturalOrientation(item))
                    .setImageUrl(JsonUtils.getCssClass(item))
                    .setExtra(JsonUtils.getArea(item))
                    .setDescription(JsonUtils.getDescription(item))
                    .setChildren(parseArray(JsonUtils.getFloors(item)))
                    .build();
        }
    }
}
