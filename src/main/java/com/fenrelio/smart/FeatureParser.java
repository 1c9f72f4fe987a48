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
     * Returns null for a missing array, not an empty list. Items that fail to parse are skipped,
     * so the result can be shorter than the input.
     */
    private static ArrayList<IndoorPlace> parseArray(JSONArray array) {

        if (array == null) {
            return null;
        }

        ArrayList<IndoorPlace> places = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {

            try {

                JSONObject item = array.getJSONObject(i);

                places.add(new IndoorPlace.RoomBuilder()
                        .setTitle(GeoJsonUtils.getTitle(item))
                        .setFloorIndex(GeoJsonUtils.getLayerIndexInt(item, Integer.MIN_VALUE))
                        .setBuildingRef(GeoJsonUtils.getBuildingRef(item))
                        .setSubType(GeoJsonUtils.getSubType(item))
                        .setTags(GeoJsonUtils.getTagList(item))
                        .setExtra(GeoJsonUtils.getArea(item))
                        .setExtraProperties(item.toString())
                        .build());

            } catch (JSONException e) {

                e.printStackTrace();
            }
        }

        return places;
    }


    /**
     * No null check here. parseFeatures substitutes the default parser before calling this.
     */
    public static IndoorPlace parse(JsonRecordParser u, JSONObject item) {
            return u.parse(item);
    }

    /**
     * Returns the beacon-aware parser, not the DefaultParser used by parseFeatures when no parser
     * is given.
     */
    public static JsonRecordParser defaultParserFactory() {
        return new IBeaconParser();
    }

    private static final JsonRecordParser defaultParser = new DefaultParser();

    public static ArrayList<IndoorPlace> parseFeatures(JsonRecordParser u, JSONObject object) {

        // A null object or one without "features" yields an empty list, never null.
        if (object == null || !object.has("features")) {
            return new ArrayList<>();
        }

        if (u == null) {
           u = defaultParser;
        }
        // A single malformed feature aborts the whole parse and returns an empty list, so no
        // partial results are kept.
        try {
            JSONArray array = object.getJSONArray("features");

            ArrayList<IndoorPlace> places = new ArrayList<>();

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
        return object -> new IndoorPlace.RoomBuilder()
                .setId(GeoJsonUtils.getId(object))
                .setTitle(GeoJsonUtils.getTitle(object))
                .setBuildingRef(GeoJsonUtils.getBuildingRef(object))
                .setFloorIndex(GeoJsonUtils.getLayerIndexInt(object, Integer.MIN_VALUE))
                .setLat(GeoJsonUtils.getAlternateLatitude(object, -1.0))
                .setLon(GeoJsonUtils.getAlternateLongitude(object, -1.0))
                .setCategory(GeoJsonUtils.getIconUrl(object))
                .setSubType(GeoJsonUtils.getSubType(object))
                .setTags(GeoJsonUtils.getTagList(object))
                .setAliases(GeoJsonUtils.getKeywordList(object))
                .setActive(GeoJsonUtils.hasArea(object))
                .setLocalRef(GeoJsonUtils.getLocalRef(object))
                .setAttribute(GeoJsonUtils.getAttribute(object))
                .setOrder(GeoJsonUtils.getNaturalOrientation(object))
                .setImageUrl(GeoJsonUtils.getCssClass(object))
                .setExtraProperties(object.toString())
                .build();
    }

    /**
     * Adds beacon fields to the common set: tracking id, rssi1m, major and minor.
     */
    private static class IBeaconParser implements JsonRecordParser {
        @Override
        public IndoorPlace parse(JSONObject object) {

            return new IndoorPlace.RoomBuilder()
                    .setId(GeoJsonUtils.getId(object))
                    .setTitle(GeoJsonUtils.getTitle(object))
                    .setBuildingRef(GeoJsonUtils.getBuildingRef(object))
                    .setFloorIndex(GeoJsonUtils.getLayerIndexInt(object, Integer.MIN_VALUE))
                    .setLat(GeoJsonUtils.getLatitude(object, -1))
                    .setLon(GeoJsonUtils.getLongitude(object, -1))
                    .setCategory(GeoJsonUtils.getIconUrl(object))
                    .setSubType(GeoJsonUtils.getSubType(object))
                    .setTags(GeoJsonUtils.getTagList(object))
                    .setAliases(GeoJsonUtils.getKeywordList(object))
                    .setActive(GeoJsonUtils.hasArea(object))
                    .setLocalRef(GeoJsonUtils.getLocalRef(object))
                    .setName(trackingId(object))
                    .setPriority(rssi1m(object))
                    .setRank(major(object))
                    .setOrder(minor(object))
                    .build();
        }

        /**
         * Returns an empty string when properties or assetTrackingId is missing.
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

        /**
         * major and minor are stored as strings and trimmed before parsing. A missing or
         * non-numeric value gives -1.
         */
        private static int major(JSONObject object) {
            try {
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

        /**
         * A missing rssi1m gives 0, not -1 like major and minor.
         */
        private static int rssi1m(JSONObject object) {
            try {
                return object.getJSONObject("properties").getInt("rssi1m");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return 0;
        }
    }

    private static class DefaultParser implements JsonRecordParser {
        @Override
        public IndoorPlace parse(JSONObject item) {
            return new IndoorPlace.RoomBuilder()
                    .setId(GeoJsonUtils.getId(item))
                    .setTitle(GeoJsonUtils.getTitle(item))
                    .setBuildingRef(GeoJsonUtils.getBuildingRef(item))
                    .setFloorIndex(GeoJsonUtils.getLayerIndexInt(item, Integer.MIN_VALUE))
                    .setLat(GeoJsonUtils.getLatitude(item, -1))
                    .setLon(GeoJsonUtils.getLongitude(item, -1))
                    .setCategory(GeoJsonUtils.getIconUrl(item))
                    .setSubType(GeoJsonUtils.getSubType(item))
                    .setTags(GeoJsonUtils.getTagList(item))
                    .setAliases(GeoJsonUtils.getKeywordList(item))
                    .setActive(GeoJsonUtils.hasArea(item))
                    .setLocalRef(GeoJsonUtils.getLocalRef(item))
                    .setFloorIndexes(GeoJsonUtils.getFloorIndexList(item))
                    .setFloorNames(GeoJsonUtils.getFloorNameList(item))
                    .setOrder(GeoJsonUtils.getNaturalOrientation(item))
                    .setImageUrl(GeoJsonUtils.getCssClass(item))
                    .setExtra(GeoJsonUtils.getArea(item))
                    .setDescription(GeoJsonUtils.getDescription(item))
                    .setChildren(parseArray(GeoJsonUtils.getFloors(item)))
                    .build();
        }
    }
}
