/*
 * Copies a services JSON document into an SdkConfig.Builder. For most sections parseServices
 * applies the "default" entry and then the "android" entry, so a key set in android overrides the
 * same key from default. The opt helpers fall back to the builder's current value when the object
 * is null or lacks the key, so absent keys keep earlier settings, while a present key of the wrong
 * type throws JSONException to the caller. The sections smartmap, telemetry, metadata, offline,
 * live and positioning are fetched with getJSONObject and so must exist; the rest are read only
 * when present.
 */
package com.fenrelio.smart;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SettingsParser {

    static void parseServices(JSONObject items, SdkConfig.Builder config) throws JSONException {
        // A missing or non-object "services" key throws JSONException here, and so does any of the
        // six unconditional sections below.
        JSONObject services = items.getJSONObject("services");
        if (services != null) {
            parseSmartMap(services.getJSONObject("smartmap"), config);
            parseTelemetry(services.getJSONObject("telemetry"), config);
            parseMetadata(services.getJSONObject("metadata"), config);
            parseOffline(services.getJSONObject("offline"), config);
            parseLive(services.getJSONObject("live"), config);
            parsePositioning(services.getJSONObject("positioning"), config);
            // From here on each section is parsed only when services has that key.
            if (services.has("search")) {
                parseSearch(services.getJSONObject("search"), config);
            }
            if (services.has("settings")) {
                parseSettings(services.getJSONObject("settings"), config);
            }
            if (services.has("geofencing")) {
                parseGeofencing(services.getJSONObject("geofencing"), config);
            }
            if (services.has("permissions")) {
                parsePermissions(services.getJSONObject("permissions"), config);
            }
            if (services.has("background")) {
                parseBackground(services.getJSONObject("background"), config);
            }
            if (services.has("developer")) {
                parseDeveloper(services.getJSONObject("developer"), config);
            } else {
                // Without a developer section every debug flag except the "enabled" bit is set.
                config.setDebugFlags(-1 ^ 1);
            }
            // The region value sits directly on services, so the whole services object is passed
            // rather than a sub-object.
            if (services.has("region")) {
                parseRegion(services, config);
            }
        }

        // Read last and required: a missing "update" key throws even after every section has been
        // applied.
        config.setSheetEnabled(items.getBoolean("update"));
    }

    private static void parseBackground(JSONObject item, SdkConfig.Builder config) throws JSONException {
        if (item != null) {
            // Background reads only the android entry, and only its "test" object.
            parseTest(item, "android", config);
        }
    }

    /**
     * Each list falls back to the builder's current tags turned into an array, so an absent key
     * writes the same contents back.
     */
    private static void parseWhitelists(JSONObject items, String str, SdkConfig.Builder config) throws JSONException {
        if (items.has(str)) {
            JSONObject list = items.getJSONObject(str);

            List<String> whitelist = config.getIncludeTags();
            config.setIncludeTags(optStringArray(list, "whitelist", whitelist.toArray(new String[whitelist.size()])));

            List<String> autoEnabled = config.getAutoEnabledTags();
            config.setAutoEnabledTags(optStringArray(list, "autoEnabled", autoEnabled.toArray(new String[autoEnabled.size()])));
        }
    }

    private static void parseLiveEntry(JSONObject items, String str, SdkConfig.Builder config) throws JSONException {
        if (items.has(str)) {
            JSONObject liveItems = items.getJSONObject(str);
            // The "enabled" key drives the debug-enabled flag, and "interval" is read as an int
            // into the millisecond timeout.
            config.setLiveUrl(optUri(liveItems, "liveURL", config.getLiveUrl()))
                    .setApiKey(optString(liveItems, "liveApiKey", config.getApiKey()))
                    .setDebugEnabled(optBoolean(liveItems, "enabled", config.isDebugEnabled()))
                    .setTimeoutMillis(optInt(liveItems, "interval", config.getTimeoutMillis()));
        }
    }

    private static void parseLive(JSONObject item, SdkConfig.Builder config) throws JSONException {
        if (item != null) {
            parseLiveEntry(item, "default", config);
            parseLiveEntry(item, "android", config);
        }
    }

    private static void parseMetadataEntry(JSONObject items, String str, SdkConfig.Builder builder) throws JSONException {
        if (items.has(str)) {
            // Only "metadataURL" is read, into the routes URI.
            builder.setRoutesUri(optUri(items.getJSONObject(str), "metadataURL", builder.getRoutesUri()));
        }
    }

    private static void parseMetadata(JSONObject item, SdkConfig.Builder builder) throws JSONException {
        if (item != null) {
            parseMetadataEntry(item, "default", builder);
            parseMetadataEntry(item, "android", builder);
        }
    }

    private static void parseOffline(JSONObject item, SdkConfig.Builder config) throws JSONException {
        if (item != null) {
            parseOfflineEntry(item, "default", config);
            parseOfflineEntry(item, "android", config);
        }
    }

    private static void parseOfflineEntry(JSONObject item, String str, SdkConfig.Builder config) throws JSONException {
        if (item.has(str)) {
            JSONObject offlineItems = item.getJSONObject(str);
            // offlineDataURL becomes the bundle URI and autoDownload the install-bundle flag.
            config.setBundleUri(optUri(offlineItems, "offlineDataURL", config.getBundleUri()))
                    .setInstallOfflineBundle(optBoolean(offlineItems, "autoDownload", config.isInstallOfflineBundle()));
        }
    }

    private static void parseOfflineTrigger(JSONObject items, String str, SdkConfig.Builder config) throws JSONException {
        if (items.has(str)) {
            // Sets the trigger event from the "trigger" string of the given entry, which
            // permissions passes as android only.
            config.setTriggerEvent(optString(items.getJSONObject(str), "trigger", config.getTriggerEvent()));
        }
    }

    private static void parsePermissions(JSONObject items, SdkConfig.Builder config) throws JSONException {
        if (items != null) {
            parseOfflineTrigger(items, "android", config);
        }
    }

    private static void parsePositioning(JSONObject item, SdkConfig.Builder config) throws JSONException {
        if (item != null) {
            parsePositioningEntry(item, "default", config);
            parsePositioningEntry(item, "android", config);
        }
    }

    private static void parsePositioningEntry(JSONObject items, String str, SdkConfig.Builder config) throws JSONException {
        if (items.has(str)) {
            JSONObject positioningItems = items.getJSONObject(str);
            // JSON key names differ from setter names, and each key feeds the setter on its own
            // line; gpsThresholdM is read as an int.
            config.setAssetsUri(optUri(positioningItems, "beaconsURL", config.getAssetsUri()))
                    .setCalculatorUri(optUri(positioningItems, "nddURL", config.getCalculatorUri()))
                    .setPoisUri(optUri(positioningItems, "eidURL", config.getPoisUri()))
                    .setAutoTrigger(optBoolean(positioningItems, "useAccelerometer", config.isAutoTrigger()))
                    .setMapVisible(optBoolean(positioningItems, "useGyro", config.isMapVisible()))
                    .setOfflineEnabled(optBoolean(positioningItems, "useCompass", config.isOfflineEnabled()))
                    .setTimeoutSeconds(optInt(positioningItems, "gpsThresholdM", config.getTimeoutSeconds()))
                    .setIndoorEnabled(optBoolean(positioningItems, "eidUpdatesEnabled", config.isIndoorEnabled()));
        }
    }

    private static void parseSearch(JSONObject item, SdkConfig.Builder builder) throws JSONException {
        if (item != null) {
            parseSearchEntry(item, "default", builder);
            parseSearchEntry(item, "android", builder);
        }
    }

    private static void parseRegion(JSONObject services, SdkConfig.Builder config) throws JSONException {
        // Accepts only "eu", "sg" or "sg2"; any other value, such as "us", leaves the region as it
        // was.
        String region = optString(services, "region", config.getRegionName());
        if (Objects.equals(region, "eu") || Objects.equals(region, "sg") || Objects.equals(region, "sg2")) {
            config.setRegionName(region);
        }
    }

    private static void parseSettingsEntry(JSONObject items, String str, SdkConfig.Builder config) throws JSONException {
        // Uses getJSONObject, so a settings section without a "default" object throws; no android
        // entry is read for settings.
        JSONObject settingsItems = items.getJSONObject(str);
        if (settingsItems != null) {
            if (settingsItems.has("enabled")) {
                config.setCacheEnabled(settingsItems.getBoolean("enabled"));
            }
            if (settingsItems.has("externalLinks")) {
                // External links are read only from the default entry.
                parseExternalLinks(settingsItems.getJSONArray("externalLinks"), config);
            }
        }
    }

    private static void parseSettings(JSONObject item, SdkConfig.Builder builder) throws JSONException {
        parseSettingsEntry(item, "default", builder);
    }

    private static void parseSmartMap(JSONObject item, SdkConfig.Builder config) throws JSONException {
        if (item != null) {
            parseSmartMapEntry(item, "default", config);
            parseSmartMapEntry(item, "android", config);
        }
    }

    private static void parseStringList(JSONObject item, String str, SdkConfig.Builder config) throws JSONException {
        if (item.has(str)) {
            JSONArray stringItems = item.getJSONArray(str);
            for (int i = 0; i < stringItems.length(); i++) {
                // Each string is appended through addRouteSetting, so lists from default and
                // android add up instead of the later one replacing the earlier.
                config.addRouteSetting(stringItems.getString(i));
            }
        }
    }

    private static void parseTest(JSONObject items, String str, SdkConfig.Builder config) throws JSONException {
        if (items.has(str)) {
            JSONObject testItems = items.getJSONObject(str);
            if (testItems.has("test")) {
                JSONObject testItem = testItems.getJSONObject("test");
                // instructions sets the analytics flag and service sets offline mode; both keep
                // current values when absent.
                config.setAnalyticsEnabled(optBoolean(testItem, "instructions", config.isAnalyticsEnabled()));
                config.setOfflineMode(optBoolean(testItem, "service", config.isOfflineMode()));
            }
        }
    }

    private static void parseTelemetry(JSONObject item, SdkConfig.Builder builder) throws JSONException {
        if (item != null) {
            parseTelemetryEntry(item, "default", builder);
            parseTelemetryEntry(item, "android", builder);
        }
    }

    private static void parseCssClasses(JSONObject items, String str, SdkConfig.Builder builder) throws JSONException {
        if (items.has(str)) {
            JSONArray cssClasses = items.getJSONArray(str);
            // Builds a fresh array and passes it whole, so an android list replaces a default list
            // rather than adding to it.
            String[] classNames = new String[cssClasses.length()];
            for (int i = 0; i < cssClasses.length(); i++) {
                classNames[i] = cssClasses.getString(i);
            }
            builder.setRouteTypes(classNames);
        }
    }

    private static void parseSearchEntry(JSONObject items, String str, SdkConfig.Builder builder) throws JSONException {
        if (items.has(str)) {
            JSONObject searchItems = items.getJSONObject(str);
            if (searchItems.has("searchSortResultsByDistance")) {
                // A present key must hold a boolean, or getBoolean throws.
                builder.setRouteFilterEnabled(searchItems.getBoolean("searchSortResultsByDistance"));
            }
            if (searchItems.has("nonSearchableCssClasses")) {
                parseCssClasses(searchItems, "nonSearchableCssClasses", builder);
            }
            if (searchItems.has("searchSuggestions")) {
                // The JSONArray itself is handed on, not converted to strings.
                parseJsonArray(searchItems, "searchSuggestions", builder);
            }
        }
    }

    private static void parseJsonArray(JSONObject items, String str, SdkConfig.Builder builder) throws JSONException {
        builder.setRouteFilter(items.getJSONArray(str));
    }

    private static void parseExternalLinks(JSONArray links, SdkConfig.Builder builder) throws JSONException {
        for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.getJSONObject(i);
            // Each link becomes a two-element list, link then type, passed under its title; a
            // missing title, link or type throws and stops the loop.
            List linkInfo = new ArrayList();
            linkInfo.add(link.getString("link"));
            linkInfo.add(link.getString("type"));
            builder.setTagRule(link.getString("title"), linkInfo);
        }
    }

    private static void parseSmartMapEntry(JSONObject items, String str, SdkConfig.Builder builder) throws JSONException {
        if (items.has(str)) {
            // From here items refers to the entry object, not the smartmap section.
            items = items.getJSONObject(str);
            parseViewProperties(items, "viewProperties", builder);
            parseViewLimits(items, "viewLimits", builder);
            parseStringList(items, "nonSelectableCssClasses", builder);
            // optJSONObject returns null when bluedot is missing, and the opt helpers treat a null
            // object as absent, so indoor, outdoor and gpsThreshold keep their values.
            JSONObject blueDot = items.optJSONObject("bluedot");
            // Each setter in the chain runs before the next call's arguments are evaluated, so
            // setApiUri joins the just-set map URI and style path; for example "a/" and "b.json"
            // give "a/b.json". setApiBaseUri likewise copies the base URI set just before it. The
            // thresholds are read as doubles and cast, so 12.9 becomes 12.
            builder.setMapUri(optUri(items, "mapDataURL", builder.getMapUri()))
                    .setBuildingsName(optString(items, "mapStylePath", builder.getBuildingsName()))
                    .setApiUri(Uri.parse(builder.getMapUri() + builder.getBuildingsName()))
                    .setBaseUri(optUri(items, "routeDataURL", builder.getBaseUri())).setApiBaseUri(builder.getBaseUri())
                    .setMaxResults((int) optDouble(items, "navigationDestinationThresholdM", builder.getMaxResults()))
                    .setTagCount((int) optDouble(items, "navigationRerouteThresholdM", builder.getTagCount()))
                    .setVerboseLogging(optBoolean(blueDot, "indoor", builder.isVerboseLogging()))
                    .setDebugFlag(optBoolean(blueDot, "outdoor", builder.isDebugFlag()))
                    .setSearchRadius((int) optDouble(blueDot, "gpsThreshold", builder.getSearchRadius()))
                    .setSearchQuery(optString(items, "defaultLanguage", builder.getSearchQuery()))
                    .setAllowedPrefixes(optStringList(items, "supportedLanguages", builder.getAllowedPrefixes()))
                    .setSheetState(optString(items, "initialSearchBottomSheetState", builder.getSheetState()))
                    .setSearchVisibility(optString(items, "floorSwitcherState", builder.getSearchVisibility()))
                    .setNavigationUseRouteBearing(optBoolean(items, "navigationUseRouteBearing", builder.isNavigationUseRouteBearing()))
                    .setStartScreen(optString(items, "initialMapMode", builder.getStartScreen()));
        }
    }

    private static void parseTelemetryEntry(JSONObject items, String str, SdkConfig.Builder config) throws JSONException {
        if (items.has(str)) {
            JSONObject telemetryItems = items.getJSONObject(str);
            // The telemetry interval keys are read as ints, and telemetryApiKey is stored through
            // setLanguage.
            config.setTilesUri(optUri(telemetryItems, "telemetryURL", config.getTilesUri()))
                    .setOfflineBundleFlag(optBoolean(telemetryItems, "beacons", config.isOfflineBundleFlag()))
                    .setSheetMode(optBoolean(telemetryItems, "location", config.isSheetMode()))
                    .setMinAccuracy(optInt(telemetryItems, "locationIntervalS", config.getMinAccuracy()))
                    .setMaxAccuracy(optInt(telemetryItems, "transmissionIntervalS", config.getMaxAccuracy()))
                    .setTelemetryEnabled(optBoolean(telemetryItems, "enabled", config.isTelemetryEnabled()))
                    .setLanguage(optString(telemetryItems, "telemetryApiKey", config.getLanguage()));
        }
    }

    private static void parseViewLimits(JSONObject items, String str, SdkConfig.Builder builder) throws JSONException {
        if (items.has(str)) {
            JSONObject limits = items.getJSONObject(str);
            // viewLimits needs bounds with both sw and ne; if either is missing, getJSONObject
            // throws before any setter runs.
            JSONObject bounds = limits.getJSONObject("bounds");
            JSONObject southWest = bounds.getJSONObject("sw");
            JSONObject northEast = bounds.getJSONObject("ne");
            // maxZoom and minZoom feed the start setters, the sw corner the origin setters and the
            // ne corner the destination setters.
            builder.setStartLatitude(optDouble(limits, "maxZoom", builder.getStartLatitude()))
                    .setStartLongitude(optDouble(limits, "minZoom", builder.getStartLongitude()))
                    .setOriginLatitude(optDouble(southWest, "lat", builder.getOriginLatitude()))
                    .setOriginLongitude(optDouble(southWest, "lng", builder.getOriginLongitude()))
                    .setDestinationLatitude(optDouble(northEast, "lat", builder.getDestinationLatitude()))
                    .setDestinationLongitude(optDouble(northEast, "lng", builder.getDestinationLongitude()));
        }
    }

    private static void parseViewProperties(JSONObject items, String str, SdkConfig.Builder builder) throws JSONException {
        if (items.has(str)) {
            JSONObject properties = items.getJSONObject(str);
            // viewProperties likewise needs bounds.sw and bounds.ne, and a missing one throws
            // before any value is set.
            JSONObject bounds = properties.getJSONObject("bounds");
            JSONObject southWest = bounds.getJSONObject("sw");
            JSONObject northEast = bounds.getJSONObject("ne");
            // Each key goes to the setter on its own line; layerIndex is read as an int, and
            // buildingRef as a string.
            builder.setMinLatitude(optDouble(properties, "bearing", builder.getMinLatitude()))
                    .setBuildingId(optString(properties, "buildingRef", builder.getBuildingId()))
                    .setZoomLevel(optInt(properties, "layerIndex", builder.getZoomLevel()))
                    .setCenterLongitude(optDouble(properties, "pitch", builder.getCenterLongitude()))
                    .setMaxLatitude(optDouble(southWest, "lat", builder.getMaxLatitude()))
                    .setMaxLongitude(optDouble(southWest, "lng", builder.getMaxLongitude()))
                    .setMinLongitude(optDouble(northEast, "lat", builder.getMinLongitude()))
                    .setCenterLatitude(optDouble(northEast, "lng", builder.getCenterLatitude()));
        }
    }

    private static void parseDeveloper(JSONObject item, SdkConfig.Builder builder) throws JSONException {
        if (item != null) {
            // Only the android entry of the developer section is read.
            parseDebugFlags(item, "android", builder);
        }
    }

    private static void parseDebugFlags(JSONObject items, String str, SdkConfig.Builder builder) throws JSONException {
        if (items.has(str)) {
            JSONObject flagItems = items.getJSONObject(str);
            // Bit 0 holds "enabled", and each later flag ORs in its own power of two from 2 to
            // 32768, sixteen bits in all. For example, enabled with monitor and stackTraces gives
            // 1 | 2 | 128 = 131. Absent flags count as false.
            int flags = optBoolean(flagItems, "enabled", false) ? 1 : 0;
            boolean monitor = optBoolean(flagItems, "monitor", false);
            boolean healthMonitor = optBoolean(flagItems, "healthMonitor", false);
            boolean persistentOfflineBundle = optBoolean(flagItems, "persistentOfflineBundle", false);
            boolean acceleratedCacheAgeing = optBoolean(flagItems, "acceleratedCacheAgeing", false);
            boolean beaconInfo = optBoolean(flagItems, "beaconInfo", false);
            boolean floatingSdkInfo = optBoolean(flagItems, "floatingSdkInfo", false);
            boolean stackTraces = optBoolean(flagItems, "stackTraces", false);
            boolean locationMonitor = optBoolean(flagItems, "locationMonitor", false);
            boolean bluetoothScannerFailureTest = optBoolean(flagItems, "bluetoothScannerFailureTest", false);
            boolean eidMonitor = optBoolean(flagItems, "eidMonitor", false);
            boolean nativeLogging = optBoolean(flagItems, "nativeLogging", false);
            boolean verboseFileLoader = optBoolean(flagItems, "verboseFileLoader", false);
            boolean strictOfflineBundleValidation = optBoolean(flagItems, "strictOfflineBundleValidation", false);
            boolean verboseMapAnimations = optBoolean(flagItems, "verboseMapAnimations", false);
            boolean verboseBluetoothServices = optBoolean(flagItems, "verboseBluetoothServices", false);
            if (monitor) {
                flags |= 2;
            }
            if (healthMonitor) {
                flags |= 4;
            }
            if (persistentOfflineBundle) {
                flags |= 8;
            }
            if (acceleratedCacheAgeing) {
                flags |= 16;
            }
            if (beaconInfo) {
                flags |= 32;
            }
            if (floatingSdkInfo) {
                flags |= 64;
            }
            if (stackTraces) {
                flags |= 128;
            }
            if (locationMonitor) {
                flags |= 256;
            }
            if (bluetoothScannerFailureTest) {
                flags |= 512;
            }
            if (eidMonitor) {
                flags |= 1024;
            }
            if (nativeLogging) {
                flags |= 2048;
            }
            if (verboseFileLoader) {
                flags |= 4096;
            }
            if (strictOfflineBundleValidation) {
                flags |= 8192;
            }
            if (verboseMapAnimations) {
                flags |= 16384;
            }
            if (verboseBluetoothServices) {
                flags |= 32768;
            }
            // Replaces any earlier value outright: an android object with no flag keys sets 0,
            // whereas a services object with no developer key gets -1 ^ 1. A developer section
            // without an android entry leaves the flags untouched.
            builder.setDebugFlags(flags);
        }
    }

    private static void parseGeofencing(JSONObject item, SdkConfig.Builder config) throws JSONException {
        if (item != null) {
            parseWhitelists(item, "default", config);
            // Default then android, so android's lists override default's.
            parseWhitelists(item, "android", config);
        }
    }

    /**
     * A present key is read as a string and given to Uri.parse.
     */
    private static Uri optUri(JSONObject item, String str, Uri uri) throws JSONException {
        if (item == null || !item.has(str)) {
            return uri;
        }
        return Uri.parse(item.getString(str));
    }

    private static String optString(JSONObject item, String str, String fallback) throws JSONException {
        if (item == null || !item.has(str)) {
            return fallback;
        }
        return item.getString(str);
    }

    /**
     * Returns a new array whenever the key is present, and throws if the value is not an array.
     */
    private static String[] optStringArray(JSONObject item, String str, String[] fallback) throws JSONException {
        if (item == null || !item.has(str)) {
            return fallback;
        }
        JSONArray stringItems = item.getJSONArray(str);
        String[] stringValues = new String[stringItems.length()];
        for (int i = 0; i < stringItems.length(); i++) {
            stringValues[i] = stringItems.getString(i);
        }
        return stringValues;
    }

    /**
     * With a null item the same list object comes back; otherwise it is always a new mutable
     * ArrayList, even when the key is absent and its contents equal the fallback.
     */
    private static List optStringList(JSONObject item, String str, List<String> list) throws JSONException {
        if (item != null) {
            return new ArrayList(Arrays.asList(optStringArray(item, str, list.toArray(new String[0]))));
        }
        return list;
    }

    private static boolean optBoolean(JSONObject item, String str, boolean flag) throws JSONException {
        if (item == null || !item.has(str)) {
            return flag;
        }
        return item.getBoolean(str);
    }

    private static int optInt(JSONObject item, String str, int i) throws JSONException {
        if (item == null || !item.has(str)) {
            return i;
        }
        // A present value that getInt cannot convert to an int throws JSONException.
        return item.getInt(str);
    }

    private static double optDouble(JSONObject item, String str, double d) throws JSONException {
        if (item == null || !item.has(str)) {
            return d;
        }
        return item.getDouble(str);
    }
}
