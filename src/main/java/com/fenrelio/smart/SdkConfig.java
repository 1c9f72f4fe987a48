/*
 * Holds the SDK's settings in an object whose fields are all final, and keeps the active object in
 * a static slot. A Builder is usually filled from a JSON asset or file by loadConfig,
 * loadConfigFile or parseConfig, which hand the JSON to SettingsParser. It is then adjusted
 * through chained setters. build() checks required URIs and one option conflict, rewrites the
 * region segment of the service URIs back into the Builder, and copies the values into a new
 * SdkConfig. setInstance must run before getInstance, which throws until a config is installed.
 * Lists, the tag-rule map and the route-type array are passed by reference, so a Builder and the
 * configs it built share them.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SdkConfig {

    /**
     * The config in use, or null before setInstance has run or after it was given null. It is a
     * plain static field, and this class adds no synchronization around reads or writes of it.
     */
    private static SdkConfig instance;

    static void setInstance(final SdkConfig newConfig) {
        // The string concatenation calls toString, which describes the config by its base config
        // name and version. A null argument logs as "null" and is stored, which puts the SDK back
        // into the not-started state that isStarted and getInstance report.
        Logger.logDebug("SdkConfig changed: " + newConfig);
        instance = newConfig;
    }

    public static SdkConfig getInstance() {
        // Reads the static field once, so the null check and the returned value refer to the same
        // object even if setInstance replaces it in between.
        final SdkConfig config = instance;
        if(config == null) {
            // Callers that must not throw can test isStarted first; this exception is the only
            // signal that no config is installed.
            throw new SdkNotStartedRuntimeException();
        }

        return config;
    }

    public static boolean isStarted() {
        return instance != null;
    }

    public String getSdkMode() {
        // Null unless Builder.setSdkMode was called; build() does not require it.
        return sdkMode;
    }

    /**
     * The API key the SDK was started with.
     */
    public String getUserAgent() {
        // Returns the value given to Builder.setUserAgent, an empty string by default. The key
        // passed to Builder.setApiKey is read through getApiKey instead.
        return userAgent;
    }

    /**
     * The developer flag bits; see FlagUtils.
     */
    public int getDebugFlags() {
        // Holds -1 when Builder.setDebugFlags was never called, so callers must handle that value
        // before testing individual bits.
        return debugFlags;
    }

    /**
     * The navigation reroute threshold in metres.
     */
    public int getLocationTimeout() {
        // Returns tagCount as set by Builder.setTagCount, 10 by default.
        return tagCount;
    }

    /**
     * The live service URL.
     */
    public Uri getTilesAlt() {
        // Returns liveUrl from Builder.setLiveUrl. It is null when never set, because build()
        // neither requires it nor rewrites its region.
        return liveUrl;
    }

    public boolean isTelemetryEnabled() {
        // False unless Builder.setTelemetryEnabled(true) was called.
        return telemetryEnabled;
    }

    public boolean isMapEnabled() {
        // Returns the Builder's mapVisible, false by default.
        return mapVisible;
    }

    public int getSearchRadius() {
        // Builder default is 3 when setSearchRadius is not called.
        return searchRadius;
    }

    public boolean isSheetMode() {
        return sheetMode;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public int getRetryCount() {
        // Copied from the Builder field retryCount, initialised to 5.
        return retryCount;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public String[] getNonSearchableCssClasses() {
        // Returns the very array given to Builder.setRouteTypes, or null when that was never
        // called. Writes into its elements show up in the Builder and every config built from it.
        return routeTypes;
    }

    public List<String> getRouteFilter() {
        // The same list object that Builder.addRouteSetting appends to, so settings added after
        // build() also appear here.
        return routeSettings;
    }

    public String getSearchHint() {
        // Returns downloadBundleName from Builder.setDownloadBundleName, null by default. build()
        // refuses a non-null value when installOfflineBundle is also true.
        return downloadBundleName;
    }

    public int getTimeoutSeconds() {
        // Builder default is 0 unless setTimeoutSeconds changed it.
        return timeoutSeconds;
    }

    public Uri getBuildingsUri() {
        // Returns assetsUri after build() rewrote its region segment, not the value originally
        // set.
        return assetsUri;
    }

    public String getPermissionRequestMode() {
        // Returns triggerEvent, "on_map_enter" unless Builder.setTriggerEvent changed it.
        return triggerEvent;
    }


    /**
     * Mutable, unsynchronized collector of settings. Setters return this for chaining, and the
     * package-private getters let parsing code and build() read values back. One Builder can build
     * several configs, but build() writes the region-rewritten URIs back into it, and its
     * collections stay shared with every config it built.
     */
    public static final class Builder {
        /**
         * routesUri, bundleUri, baseUri, poisUri and apiUri must be set before build(). tilesUri,
         * mapUri and assetsUri must also be non-null by then, because build() rewrites their
         * region. apiBaseUri and calculatorUri may stay null.
         */
        private Uri routesUri;
        private Uri bundleUri;
        private Uri baseUri;
        private Uri apiBaseUri;
        private Uri assetsUri;
        private Uri calculatorUri;
        private Uri poisUri;
        private Uri tilesUri;
        private Uri mapUri;
        private Uri apiUri;
        /**
         * These three alt URIs are only ever derived by setApiUri from apiUri. build() refreshes
         * them through setApiUri after rewriting the region.
         */
        private Uri buildingsUriAlt;
        private Uri poisUriAlt;
        private Uri assetsUriAlt;
        private String buildingsName;

        /**
         * Starts as the literal "no-building" until setBuildingId replaces it.
         */
        private String buildingId = "no-building";
        private int zoomLevel = 0;
        /**
         * Coordinates default to Double.NaN until their setter runs. NaN compares false with every
         * number, so callers must test them with Double.isNaN rather than with a range check.
         */
        private double minLatitude = Double.NaN;
        private double maxLatitude = Double.NaN;
        private double minLongitude = Double.NaN;
        private double maxLongitude = Double.NaN;
        private double centerLatitude = Double.NaN;
        private double centerLongitude = Double.NaN;

        /**
         * Handed by reference to each built config; addRouteSetting keeps appending to this same
         * list after build().
         */
        private final List<String> routeSettings = new ArrayList<>();

        private boolean debugEnabled = true;
        private boolean verboseLogging = false;
        private int searchRadius = 3;
        private int maxResults = 3;

        /**
         * Same NaN-until-set rule as the bounds above; none of these six is checked by build().
         */
        private double originLatitude = Double.NaN;
        private double originLongitude = Double.NaN;
        private double destinationLatitude = Double.NaN;
        private double destinationLongitude = Double.NaN;
        private double startLatitude = Double.NaN;
        private double startLongitude = Double.NaN;

        private String locationSource = "all";
        private String locationMode = "indoor";
        private int minAccuracy = 30;
        private int maxAccuracy = 1800;
        private boolean offlineEnabled = true;
        private String userAgent = "";
        private String language = "";
        private boolean debugFlag = false;
        /**
         * Exposed on SdkConfig through getCacheSize.
         */
        private int timeoutMillis = 4000;
        private boolean autoTrigger = true;
        private boolean mapVisible = false;
        private boolean sheetEnabled = false;
        private boolean indoorEnabled = false;
        /**
         * Exposed on SdkConfig through getLocationTimeout.
         */
        private int tagCount = 10;
        private boolean offlineBundleFlag = false;
        /**
         * Null until setRouteTypes; the array reference is passed on to the config unchanged.
         */
        private String[] routeTypes = null;
        /**
         * Kept as JSON text, not as a parsed array; getSearchSuggestions turns it back into a
         * JSONArray.
         */
        private String routeFilterJson = null;
        private boolean routeFilterEnabled = true;
        private String triggerEvent = "on_map_enter";
        /**
         * Built configs share this list and autoEnabledTags with the Builder. Changing tags on the
         * Builder after build() also changes the config.
         */
        private final List<String> includeTags = new ArrayList<>();
        private final List<String> autoEnabledTags = new ArrayList<>();
        private String searchQuery = null;
        /**
         * Replaced, not copied, by setAllowedPrefixes, so the config reads the caller's list.
         * hasRouteFilter scans it.
         */
        private List<String> allowedPrefixes = new ArrayList<>();
        private String sheetState = "halfExpanded";
        private String startScreen = "search";
        private String searchVisibility = "visible";
        private boolean autoStart = true;
        private String sdkMode = null;
        private String sdkVersion = "1.0.0";
        /**
         * Set by parseConfig to the config name and left as "manual" for a Builder made directly.
         * SdkConfig uses it only in toString.
         */
        private String baseConfig = "manual";
        private int retryCount = 5;
        private String apiKey = "";
        /**
         * Default with no setter in Builder. build() does not rewrite its region, unlike the eight
         * URIs handled by replaceRegion.
         */
        private Uri calculatorBinaryUri = Uri.parse("https://calculator2.routing.example/calculate/binary");
        private boolean trackingEnabled = true;
        /**
         * Declared as HashMap but created as LinkedHashMap, so getTagRules iterates tag types in
         * the order they were first put.
         */
        private final HashMap<String, List<String>> tagRules = new LinkedHashMap<>();
        private int offlineBundleVersion = 0;
        private boolean analyticsEnabled = true;
        private UUID sessionId = null;
        private boolean loggingEnabled = true;
        private String regionName = "eu";
        private String downloadBundleName = null;
        private int timeoutSeconds = 0;
        /**
         * Cannot be combined with a non-null downloadBundleName; build() throws if both are set.
         */
        private boolean installOfflineBundle = false;
        private boolean sheetMode = false;
        private String themeName = null;
        private String presentationMode = "activity";
        private int maxRetries = 10;
        private boolean cacheEnabled = false;
        private boolean offlineMode = false;
        /**
         * The developer flag bits (FlagUtils); -1 means not set.
         */
        private int debugFlags = -1;
        /**
         * Optional: build() neither checks it nor rewrites its region.
         */
        private Uri liveUrl;
        private boolean telemetryEnabled = false;
        private boolean navigationUseRouteBearing = false;

        /**
         * Seeds includeTags with the single entry ".*". setIncludeTags clears the list first, so
         * calling it with no arguments leaves the list empty.
         */
        public Builder() {
            includeTags.add(".*");
        }

        String getRegionName() {
            return regionName;
        }

        Uri getBaseUri() {
            return baseUri;
        }

        List<String> getAllowedPrefixes() {
            return allowedPrefixes;
        }

        String getUserAgent() {
            return userAgent;
        }

        String getLocationSource() {
            return locationSource;
        }

        String getLocationMode() {
            return locationMode;
        }

        int getMinAccuracy() {
            return minAccuracy;
        }

        int getMaxAccuracy() {
            return maxAccuracy;
        }

        Uri getApiBaseUri() {
            return apiBaseUri;
        }

        boolean isCacheEnabled() {
            return cacheEnabled;
        }

        boolean isOfflineMode() {
            return offlineMode;
        }

        double getStartLatitude() {
            return startLatitude;
        }

        double getStartLongitude() {
            return startLongitude;
        }

        double getDestinationLatitude() {
            return destinationLatitude;
        }

        double getDestinationLongitude() {
            return destinationLongitude;
        }

        double getOriginLatitude() {
            return originLatitude;
        }

        double getOriginLongitude() {
            return originLongitude;
        }

        double getMinLatitude() {
            return minLatitude;
        }

        double getCenterLatitude() {
            return centerLatitude;
        }

        double getCenterLongitude() {
            return centerLongitude;
        }

        double getMinLongitude() {
            return minLongitude;
        }

        double getMaxLongitude() {
            return maxLongitude;
        }

        String getBuildingId() {
            return buildingId;
        }

        int getZoomLevel() {
            return zoomLevel;
        }

        double getMaxLatitude() {
            return maxLatitude;
        }

        boolean isDebugFlag() {
            return debugFlag;
        }

        boolean isIndoorEnabled() {
            return indoorEnabled;
        }

        boolean isAutoTrigger() {
            return autoTrigger;
        }

        boolean isSheetEnabled() {
            return sheetEnabled;
        }

        boolean isMapVisible() {
            return mapVisible;
        }

        boolean isOfflineEnabled() {
            return offlineEnabled;
        }

        boolean isDebugEnabled() {
            return debugEnabled;
        }

        boolean isVerboseLogging() {
            return verboseLogging;
        }

        public Builder setStartLatitude(final double startLatitude) {
            this.startLatitude = startLatitude;
            return this;
        }

        public Builder setApiKey(final String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        Builder setBaseConfig(final String baseConfig) {
            this.baseConfig = baseConfig;
            return this;
        }

        public Builder setApiUri(final Uri uri) {
            // Stored before the dereference below, so a null uri is kept here even though the call
            // then throws a NullPointerException and the alt URIs keep their old values.
            this.apiUri = uri;
            String str = uri.toString();
            // File.separator is "/" on Android, so this adds a trailing slash only when one is
            // missing. For an api uri ending in "v2", the three alt URIs become
            // ".../v2/buildings", ".../v2/pois" and ".../v2/assets".
            if (!str.endsWith(File.separator)) {
                str += File.separator;
            }
            this.buildingsUriAlt = Uri.parse(str + "buildings");
            this.poisUriAlt = Uri.parse(str + "pois");
            this.assetsUriAlt = Uri.parse(str + "assets");

            return this;
        }

        public Builder setAssetsUri(Uri assetsUri) {
            this.assetsUri = assetsUri;
            return this;
        }

        public Builder setPoisUri(Uri poisUri) {
            this.poisUri = poisUri;
            return this;
        }

        public Builder setMapUri(Uri mapUri) {
            this.mapUri = mapUri;
            return this;
        }

        public Builder setTilesUri(final Uri tilesUri) {
            this.tilesUri = tilesUri;
            return this;
        }

        public Builder setBaseUri(final Uri baseUri) {
            this.baseUri = baseUri;
            return this;
        }

        public Builder setBuildingsName(final String buildingsName) {
            this.buildingsName = buildingsName;
            return this;
        }

        public Builder setSdkMode(final String mode) {
            this.sdkMode = mode;
            return this;
        }

        public Builder setMaxLatitude(final double maxLatitude) {
            this.maxLatitude = maxLatitude;
            return this;
        }

        public Builder setRegionName(String regionName) {
            this.regionName = regionName;
            return this;
        }

        public Builder setUserAgent(final String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder setLocationSource(final String locationSource) {
            this.locationSource = locationSource;
            return this;
        }

        public Builder setOfflineBundleFlag(final boolean offlineBundleFlag) {
            this.offlineBundleFlag = offlineBundleFlag;
            return this;
        }

        public Builder setBuildingId(final String buildingId) {
            this.buildingId = buildingId;
            return this;
        }

        int getSearchRadius() {
            return searchRadius;
        }

        int getMaxResults() {
            return maxResults;
        }

        boolean isAutoStart() {
            return autoStart;
        }

        Uri getAssetsUri() {
            return assetsUri;
        }

        String getTriggerEvent() {
            return triggerEvent;
        }

        Uri getPoisUri() {
            return poisUri;
        }

        Uri getMapUri() {
            return mapUri;
        }

        int getTagCount() {
            return tagCount;
        }

        Uri getTilesUri() {
            return tilesUri;
        }

        public Builder addRouteSetting(final String routeSetting) {
            // Duplicates are kept in insertion order; nothing here checks for null or repeated
            // settings.
            this.routeSettings.add(routeSetting);
            return this;
        }

        public Builder setRoutesUri(final Uri routesUri) {
            this.routesUri = routesUri;
            return this;
        }

        public Builder setBundleUri(Uri bundleUri) {
            this.bundleUri = bundleUri;
            return this;
        }

        public Builder setMaxResults(final int maxResults) {
            this.maxResults = maxResults;
            return this;
        }

        public Builder setOriginLongitude(final double originLongitude) {
            this.originLongitude = originLongitude;
            return this;
        }

        public Builder setMinLatitude(final double minLatitude) {
            this.minLatitude = minLatitude;
            return this;
        }

        public Builder setCenterLatitude(final double centerLatitude) {
            this.centerLatitude = centerLatitude;
            return this;
        }

        public Builder setCenterLongitude(final double centerLongitude) {
            this.centerLongitude = centerLongitude;
            return this;
        }

        public Builder setZoomLevel(final int zoomLevel) {
            this.zoomLevel = zoomLevel;
            return this;
        }

        public Builder setMaxLongitude(final double maxLongitude) {
            this.maxLongitude = maxLongitude;
            return this;
        }

        public Builder setOfflineEnabled(final boolean offlineEnabled) {
            this.offlineEnabled = offlineEnabled;
            return this;
        }

        public Builder setCacheEnabled(final boolean cacheEnabled) {
            this.cacheEnabled = cacheEnabled;
            return this;
        }

        public Builder setOfflineMode(final boolean offlineMode) {
            this.offlineMode = offlineMode;
            return this;
        }

        public Builder setSheetMode(final boolean sheetMode) {
            this.sheetMode = sheetMode;
            return this;
        }

        public Builder setLocationMode(final String locationMode) {
            this.locationMode = locationMode;
            return this;
        }

        Uri getApiUri() {
            return apiUri;
        }

        public Builder setCalculatorUri(Uri calculatorUri) {
            this.calculatorUri = calculatorUri;
            return this;
        }

        public Builder setStartLongitude(final double startLongitude) {
            this.startLongitude = startLongitude;
            return this;
        }

        public Builder setDebugEnabled(final boolean debugEnabled) {
            this.debugEnabled = debugEnabled;
            return this;
        }

        public Builder setOriginLatitude(final double originLatitude) {
            this.originLatitude = originLatitude;
            return this;
        }

        public Builder setTimeoutSeconds(final int timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds;
            return this;
        }

        public Builder setAutoTrigger(final boolean autoTrigger) {
            this.autoTrigger = autoTrigger;
            return this;
        }

        public Builder setMinAccuracy(final int minAccuracy) {
            this.minAccuracy = minAccuracy;
            return this;
        }

        public Builder setMaxAccuracy(final int maxAccuracy) {
            this.maxAccuracy = maxAccuracy;
            return this;
        }

        public Builder setMinLongitude(final double minLongitude) {
            this.minLongitude = minLongitude;
            return this;
        }

        public Builder setTrackingEnabled(final boolean trackingEnabled) {
            this.trackingEnabled = trackingEnabled;
            return this;
        }

        public Builder setTriggerEvent(final String triggerEvent) {
            this.triggerEvent = triggerEvent;
            return this;
        }

        Uri getRoutesUri() {
            return routesUri;
        }

        String getBuildingsName() {
            return buildingsName;
        }

        int getMaxRetries() {
            return maxRetries;
        }

        Uri getBundleUri() {
            return bundleUri;
        }

        /**
         * Stored as text and parsed again on every getSearchSuggestions call. A null array throws
         * here.
         */
        public Builder setRouteFilter(final JSONArray routeFilterJson) {
            this.routeFilterJson = routeFilterJson.toString();
            return this;
        }

        public Builder setDebugFlag(final boolean debugFlag) {
            this.debugFlag = debugFlag;
            return this;
        }

        public Builder setDestinationLatitude(final double destinationLatitude) {
            this.destinationLatitude = destinationLatitude;
            return this;
        }

        public Builder setSearchVisibility(final String searchVisibility) {
            this.searchVisibility = searchVisibility;
            return this;
        }

        public Builder setIndoorEnabled(final boolean indoorEnabled) {
            this.indoorEnabled = indoorEnabled;
            return this;
        }

        public Builder setTagCount(final int tagCount) {
            this.tagCount = tagCount;
            return this;
        }

        public Builder setSheetEnabled(final boolean sheetEnabled) {
            this.sheetEnabled = sheetEnabled;
            return this;
        }

        public Builder setLanguage(final String language) {
            this.language = language;
            return this;
        }

        public Builder setApiBaseUri(Uri apiBaseUri) {
            this.apiBaseUri = apiBaseUri;
            return this;
        }

        int getTimeoutMillis() {
            return timeoutMillis;
        }

        Uri getCalculatorUri() {
            return calculatorUri;
        }

        public Builder setTagRule(final String tagType, final List<String> messageTypes) {
            // A repeated tagType replaces its list but keeps its first position in the map. The
            // list itself is stored by reference, not copied.
            this.tagRules.put(tagType, messageTypes);
            return this;
        }

        public Builder setTimeoutMillis(final int timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
            return this;
        }

        public Builder setRouteTypes(String[] routeTypes) {
            this.routeTypes = routeTypes;
            return this;
        }

        public Builder setAutoStart(boolean autoStart) {
            this.autoStart = autoStart;
            return this;
        }

        public Builder setStartScreen(String startScreen) {
            this.startScreen = startScreen;
            return this;
        }

        public Builder setSheetState(final String sheetState) {
            this.sheetState = sheetState;
            return this;
        }

        public Builder setDownloadBundleName(final String downloadBundleName) {
            this.downloadBundleName = downloadBundleName;
            return this;
        }

        public Builder setMapVisible(final boolean mapVisible) {
            this.mapVisible = mapVisible;
            return this;
        }

        public Builder setRouteFilterEnabled(final boolean routeFilterEnabled) {
            this.routeFilterEnabled = routeFilterEnabled;
            return this;
        }

        public Builder setOfflineBundleVersion(final int offlineBundleVersion) {
            this.offlineBundleVersion = offlineBundleVersion;
            return this;
        }

        public Builder setIncludeTags(final String... tags) {
            this.includeTags.clear();
            // Arrays.asList wraps the varargs array and addAll copies its elements, so later
            // changes to that array do not reach includeTags. The list object itself stays the one
            // shared with built configs.
            this.includeTags.addAll(Arrays.asList(tags));
            return this;
        }

        public Builder setMaxRetries(final int maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        String getSearchVisibility() {
            return searchVisibility;
        }

        List<String> getAutoEnabledTags() {
            return autoEnabledTags;
        }

        List<String> getIncludeTags() {
            return includeTags;
        }

        String getStartScreen() {
            return startScreen;
        }

        String getSheetState() {
            return sheetState;
        }

        String getLanguage() {
            return language;
        }

        public Builder setInstallOfflineBundle(final boolean installOfflineBundle) {
            this.installOfflineBundle = installOfflineBundle;
            return this;
        }

        String getSearchQuery() {
            return searchQuery;
        }

        public Builder setAutoEnabledTags(final String... tags) {
            this.autoEnabledTags.clear();
            // Same clear-then-copy as setIncludeTags; a call with no arguments empties the list
            // that built configs also see.
            this.autoEnabledTags.addAll(Arrays.asList(tags));
            return this;
        }

        boolean isInstallOfflineBundle() {
            return installOfflineBundle;
        }

        public Builder setAllowedPrefixes(final List<String> allowedPrefixes) {
            // Stores the caller's list itself. hasRouteFilter on any built config reads whatever
            // that list holds at call time, and passing null makes hasRouteFilter throw.
            this.allowedPrefixes = allowedPrefixes;
            return this;
        }

        public Builder setVerboseLogging(final boolean verboseLogging) {
            this.verboseLogging = verboseLogging;
            return this;
        }

        public Builder setDebugFlags(final int debugFlags) {
            this.debugFlags = debugFlags;
            return this;
        }

        int getDebugFlags() {
            return debugFlags;
        }

        public Builder setLiveUrl(final Uri liveUrl) {
            this.liveUrl = liveUrl;
            return this;
        }

        Uri getLiveUrl() {
            return liveUrl;
        }

        public Builder setTelemetryEnabled(final boolean telemetryEnabled) {
            this.telemetryEnabled = telemetryEnabled;
            return this;
        }

        boolean isTelemetryEnabled() {
            return telemetryEnabled;
        }

        public Builder setNavigationUseRouteBearing(final boolean navigationUseRouteBearing) {
            this.navigationUseRouteBearing = navigationUseRouteBearing;
            return this;
        }

        boolean isNavigationUseRouteBearing() {
            return navigationUseRouteBearing;
        }

        public Builder setAnalyticsEnabled(final boolean analyticsEnabled) {
            this.analyticsEnabled = analyticsEnabled;
            return this;
        }

        boolean isAnalyticsEnabled() {
            return analyticsEnabled;
        }

        String getApiKey() {
            return apiKey;
        }

        int getTimeoutSeconds() {
            return timeoutSeconds;
        }

        boolean isOfflineBundleFlag() {
            return offlineBundleFlag;
        }

        boolean isSheetMode() {
            return sheetMode;
        }

        public SdkConfig build() {
            // Only a null key is rejected. The default empty string passes this check.
            if(this.apiKey == null) {
                throw new IllegalArgumentException("Missing Wayfinder API Key");
            }

            // Checked before the URI check, so this conflict is reported even when URIs are also
            // missing.
            if(installOfflineBundle && this.downloadBundleName != null) {
                throw new IllegalArgumentException("Cannot use installOfflineBundle() and downloadOfflineBundle() at the same time.");
            }

            // Only these five are checked. A null tilesUri, mapUri or assetsUri still makes
            // build() fail, but below, with a NullPointerException from replaceRegion rather than
            // this message.
            if(this.routesUri == null ||
               this.bundleUri == null ||
               this.baseUri == null ||
               this.poisUri == null ||
               this.apiUri == null) {
                throw new IllegalArgumentException("Invalid uri configuration. Consider using static factory SdkConfig.fromDefault() instead of default constructor new SdkConfig.Builder()");
            }

            // Rewrites the region segment in eight URIs and stores them back into this Builder
            // before copying, so the Builder and the new config hold the same rewritten URIs. With
            // the same regionName, a second build() leaves them unchanged, because the window
            // between the first two dots already holds that region.
            replaceRegion(regionName, this);

            // The constructor also derives allRoutesUri from the baseUri that was just rewritten.
            return new SdkConfig(this);
        }

        public Builder setSearchRadius(int searchRadius) {
            this.searchRadius = searchRadius;
            return this;
        }

        public Builder setDestinationLongitude(final double destinationLongitude) {
            this.destinationLongitude = destinationLongitude;
            return this;
        }

        public int getOfflineBundleVersion() {
            return offlineBundleVersion;
        }

        public Builder setSearchQuery(String searchQuery) {
            this.searchQuery = searchQuery;
            return this;
        }

        private static void replaceRegion(String regionName, Builder builder) {
            // setApiUri comes last in the chain, so the buildings, pois and assets alt URIs are
            // rebuilt from the rewritten apiUri. calculatorUri, calculatorBinaryUri, apiBaseUri
            // and liveUrl are left as they are.
            builder.setTilesUri(replaceRegion(regionName, builder.getTilesUri()))
                    .setPoisUri(replaceRegion(regionName, builder.getPoisUri()))
                    .setMapUri(replaceRegion(regionName, builder.getMapUri()))
                    .setBaseUri(replaceRegion(regionName, builder.getBaseUri()))
                    .setRoutesUri(replaceRegion(regionName, builder.getRoutesUri()))
                    .setBundleUri(replaceRegion(regionName, builder.getBundleUri()))
                    .setAssetsUri(replaceRegion(regionName, builder.getAssetsUri()))
                    .setApiUri(replaceRegion(regionName, builder.getApiUri()));
        }

        // Replaces the host part between the first two dots with the region name
        private static Uri replaceRegion(String regionName, Uri input) {
            // A null input throws NullPointerException here, and the catch below does not cover
            // it.
            final String inputString = input.toString();
            try {
                // indexOf scans the whole URI text, scheme included, so the window is set by the
                // first two dots anywhere in the string.
                final int firstDot = inputString.indexOf(".");
                final int secondDot = inputString.indexOf(".", firstDot + 1);
                final String currentRegion = inputString.substring(firstDot, secondDot + 1);
                // String.replace swaps every occurrence of the window, so an identical dotted
                // segment later in the path changes too.
                return  Uri.parse(inputString.replace(currentRegion, "." + regionName + "."));
            }
            catch (final StringIndexOutOfBoundsException weIgnore) {
                // Only logged; the caller receives the original URI and build() goes on.
                Logger.logError("Failed to replace region: " + regionName + ", " + input);
            }

            return input;
        }
    }

    private SdkConfig(Builder builder) {
        // Copies the Builder's values one by one. Only allRoutesUri is computed here, and the
        // collections and the array are assigned, not copied.
        this.buildingId = builder.buildingId;
        this.zoomLevel = builder.zoomLevel;
        this.minLatitude = builder.minLatitude;
        this.maxLatitude = builder.maxLatitude;
        this.minLongitude = builder.minLongitude;
        this.maxLongitude = builder.maxLongitude;
        this.centerLatitude = builder.centerLatitude;
        this.centerLongitude = builder.centerLongitude;

        // The same list object as the Builder's routeSettings.
        this.routeSettings = builder.routeSettings;

        this.routesUri = builder.routesUri;
        this.buildingsName = builder.buildingsName;
        this.bundleUri = builder.bundleUri;
        this.baseUri = builder.baseUri;
        // baseUri is non-null here because build() checked it before calling this constructor.
        final String uri = builder.baseUri.toString();
        // Adds a separator only if missing: ".../data" and ".../data/" both give
        // ".../data/all_routes". The region is already rewritten because the base came through
        // replaceRegion.
        this.allRoutesUri = Uri.parse((uri.endsWith(File.separator) ? uri : uri + File.separator) + "all_routes");

        this.apiBaseUri = builder.apiBaseUri;
        this.assetsUri = builder.assetsUri;
        poisUri = builder.poisUri;
        tilesUri = builder.tilesUri;
        mapUri = builder.mapUri;
        apiUri = builder.apiUri;
        buildingsUriAlt = builder.buildingsUriAlt;
        poisUriAlt = builder.poisUriAlt;
        assetsUriAlt = builder.assetsUriAlt;

        this.debugEnabled = builder.debugEnabled;
        this.verboseLogging = builder.verboseLogging;
        this.searchRadius = builder.searchRadius;
        this.maxResults = builder.maxResults;

        this.originLatitude = builder.originLatitude;
        this.originLongitude = builder.originLongitude;
        this.destinationLatitude = builder.destinationLatitude;
        this.destinationLongitude = builder.destinationLongitude;
        this.startLatitude = builder.startLatitude;
        this.startLongitude = builder.startLongitude;

        this.locationSource = builder.locationSource;
        this.locationMode = builder.locationMode;
        this.minAccuracy = builder.minAccuracy;
        this.maxAccuracy = builder.maxAccuracy;
        this.offlineEnabled = builder.offlineEnabled;
        this.userAgent = builder.userAgent;
        this.calculatorUri = builder.calculatorUri;
        this.language = builder.language;
        this.debugFlag = builder.debugFlag;
        this.autoTrigger = builder.autoTrigger;
        this.mapVisible = builder.mapVisible;
        this.sheetEnabled = builder.sheetEnabled;
        this.tagCount = builder.tagCount;

        this.offlineBundleFlag = builder.offlineBundleFlag;
        this.routeTypes = builder.routeTypes;
        this.routeFilterJson = builder.routeFilterJson;
        this.routeFilterEnabled = builder.routeFilterEnabled;

        this.timeoutMillis = builder.timeoutMillis;
        this.sdkMode = builder.sdkMode;
        this.sdkVersion = builder.sdkVersion;
        this.baseConfig = builder.baseConfig;
        this.retryCount = builder.retryCount;
        this.apiKey = builder.apiKey;
        this.calculatorBinaryUri = builder.calculatorBinaryUri;

        this.trackingEnabled = builder.trackingEnabled;
        // The same map instance as the Builder's; setTagRule after build() also changes this
        // config.
        this.tagRules = builder.tagRules;
        this.offlineBundleVersion = builder.offlineBundleVersion;
        this.analyticsEnabled = builder.analyticsEnabled;
        this.sessionId = builder.sessionId;
        this.loggingEnabled = builder.loggingEnabled;
        this.regionName = builder.regionName;
        this.downloadBundleName = builder.downloadBundleName;
        this.timeoutSeconds = builder.timeoutSeconds;
        this.installOfflineBundle = builder.installOfflineBundle;
        this.sheetMode = builder.sheetMode;
        this.themeName = builder.themeName;
        this.presentationMode = builder.presentationMode;
        this.indoorEnabled = builder.indoorEnabled;
        this.triggerEvent = builder.triggerEvent;
        // The same list instances as the Builder's; the Builder's setIncludeTags and
        // setAutoEnabledTags clear and refill them in place.
        this.includeTags = builder.includeTags;
        this.autoEnabledTags = builder.autoEnabledTags;
        this.maxRetries = builder.maxRetries;
        this.cacheEnabled = builder.cacheEnabled;
        this.offlineMode = builder.offlineMode;
        this.searchQuery = builder.searchQuery;
        // The list last passed to setAllowedPrefixes, shared with whoever passed it.
        this.allowedPrefixes = builder.allowedPrefixes;
        this.sheetState = builder.sheetState;
        this.startScreen = builder.startScreen;
        this.searchVisibility = builder.searchVisibility;
        this.autoStart = builder.autoStart;
        this.debugFlags = builder.debugFlags;
        this.liveUrl = builder.liveUrl;
        this.telemetryEnabled = builder.telemetryEnabled;
    }

    private final String buildingId;
    private final int zoomLevel;
    private final double minLatitude;
    private final double maxLatitude;
    private final double minLongitude;
    private final double maxLongitude;
    private final double centerLatitude;
    private final double centerLongitude;
    private final List<String> routeSettings;
    private final Uri routesUri;
    private final String buildingsName;
    private final Uri bundleUri;
    private final Uri baseUri;
    private final Uri allRoutesUri;
    private final Uri apiBaseUri;
    private final Uri assetsUri;
    private final Uri poisUri;
    private final Uri tilesUri;
    private final Uri mapUri;
    private final Uri apiUri;
    private final Uri buildingsUriAlt;
    private final Uri poisUriAlt;
    private final Uri assetsUriAlt;
    private final boolean debugEnabled;
    private final boolean verboseLogging;
    private final int searchRadius;
    private final int maxResults;
    private final double originLatitude;
    private final double originLongitude;
    private final double destinationLatitude;
    private final double destinationLongitude;
    private final double startLatitude;
    private final double startLongitude;
    private final String locationSource;
    private final String locationMode;
    private final int minAccuracy;
    private final int maxAccuracy;
    private final boolean offlineEnabled;
    private final String userAgent;
    private final Uri calculatorUri;
    private final String language;
    private final boolean debugFlag;
    private final boolean autoTrigger;
    private final boolean mapVisible;
    private final boolean sheetEnabled;
    private final int tagCount;
    private final boolean offlineBundleFlag;
    private final String[] routeTypes;
    private final String routeFilterJson;
    private final boolean routeFilterEnabled;
    private final int timeoutMillis;
    private final String sdkMode;
    private final String sdkVersion;
    private final String baseConfig;
    private final int retryCount;
    private final String apiKey;
    private final Uri calculatorBinaryUri;
    private final boolean trackingEnabled;
    private final HashMap<String, List<String>> tagRules;
    private final int offlineBundleVersion;
    private final boolean analyticsEnabled;
    private final UUID sessionId;
    private final boolean loggingEnabled;
    private final String regionName;
    private final String downloadBundleName;
    private final int timeoutSeconds;
    private final boolean installOfflineBundle;
    private final boolean sheetMode;
    private final String themeName;
    private final String presentationMode;
    private final boolean indoorEnabled;
    private final String triggerEvent;
    private final List<String> includeTags;
    private final List<String> autoEnabledTags;
    private final int maxRetries;
    private final boolean cacheEnabled;
    private final boolean offlineMode;
    private final String searchQuery;
    private final List<String> allowedPrefixes;
    private final String sheetState;
    private final String startScreen;
    private final String searchVisibility;
    private final boolean autoStart;
    private final int debugFlags;
    private final Uri liveUrl;
    private final boolean telemetryEnabled;

    public static Builder getDefaultConfig(Context context) {
        // The asset name is fixed. loadConfig returns null on any JSON failure, which becomes the
        // Resources.NotFoundException below.
        final Builder defaultConfigBuilder = loadConfig(context, "fenrelio_default_config.json");
        if(defaultConfigBuilder == null) {
            throw new Resources.NotFoundException("default config not found!");
        }

        return defaultConfigBuilder;
    }

    public static Builder loadConfig(Context context, String configName) {
        try {
            // A JSONException from reading the asset is printed and logged, and null is returned.
            // parseConfig also returns null on its own failures, so callers must check for null.
            final JSONObject jsonObject = ResourceLoader.readAssetJsonObject(context.getAssets(), configName);
            return parseConfig(jsonObject, configName);
        }
        catch (JSONException e) {
            e.printStackTrace();
            Logger.logException(e);
        }

        return null;
    }

    public static Builder loadConfigFile(File file, String configName) {
        // Has no exception handling of its own. A JSON failure inside SettingsParser still makes
        // this return null through parseConfig.
        final JSONObject jsonObject = ResourceLoader.readJsonObject(file);
        return parseConfig(jsonObject, configName);
    }

    public static Builder parseConfig(JSONObject jsonObject, String configName) {
        try {
            // A fresh Builder starts from its field defaults, and SettingsParser then overwrites
            // what the JSON supplies. On a JSONException the partly filled Builder is dropped and
            // null is returned.
            final Builder builder = new Builder();
            builder.setBaseConfig(configName);
            SettingsParser.parseServices(jsonObject, builder);
            return builder;
        } catch (JSONException e) {
            Logger.logException(e);
            e.printStackTrace();
        }

        return null;
    }

    public Uri getApiBaseUri() {
        return apiBaseUri;
    }

    public JSONArray getSearchSuggestions() {
        try {
           // Parses the stored text anew on each call, so every caller gets its own array. When no
           // filter was set (null text) or the text is not a JSON array, the caught exception is
           // printed and an empty array is returned.
           return new JSONArray(routeFilterJson);
        }
        catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        return new JSONArray();
    }

    public String getBackgroundPolicy() {
        // Returns presentationMode, which starts as "activity" in the Builder.
        return presentationMode;
    }

    public String getBuildingsAlt() {
        // Returns locationSource from Builder.setLocationSource, "all" by default.
        return locationSource;
    }

    public String getOfflineBundleName() {
        // Returns locationMode from Builder.setLocationMode, "indoor" by default.
        return locationMode;
    }

    public int getMinAccuracy() {
        return minAccuracy;
    }

    public int getMaxAccuracy() {
        return maxAccuracy;
    }

    public String getSheetModeName() {
        // Returns themeName, which starts as null in the Builder.
        return themeName;
    }

    public double getStartLatitude() {
        return startLatitude;
    }

    public double getStartLongitude() {
        return startLongitude;
    }

    public double getDestinationLatitude() {
        return destinationLatitude;
    }

    public Uri getAllRoutesUri() {
        return allRoutesUri;
    }

    public double getDestinationLongitude() {
        return destinationLongitude;
    }

    public List<Uri> getAllUris() {
        // Builds a new list of eleven entries in this fixed order on each call. calculatorUri can
        // be null, because build() neither requires nor rewrites it. The alt URIs, apiBaseUri and
        // liveUrl are not included.
        final List<Uri> uris = new ArrayList<>();
        uris.add(tilesUri);
        uris.add(poisUri);
        uris.add(mapUri);
        uris.add(baseUri);
        uris.add(allRoutesUri);
        uris.add(routesUri);
        uris.add(apiUri);
        uris.add(bundleUri);
        uris.add(calculatorBinaryUri);
        uris.add(calculatorUri);
        uris.add(assetsUri);

        return uris;
    }

    public double getOriginLatitude() {
        return originLatitude;
    }

    public String getApiKey() {
        return apiKey;
    }

    public double getOriginLongitude() {
        return originLongitude;
    }

    public Uri getCalculatorBinaryUri() {
        return calculatorBinaryUri;
    }

    public double getMinLatitude() {
        return minLatitude;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public double getCenterLatitude() {
        return centerLatitude;
    }

    public int getOfflineBundleVersion() {
        return offlineBundleVersion;
    }

    public double getCenterLongitude() {
        return centerLongitude;
    }

    public double getMinLongitude() {
        return minLongitude;
    }

    public HashMap<String, List<String>> getTagRules() {
        // Returns the map itself, not a copy. Changes made through it reach the Builder and every
        // config that shares it.
        return tagRules;
    }

    public double getMaxLongitude() {
        return maxLongitude;
    }

    public String getSearchVisibility() {
        return searchVisibility;
    }

    public String getBuildingId() {
        return buildingId;
    }

    public List<String> getAutoEnabledTags() {
        // The live list shared with the Builder, not a copy.
        return autoEnabledTags;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public List<String> getIncludeTags() {
        return includeTags;
    }

    public double getMaxLatitude() {
        return maxLatitude;
    }

    public UUID getSessionId() {
        // Copied from the Builder field sessionId, which starts as null.
        return sessionId;
    }

    public String getBuildingPath() {
        // Returns startScreen from Builder.setStartScreen, "search" by default.
        return startScreen;
    }

    public boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    public String getSheetState() {
        return sheetState;
    }

    public boolean isDebugMode() {
        // Returns debugFlag from Builder.setDebugFlag, false by default; it is a separate field
        // from debugEnabled and debugFlags.
        return debugFlag;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public int getCacheSize() {
        // Returns timeoutMillis from Builder.setTimeoutMillis, 4000 by default.
        return timeoutMillis;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public Uri getCalculatorUri() {
        return calculatorUri;
    }

    public boolean isRouteFilterEnabled() {
        return routeFilterEnabled;
    }

    public Uri getRoutesUri() {
        return routesUri;
    }

    public boolean isRegionEnabled() {
        // Returns offlineEnabled from Builder.setOfflineEnabled, true by default.
        return offlineEnabled;
    }

    public String getBuildingsName() {
        return buildingsName;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    @Override
    public String toString() {
        // Names the config only by its base config name and version. setInstance logs this text
        // each time a config is installed.
        return SdkUtils.describeObject(this, "base=" + baseConfig,
                                                   "version=" + sdkVersion);
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public Uri getBundleUri() {
        return bundleUri;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public Uri getAssetsUriAlt() {
        return assetsUriAlt;
    }

    public boolean isVerboseLogging() {
        return verboseLogging;
    }

    public Uri getBuildingsUriAlt() {
        return buildingsUriAlt;
    }

    public boolean isIndoorEnabled() {
        return indoorEnabled;
    }

    public Uri getPoisUriAlt() {
        return poisUriAlt;
    }

    public boolean isAutoTrigger() {
        return autoTrigger;
    }

    public Uri getApiUri() {
        return apiUri;
    }

    public boolean isSheetEnabled() {
        return sheetEnabled;
    }

    public Uri getPoisUri() {
        return poisUri;
    }

    public Uri getMapUri() {
        return mapUri;
    }

    public Uri getTilesUri() {
        return tilesUri;
    }

    public String getRegionName() {
        return regionName;
    }

    public Uri getBaseUri() {
        return baseUri;
    }

    public boolean isSheetExpanded() {
        // Returns installOfflineBundle from Builder.setInstallOfflineBundle, false by default.
        return installOfflineBundle;
    }

    public boolean hasRouteFilter(String category) {
        // The test runs as prefix.startsWith(category), not the reverse. With prefixes
        // ["bus_line"], "bus" gives true and "bus_line_2" gives false. An empty list gives false,
        // and a null category makes startsWith throw.
        for (final String prefix : allowedPrefixes) {
            if(prefix.startsWith(category)) {
                return true;
            }
        }

        return false;
    }
}
