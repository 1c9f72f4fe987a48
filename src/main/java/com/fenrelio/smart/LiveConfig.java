/*
 * Holds login and geofence settings: an access token, user id, password, title, user groups and
 * three geofence lists. It is filled through chained with-methods, either directly or by fromJson,
 * and is Parcelable so it can be passed between Android components. The parcel writer and the
 * private parcel constructor must handle the fields in the same order.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LiveConfig implements Parcelable {
    private String accessToken;
    private String userId;
    private String password;
    private String title;
    private String[] userGroups;
    private String[] allowedGeofences;
    private String[] neutralGeofences;
    private String[] forbiddenGeofences;

    public LiveConfig() {}

    /**
     * Requires a "transmit" object with "id" and "password" strings; getJSONObject and getString
     * throw JSONException when they are missing. The title becomes "" when absent through
     * optString. A missing "geofences" object is replaced by an empty one, so the three list
     * lookups return null instead of failing. The access token is never set here.
     */
    public static LiveConfig fromJson(JSONObject config) throws JSONException {
        JSONObject transmit = config.getJSONObject("transmit");
        String userId = transmit.getString("id");
        String password = transmit.getString("password");
        String title = transmit.optString("title");
        JSONArray groups = transmit.optJSONArray("groups");
        JSONObject geofences = transmit.optJSONObject("geofences");
        if (geofences == null) {
            geofences = new JSONObject();
        }

        JSONArray neutral = geofences.optJSONArray("neutral");
        JSONArray allowed = geofences.optJSONArray("allowed");
        JSONArray forbidden = geofences.optJSONArray("forbidden");
        return (new LiveConfig()).withUserId(userId).withPassword(password).withTitle(title).withUserGroups(SdkUtils.jsonArrayToStrings(groups)).withNeutralGeofences(SdkUtils.jsonArrayToStrings(neutral)).withAllowedGeofences(SdkUtils.jsonArrayToStrings(allowed)).withForbiddenGeofences(SdkUtils.jsonArrayToStrings(forbidden));
    }

    /**
     * A null value is rejected with IllegalArgumentException, while empty strings are accepted;
     * withUserId and withPassword follow the same rule.
     */
    public LiveConfig withAccessToken(String accessToken) {
        if (accessToken == null) {
            throw new IllegalArgumentException("Access token is required for Beacon Portal");
        } else {
            this.accessToken = accessToken;
            return this;
        }
    }

    public LiveConfig withUserId(String userId) {
        if (userId == null) {
            throw new IllegalArgumentException("User identifier is required when logging into Beacon Portal");
        } else {
            this.userId = userId;
            return this;
        }
    }

    public LiveConfig withPassword(String password) {
        if (password == null) {
            throw new IllegalArgumentException("Password is required when logging into Beacon Portal");
        } else {
            this.password = password;
            return this;
        }
    }

    public LiveConfig withTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * The varargs array is stored by reference: calling with no arguments stores an empty array,
     * and passing a null array stores null. The three geofence setters behave the same way.
     */
    public LiveConfig withUserGroups(String... userGroups) {
        this.userGroups = userGroups;
        return this;
    }

    public LiveConfig withAllowedGeofences(String... geofences) {
        this.allowedGeofences = geofences;
        return this;
    }

    public LiveConfig withNeutralGeofences(String... geofences) {
        this.neutralGeofences = geofences;
        return this;
    }

    public LiveConfig withForbiddenGeofences(String... geofences) {
        this.forbiddenGeofences = geofences;
        return this;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getPassword() {
        return this.password;
    }

    public String getTitle() {
        return this.title;
    }

    public String[] getUserGroups() {
        return this.userGroups;
    }

    public String[] getAllowedGeofences() {
        return this.allowedGeofences;
    }

    public String[] getNeutralGeofences() {
        return this.neutralGeofences;
    }

    public String[] getForbiddenGeofences() {
        return this.forbiddenGeofences;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order must match the private Parcel constructor exactly; a new field needs to be
        // added in both places at the same position.
        parcel.writeString(this.accessToken);
        parcel.writeString(this.userId);
        parcel.writeString(this.password);
        parcel.writeString(this.title);
        // writeStringArray accepts null, and createStringArray on the reading side returns null
        // for it, so unset arrays survive the round trip.
        parcel.writeStringArray(this.userGroups);
        parcel.writeStringArray(this.allowedGeofences);
        parcel.writeStringArray(this.neutralGeofences);
        parcel.writeStringArray(this.forbiddenGeofences);
    }

    @Override
    public String toString() {
        // Lists every field except the access token and the password.
        return SdkUtils.describeObject(this, "userId=" + this.userId, "title=" + this.title, "userGroups=" + Arrays.toString(this.userGroups), "allowedGeofences=" + Arrays.toString(this.allowedGeofences), "neutralGeofences=" + Arrays.toString(this.neutralGeofences), "forbiddenGeofences=" + Arrays.toString(this.forbiddenGeofences));
    }

    /**
     * Parcelable requires this static CREATOR field, which rebuilds instances through the private
     * Parcel constructor.
     */
    public static final Creator<LiveConfig> CREATOR = new Creator<LiveConfig>() {
        @Override
        public LiveConfig createFromParcel(Parcel source) {
            return new LiveConfig(source);
        }

        @Override
        public LiveConfig[] newArray(int size) {
            return new LiveConfig[size];
        }
    };

    private LiveConfig(Parcel parcel) {
        this.accessToken = parcel.readString();
        this.userId = parcel.readString();
        this.password = parcel.readString();
        this.title = parcel.readString();
        this.userGroups = parcel.createStringArray();
        this.allowedGeofences = parcel.createStringArray();
        this.neutralGeofences = parcel.createStringArray();
        this.forbiddenGeofences = parcel.createStringArray();
    }
}
