/*
 * Holds one suggestion built from a JSON entry: localized texts, an icon id, the action type and,
 * optionally, tags with a rule for how they must match. from fills the fields and keeps the raw
 * JSON, so toJson can rebuild it. SuggestionQuery$$Parcelable reads and writes these fields by
 * name, together with the search options from the base class.
 */
package com.fenrelio.smart;

import android.content.Context;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;

@Parcel
class SuggestionQuery extends SearchOptionsBuilder<SuggestionQuery> implements MapItem, Marker2 {
    /**
     * Field names here are looked up by string in SuggestionQuery$$Parcelable, so renames must be
     * made there too.
     */
    private String jsonString;

    private String title;
    public static final String TYPE_FREEBUSY = "show_free_live_rooms";
    public static final String TYPE_SHOW_POIS_WITH_TAGS = "show_pois_with_tags";
    private String type;
    private String[] tags;
    private int match;

    private String description;

    private String shortTitle;

    private int iconRes;

    /**
     * title, shortTitle, description, iconName and action.type are required, and a missing one
     * throws JSONException; the tag lists are optional.
     */
    static SuggestionQuery from(Context context, JSONObject jsonObject) throws JSONException {
        final SuggestionQuery payload = new SuggestionQuery();
        payload.jsonString = jsonObject.toString();
        payload.title = ResourceLookup.getLocalizedString(context, jsonObject.getString("title"));
        payload.shortTitle = ResourceLookup.getLocalizedString(context, jsonObject.getString("shortTitle"));
        payload.description = ResourceLookup.getLocalizedString(context, jsonObject.getString("description"));
        payload.iconRes = ResourceLookup.getIconResId(context, jsonObject.getString("iconName"));
        final JSONObject action = jsonObject.getJSONObject("action");
        payload.type = action.getString("type");

        // allTags is checked first, so when both keys are present anyTags is ignored. With neither
        // key, tags stays null and match stays 0.
        if (action.has("allTags")) {
            final JSONArray args = action.getJSONArray("allTags");
            payload.tags = populateArgsArray(args);
            // all tags must match
            payload.match = 0;
        } else if (action.has("anyTags")) {
            final JSONArray args = action.getJSONArray("anyTags");
            payload.tags = populateArgsArray(args);
            // any tag may match
            payload.match = 1;
        }

        return payload;
    }

    /**
     * Every element is read with getString, so a JSONException from any element makes from() fail.
     */
    private static String[] populateArgsArray(JSONArray args) throws JSONException {
        String[] tags = new String[args.length()];
        for (int i = 0; i < args.length(); i++) {
            tags[i] = args.getString(i);
        }
        return tags;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getIconResId() {
        return iconRes;
    }

    /**
     * 0 when all tags must match or when there are no tags; 1 when any tag may match.
     */
    public int getMatch() {
        return match;
    }

    @Override
    public String getShortTitle() {
        return shortTitle;
    }

    @Override
    public String[] getTags() {
        return tags;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    /**
     * Parses a fresh copy on each call, so edits to the returned object do not change this query.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject(jsonString);
    }

    @Override
    public String toString() {
        return SdkUtils.describeObject(this,
            "title=" + title,
            "shortTitle=" + shortTitle,
            "action=" + type,
            "match=" + match,
            "tags=" + Arrays.toString(tags),
            "freebusy=" + hasFreeBusyLocalRefs(),
            "language=" + getLanguage());
    }

    @Override
    public int getItemType() {
        return 4;
    }

    @Override
    protected SuggestionQuery getThis() {
        return this;
    }
}
