/*
 * Sends a live-tracking user's requests through one shared OkHttp client. Each request goes to the
 * scheme and host of the config's getTilesAlt URI. Login and logout post JSON authorized with the
 * user's access token. Location and keep-alive posts also carry a session id header, and data
 * fetches are authorized GETs. Every call is enqueued, and its outcome reaches only the caller's
 * Callback. A JSONException while building a body is logged, and the request still goes out with
 * whatever fields were added. login, logout and fetchGroupData send nothing when the LiveConfig is
 * null.
 */
package com.fenrelio.smart;

import android.net.Uri;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LiveApiClient {
    /**
     * Built once in the static block and shared by every instance, so all calls use the same
     * timeouts and interceptor.
     */
    private static final OkHttpClient httpClient;
    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    private final SdkConfig config;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);
        builder.addNetworkInterceptor(new TrafficStatsInterceptor(102));
        httpClient = builder.build();
    }

    LiveApiClient(SdkConfig config) {
        this.config = config;
    }

    void login(LiveConfig liveConfig, Callback callback) {
        if (liveConfig != null) {
            JSONObject postData = new JSONObject();

            try {
                postData.put("id", liveConfig.getUserId());
                postData.put("password", liveConfig.getPassword());
                if (liveConfig.getUserGroups() != null) {
                    postData.put("groups", toJsonArray(liveConfig.getUserGroups()));
                }

                // The three geofence lists are always sent, each as an empty array when its source
                // is null, while "groups" is left out entirely when null.
                JSONObject fences = new JSONObject();
                fences.put("allowed", toJsonArray(liveConfig.getAllowedGeofences()));
                fences.put("neutral", toJsonArray(liveConfig.getNeutralGeofences()));
                fences.put("forbidden", toJsonArray(liveConfig.getForbiddenGeofences()));

                postData.put("geofences", fences);
            } catch (JSONException e) {
                Logger.logException(e);
            }

            Uri uri = config.getTilesAlt();
            Request request = buildPostRequest(
                    liveConfig.getAccessToken(),
                    buildUrl(uri, "login", "", ""),
                    postData.toString());
            httpClient.newCall(request).enqueue(callback);
        }
    }

    void logout(LiveConfig liveConfig, Callback callback) {
        if (liveConfig != null) {
            Uri uri = config.getTilesAlt();
            JSONObject postData = new JSONObject();

            try {
                postData.put("id", liveConfig.getUserId());
            } catch (JSONException e) {
                Logger.logException(e);
            }

            Request request = buildPostRequest(
                    liveConfig.getAccessToken(),
                    buildUrl(uri, "logout", "", ""),
                    postData.toString());
            httpClient.newCall(request).enqueue(callback);
        }
    }

    private static void sendLocations(LiveConfig liveConfig, String userSessionToken, String locationsJson, SdkConfig config, Callback callback) {
        Uri uri = config.getTilesAlt();
        Request request = buildSessionRequest(liveConfig, userSessionToken,
                buildUrl(uri, "locations", "", ""), locationsJson);
        httpClient.newCall(request).enqueue(callback);
    }

    void fetchGroupData(LiveConfig liveConfig, String[] groupIds, Callback callback) {
        if (liveConfig != null) {
            Uri uri = config.getTilesAlt();
            // With ids the URL becomes .../sdk-data?groups=a,b. A null array fetches everything,
            // and an empty array does too, because join yields "" and buildUrl then drops the
            // query.
            HttpUrl url = groupIds != null ?
                    buildUrl(uri, "sdk-data", "groups", TextUtils.join(",", groupIds)) :
                    buildUrl(uri, "sdk-data", "", "");
            Request request = buildRequest(liveConfig.getAccessToken(), url);
            httpClient.newCall(request).enqueue(callback);
        }
    }

    void fetchAllData(Callback callback) {
        Uri uri = config.getTilesAlt();
        HttpUrl url = buildUrl(uri, "sdk-data", "", "");
        // Here the config's API key, not a user access token, is the Authorization value.
        Request request = buildRequest(config.getApiKey(), url);
        httpClient.newCall(request).enqueue(callback);
    }

    void sendPosition(LiveConfig liveConfig, String userSessionToken, SteerLocation position, Callback callback) {
        String json = buildLocationJson(liveConfig, position);
        sendLocations(liveConfig, userSessionToken, json, config, callback);
    }

    void keepAlive(LiveConfig liveConfig, String userSessionToken, Callback callback) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("id", liveConfig.getUserId());
        } catch (JSONException e) {
            Logger.logException(e);
        }

        sendKeepAlive(liveConfig, jsonBody.toString(), userSessionToken, config, callback);
    }

    /**
     * The Authorization value is sent exactly as passed, with no scheme prefix added.
     */
    private static Request buildRequest(String authorizationHeader, HttpUrl url) {
        return new Request.Builder()
                .header("Authorization", authorizationHeader)
                .url(url)
                .build();
    }

    private static Request buildPostRequest(String authorizationHeader, HttpUrl url, String json) {
        // The later post call replaces the GET method, so the request goes out as a POST with the
        // JSON body.
        return new Request.Builder()
                .get()
                .header("Authorization", authorizationHeader)
                .header("Content-Type", "application/json")
                .post(RequestBody.create(jsonMediaType, json))
                .url(url)
                .build();
    }

    private static HttpUrl buildUrl(Uri baseUri, String path, String queryKey, String queryValue) {
        HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme(baseUri.getScheme());
        builder.host(baseUri.getHost());
        builder.addPathSegment(path);
        // A query parameter is added only when both key and value are non-empty; callers pass ""
        // to leave it out.
        if (!queryKey.isEmpty() && !queryValue.isEmpty()) {
            builder.addQueryParameter(queryKey, queryValue);
        }

        return builder.build();
    }

    private static void sendKeepAlive(LiveConfig liveConfig, String keepAliveJson, String userSessionToken, SdkConfig config, Callback callback) {
        Uri uri = config.getTilesAlt();
        Request request = buildSessionRequest(liveConfig, userSessionToken,
                buildUrl(uri, "keep-alive", "", ""), keepAliveJson);
        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Same shape as buildPostRequest plus an X-Session-Id header carrying the user session token.
     * sendPosition and keepAlive use it.
     */
    private static Request buildSessionRequest(LiveConfig liveConfig, String userSessionToken, HttpUrl url, String json) {
        return new Request.Builder()
                .get()
                .header("Authorization", liveConfig.getAccessToken())
                .header("Content-Type", "application/json")
                .header("X-Session-Id", userSessionToken)
                .post(RequestBody.create(jsonMediaType, json))
                .url(url)
                .build();
    }

    /**
     * Produces a GeoJSON-like Feature: {"id","type":"Feature","properties":{floor, building,
     * current time in ms, fixed subType/css_class,
     * title},"geometry":{"type":"Point","coordinates":[x,y]}}.
     */
    private static String buildLocationJson(LiveConfig conf, SteerLocation location) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("id", conf.getUserId());
            postData.put("type", "Feature");

            JSONObject properties = new JSONObject();
            properties.put("layerIndex", location.getFloorIndex());
            properties.put("buildingRef", location.getBuildingRef());
            properties.put("lastLocationMs", System.currentTimeMillis());
            properties.put("subType", "person");
            properties.put("css_class", "live_user");
            properties.put("title", conf.getTitle());
            postData.put("properties", properties);

            JSONObject point = new JSONObject();
            point.put("type", "Point");

            JSONArray jsonCoords = new JSONArray();
            // If the location has no encoded point yet, one is built from its latitude and
            // longitude and written back onto it, so decodePoint below has data to read.
            if (GeoCodec.getInstance().encodePoint(location).length == 0) {
                GeoCodec.getInstance().writePoint(location, GeoCodec.getInstance().encodeLatLng(location.getLatitude(), location.getLongitude()));
            }
            double[] latLng = GeoCodec.getInstance().decodePoint(location);
            // The decoded pair is written in reverse, so [48.1, 11.5] becomes coordinates [11.5,
            // 48.1]. Since encodeLatLng takes latitude first, this gives GeoJSON's longitude-first
            // order.
            jsonCoords.put(latLng[1]);
            jsonCoords.put(latLng[0]);
            point.put("coordinates", jsonCoords);

            postData.put("geometry", point);
        } catch (JSONException e) {
            Logger.logException(e);
        }

        return postData.toString();
    }

    /**
     * A null input yields an empty JSON array rather than a JSON null.
     */
    private static JSONArray toJsonArray(String[] data) {
        JSONArray jsonArray = new JSONArray();
        if (data != null) {
            for (String dataPart : data) {
                jsonArray.put(dataPart);
            }
        }
        return jsonArray;
    }
}
