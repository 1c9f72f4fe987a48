/*
 * Holds one search result as fields copied from a StepBuilder, with distance the only field that
 * can change later. Getters substitute empty arrays, an empty JSONObject or the title when a field
 * is null. The localized getters look up keys in the properties object through two private helpers
 * that log JSON errors and return a default.
 */
package com.fenrelio.smart;

import android.text.TextUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Concrete implementation of {@link MapItem}.
 */
class SearchResult implements MapItem {

    @Override
    public String getBuildingRef() {
        return location.getBuildingRef();
    }

    @Override
    public String getBuildingTitle() {
        return buildingTitle;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getDistance() {
        return distance;
    }

    @Override
    public int getFloorIndex() {
        return location.getFloorIndex();
    }

    @Override
    public String getFloorTitle() {
        return floorTitle;
    }

    @Override
    public int getIconResId() {
        return iconResId;
    }

    @Override
    public int getItemType() {
        return itemType;
    }

    @Override
    public String[] getKeywords() {
        return keywords != null ? keywords : new String[0];
    }

    @Override
    public String getLocalRef() {
        return localRef;
    }

    @Override
    public String getLocalizedDescription(String locale) {
        // Tries description:<locale> first and then <locale>:description; for locale fr that is
        // description:fr, then fr:description. Returns an empty string when both are missing or
        // empty.
        String propPath = "description:" + locale;
        String desc = getPropertyString(propPath, "");
        if (!TextUtils.isEmpty(desc)) {
            return desc;
        }
        propPath = locale + ":description";
        return getPropertyString(propPath, "");
    }

    @Override
    public String[] getLocalizedKeywords(String locale) {
        // Uses the same two key forms as the other localized getters, but returns null, not an
        // empty array, when neither key exists.
        String propPath = "keywords:" + locale;
        String[] keywords = getPropertyArray(propPath, null);
        if (keywords != null) {
            return keywords;
        }
        propPath = locale + ":keywords";
        return getPropertyArray(propPath, null);
    }

    @Override
    public String getLocalizedShortTitle(String locale) {
        // Same lookup order as getLocalizedDescription with shortTitle keys; it does not fall back
        // to the title.
        String propPath = "shortTitle:" + locale;
        String title = getPropertyString(propPath, "");
        if (!TextUtils.isEmpty(title)) {
            return title;
        }
        propPath = locale + ":shortTitle";
        return getPropertyString(propPath, "");
    }

    @Override
    public String getLocalizedTitle(String locale) {
        // Same lookup order with title keys; when neither is set it returns an empty string, not
        // the plain title.
        String propPath = "title:" + locale;
        String title = getPropertyString(propPath, "");
        if (!TextUtils.isEmpty(title)) {
            return title;
        }
        propPath = locale + ":title";
        return getPropertyString(propPath, "");
    }

    @Override
    public SteerLocation getLocation() {
        return location;
    }

    @Override
    public JSONObject getProperties() {
        return properties != null ? properties : new JSONObject();
    }

    @Override
    public String getShortTitle() {
        return shortTitle != null ? shortTitle : getTitle();
    }

    @Override
    public String[] getTags() {
        return tags != null ? tags : new String[0];
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setDistance(int distance) {
        this.distance = distance;
    }

    @Override
    public String toString() {
        final String[] strings = {
            "title=" + title,
            "location= " + location,
            "tags=" + Arrays.toString(tags)
        };
        return SdkUtils.describeClass(MapItem.class, this, strings);
    }

    /**
     * has is checked first, so a missing key returns the default without an exception; a
     * JSONException while reading is logged and the default returned.
     */
    private String getPropertyString(String key, String defaultValue) {
        try {
            JSONObject props = getProperties();
            return props.has(key) ? props.getString(key) : defaultValue;
        } catch (JSONException e) {
            Logger.logException(e);
        }
        return defaultValue;
    }

    /**
     * A present key whose value is not an array makes getJSONArray throw; that is logged and the
     * default returned.
     */
    private String[] getPropertyArray(String key, String[] defaultValue) {
        try {
            JSONObject props = getProperties();
            return props.has(key) ? SdkUtils.jsonArrayToStrings(props.getJSONArray(key)) : defaultValue;
        } catch (JSONException e) {
            Logger.logException(e);
        }
        return defaultValue;
    }

    /**
     * Each field is taken from the builder field listed here, whose name often differs from the
     * field's own, so follow this mapping rather than matching names.
     */
    SearchResult(StepBuilder builder) {
        location = builder.location;
        localRef = builder.venue;
        buildingTitle = builder.icon;
        floorTitle = builder.subtitle;
        title = builder.floorName;
        shortTitle = builder.note;
        description = builder.title;
        tags = builder.categories;
        keywords = builder.tags;
        iconResId = builder.floorIndex;
        distance = builder.rank;
        itemType = builder.defaultLayer;
        properties = builder.properties;
        source = builder.label;
    }

    private final SteerLocation location;
    private final String localRef;
    private final String buildingTitle;
    private final String floorTitle;
    private final String title;
    private final String shortTitle;
    private final String description;
    private final String[] tags;
    private final String[] keywords;
    private final int iconResId;
    /**
     * Not final, because setDistance can change it after construction.
     */
    private int distance;
    private final int itemType;
    private final JSONObject properties;
    private final String source;
}
