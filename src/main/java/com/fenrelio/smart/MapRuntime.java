/*
 * Answers map metadata queries for buildings, points of interest and beacons on a background
 * thread. Each answer comes from the in-memory repository, a local cache file or a download.
 * executeQuery hands the query to a thread-pool task, runQuery validates it and registers its
 * callback in pendingCallbacks, and resolveQuery picks a status string that handleCacheResult
 * turns into a result or a download. A download is marked in flight by a per-type proxy query held
 * in a static slot until its OkHttp response is handled; then every pending callback of that type
 * is answered. Until enableUpdates is called, and again after reset, responses are discarded and
 * cached updates are not applied.
 */
package com.fenrelio.smart;

import static com.fenrelio.smart.MetaQuery.QueryType.BEACONS;
import static com.fenrelio.smart.MetaQuery.QueryType.BUILDINGS;
import static com.fenrelio.smart.MetaQuery.QueryType.POINTS_OF_INTEREST;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MapRuntime extends ApiClient {

    /**
     * One slot per type holding the proxy query of a running download; non-null means that type is
     * being downloaded. downloadDatabase fills the slot, and clearQuery empties it by reference.
     */
    private static MetaQuery buildingsQuery;
    private static MetaQuery poiQuery;
    private static MetaQuery beaconsQuery;
    /**
     * Results that go through dispatchResult or dispatchResultTo are posted here, so those
     * callbacks run on the main thread; reset drops posts that have not run yet.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Callbacks waiting for an answer, keyed by the caller's query. Removing an entry is the step
     * that allows delivery, and a later put with an equal key replaces the earlier callback.
     */
    private static final ConcurrentHashMap<MetaQuery, ResultCallback> pendingCallbacks = new ConcurrentHashMap<>();
    /**
     * Set from outside through setUpdateInProgress; while true, a stale query gets
     * DATABASE_UPDATE_IN_PROGRESS instead of starting its own download.
     */
    private static boolean updateInProgress = false;
    /**
     * False until enableUpdates and again after reset; while false, updateRepository returns at
     * once and fetchRemote discards responses.
     */
    private static boolean updatesEnabled = false;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the int product is below the int limit, so it
     * does not overflow before widening to long.
     */
    private static final long CACHE_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * A null API key and an invalid query both end with error 102, passed straight to the callback
     * on the worker thread rather than through the main-thread handler; neither case registers the
     * callback.
     */
    private static void runQuery(MetaQuery metaQuery, ResultCallback callback) {
        if (metaQuery.getApiKey() == null) {
            callback.onResult(createErrorResult(metaQuery, 102, "API key not set"));
            return;
        }
        try {
            validateQuery(metaQuery);
            // Registration must come before handleCacheResult because every answer on that path,
            // immediate or after a download, finds its callback through pendingCallbacks; a
            // callback registered later would miss the result.
            registerCallback(metaQuery, callback);
            handleCacheResult(metaQuery);
        }
        catch (MetaQueryException | QueryException e) {
            callback.onResult(createErrorResult(metaQuery, 102, e.getMessage()));
        }
    }

    /**
     * Returns at once; runQuery, with its file reads, JSON parsing and validation, runs on
     * AsyncTask's shared thread pool.
     */
    public static void executeQuery(MetaQuery metaQuery, ResultCallback callback) {
        new QueryTask(metaQuery, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Records the proxy query per type before the request is sent. isDownloadInFlight then reports an
     * update in progress, and concurrent stale queries are not downloaded again. Any type other
     * than buildings or POIs is treated as beacons.
     */
    private static void downloadDatabase(MetaQuery query) {
        // The proxy copies only the context, API key and sort order of the caller's query, so its
        // coordinate, radius, bounds, id and tag filters are not copied into the download; each
        // pending query later filters the repository with its own values in completePendingOfType.
        MetaQuery metaQuery = buildProxyQuery(query);
        if (query.getType() == MetaQuery.QueryType.BUILDINGS) {
            buildingsQuery = metaQuery;
        } else if (query.getType() == MetaQuery.QueryType.POINTS_OF_INTEREST) {
            poiQuery = metaQuery;
        } else {
            beaconsQuery = metaQuery;
        }
        // The URL string is stored as a cache entry before the request is sent; getCacheTimestamp
        // builds the same string from a proxy query to read the entry date.
        HttpUrl url = buildUrl(metaQuery);
        ApiClient.storeCacheEntry(metaQuery, url.toString());
        Request request = ApiClient.buildRequest(url, metaQuery);
        // The caller's query is passed for its type, context and parsing, and the proxy only so
        // that clearQuery can match the slot by reference.
        fetchRemote(request, query, metaQuery);
    }

    /**
     * Age is looked up under the proxy URL, so all queries of one type share one cache date
     * whatever their filters.
     */
    private static long getCacheTimestamp(MetaQuery metaQuery) {
        HttpUrl url = buildUrl(buildProxyQuery(metaQuery));
        return FileServices.getFileStore().getEntryDate(url.toString()).getTime();
    }

    /**
     * Resolves the type's file inside the file cache; any other type gives null, which
     * updateRepository reports as error 104.
     */
    private static File getDatabaseFile(MetaQuery metaQuery) {
        if (metaQuery.getType() == BUILDINGS) {
            return FileServices.getFileCache().resolveFile(FileServices.getBuildingsFile());
        } else if (metaQuery.getType() == POINTS_OF_INTEREST) {
            return FileServices.getFileCache().resolveFile(FileServices.getPoisFile());
        } else if (metaQuery.getType() == BEACONS) {
            return FileServices.getFileCache().resolveFile(FileServices.getAssetsFile());
        }
        return null;
    }

    /**
     * Turns each status from resolveQuery into an answer for the registered callback.
     * DATABASE_UPDATE_IN_PROGRESS and SHOULD_UPDATE_DATABASE dispatch nothing here: the callback
     * stays in pendingCallbacks and is answered by completePendingOfType or failPending when a
     * download of that type ends.
     */
    private static void handleCacheResult(final MetaQuery query) throws QueryException {
        resolveQuery(query, status -> {
            Logger.write("[ CACHE ]", query + ", " + status);
            switch (status.status) {
                case "DATABASE_UPDATE_IN_PROGRESS":
                    break;
                case "UPDATE_AVAILABLE":
                    // The cached update is applied first so that the following answer reads the
                    // updated repository. If updateRepository dispatches an error, that removes
                    // the callback, and the second dispatch finds none.
                    updateRepository(query);
                    dispatchResult(createResult(query, IndoorData.getProvider().getAll(query)));
                    break;
                case "OFFLINE":
                    dispatchResult(createResult(query, status.results));
                    break;
                case "READ_OFFLINE_CACHE":
                    dispatchResult(createResult(query, status.results));
                    break;
                case "OFFLINE_DATA_UNAVAILABLE":
                    dispatchResult(createErrorResult(query, 100, "you have no network"));
                    break;
                case "SHOULD_UPDATE_DATABASE":
                    downloadDatabase(query);
                    break;
                case "SYNCHRONIZE_REPOSITORY":
                    // Data just read from the local file go into the repository, and the answer is
                    // then built from the repository with this query's own filters rather than
                    // from the raw list.
                    IndoorData.getProvider().addAll(status.results);
                    deleteCache(query);
                    dispatchResult(createResult(query, IndoorData.getProvider().getAll(query)));
                    break;
                case "FOUND_IN_CACHE":
                    deleteCache(query);
                    dispatchResult(createResult(query, status.results));
                    break;
                default:
                    // Any status not listed above yields error 105 with the query in the message.
                    dispatchResult(createErrorResult(query, 105, "internal error: " + query));
            }
        });
    }

    /**
     * Applies a file waiting in the file cache to the repository and moves it to the file store.
     * While updates are disabled this returns at once, and UPDATE_AVAILABLE then answers from the
     * repository as it stands.
     */
    private static void updateRepository(MetaQuery query) {
        if (!updatesEnabled) {
            return;
        }
        File dbCache = getDatabaseFile(query);
        // The store path is keyed by the routes base URI joined directly with the type name, with
        // no separator added here.
        String url = SdkConfig.getInstance().getRoutesUri().toString() + query.getTypeName();
        File dbStore = FileServices.getFileStore().entryPath(url);
        // A missing file gives error 104; the caller's following dispatch then finds no callback
        // and is dropped.
        if (dbCache == null || dbStore == null) {
            Logger.logError("update file not available: " + query);
            dispatchResult(createErrorResult(query, 104, "file does not exist for: " + query));
        } else {
            try {
                //Reading the JSON from the filecache.
                String json = ResourceLoader.readFileText(dbCache);
                // Parsing and the repository update come before any copying, so a parse failure
                // leaves both files untouched and ends in error 105.
                List<IndoorPlace> results = parseFeatures(query, new JSONObject(json));
                //Updating the repository with the data
                IndoorData.getProvider().addAll(results);
                //Everything went smoothly if this hasn't thrown an exception
                FileServices.getFileCache().copyFile(url, dbCache);
                FileUtils.copyFile(dbCache, dbStore);
                FileUtils.delete(dbCache);
                Logger.write("[ CACHE ]", "repository updated: " + query);
            } catch (Exception e) {
                Logger.logError("couldn't update repository: " + e);
                dispatchResult(createErrorResult(query, 105, e.getLocalizedMessage()));
            }
        }
    }

    /**
     * True while a proxy query of this query's type sits in its slot; any other type gives false.
     */
    private static boolean isDownloadInFlight(MetaQuery query) {
        if (query.getType() == BUILDINGS && buildingsQuery != null) {
            return true;
        } else if (query.getType() == POINTS_OF_INTEREST && poiQuery != null) {
            return true;
        } else if (query.getType() == BEACONS && beaconsQuery != null) {
            return true;
        }
        return false;
    }

    /**
     * Asks the file cache whether the type's file has an update waiting; true makes resolveQuery
     * report UPDATE_AVAILABLE when no download is due.
     */
    static boolean hasCachedFile(MetaQuery query) {
        if (query.getType() == BUILDINGS) {
            return FileServices.getFileCache().hasUpdate(FileServices.getBuildingsFile());
        } else if (query.getType() == POINTS_OF_INTEREST) {
            return FileServices.getFileCache().hasUpdate(FileServices.getPoisFile());
        } else if (query.getType() == BEACONS) {
            return FileServices.getFileCache().hasUpdate(FileServices.getAssetsFile());
        }
        return false;
    }

    /**
     * Answers each pending callback whose query has the completed type, each from the repository
     * with its own query, so two pending queries with different bounds get different lists. A
     * QueryException for one entry is logged and leaves that entry pending. Removing entries
     * during the loop is allowed because ConcurrentHashMap iterators do not throw on concurrent
     * change.
     */
    private static void completePendingOfType(MetaQuery completedQuery) {
        for(Map.Entry<MetaQuery, ResultCallback> entry : pendingCallbacks.entrySet()) {
            ResultCallback callback = entry.getValue();
            MetaQuery metaQuery = entry.getKey();
            if (metaQuery.getType() == completedQuery.getType()) {
                try {
                    ApiResponseItem result = createResult(metaQuery, IndoorData.getProvider().getAll(metaQuery));
                    dispatchResultTo(result, callback);
                } catch (QueryException e) {
                    Logger.logException(e);
                }
            }
        }
    }

    /**
     * Compares by reference, so only the exact proxy instance stored by downloadDatabase empties
     * its slot; a late response for an older proxy leaves a newer one in place.
     */
    private static void clearQuery(MetaQuery metaQuery) {
        if (metaQuery == buildingsQuery) {
            buildingsQuery = null;
        } else if (metaQuery == poiQuery) {
            poiQuery = null;
        } else if (metaQuery == beaconsQuery) {
            beaconsQuery = null;
        }
    }

    /**
     * Stale means strictly older than one day: an entry dated 25 hours ago gives 90,000,000 ms,
     * above 86,400,000, so it is stale, while one exactly 24 hours old is not.
     */
    private static boolean isCacheStale(MetaQuery metaQuery) {
        long timestamp = getCacheTimestamp(metaQuery);
        return System.currentTimeMillis() - timestamp > CACHE_MAX_AGE_MILLIS;
    }

    /**
     * For buildings, POIs and beacons this calls requestUpdate on the type's file in the file
     * cache; any other type is left alone.
     */
    private static void deleteCache(MetaQuery query) {
        if (query.getType() == BUILDINGS) {
            FileServices.getFileCache().requestUpdate(FileServices.getBuildingsFile());
        } else if (query.getType() == POINTS_OF_INTEREST) {
            FileServices.getFileCache().requestUpdate(FileServices.getPoisFile());
        } else if (query.getType() == BEACONS) {
            FileServices.getFileCache().requestUpdate(FileServices.getAssetsFile());
        }
    }

    /**
     * With both latitude and longitude set, a radius is required and bounds are not allowed. With
     * either one missing, a radius is not allowed, and bounds alone or no area at all pass.
     * Negative radii are then rejected. For example, a coordinate with radius 50 passes and bounds
     * alone pass, while a latitude and radius with no longitude fail with the
     * radius-needs-coordinate message.
     */
    public static void validateQuery(MetaQuery metaQuery) throws MetaQueryException {
        if (metaQuery == null) {
            throw new MetaQueryException("Invalid MetaQuery." );
        }

        boolean latLngDefined = metaQuery.getLatitude() != null && metaQuery.getLongitude() != null;
        boolean radiusDefined = metaQuery.getRadius() != null;
        boolean bboxDefined = metaQuery.getBounds() != null;

        if(latLngDefined) {
            // The condition reduces to bboxDefined: with a coordinate, any bounding box fails
            // here, with or without a radius.
            if ((radiusDefined && bboxDefined) || (!radiusDefined && bboxDefined)) {
              throw new MetaQueryException("With coordinate, you must use radius instead of bounding box.");
            } else if (!radiusDefined) {
              throw new MetaQueryException("With coordinate, you must use radius.");
            }
        } else {
            if (bboxDefined && radiusDefined) {
                throw new MetaQueryException("With bounding box, you must not use radius.");
            } else if (radiusDefined && !bboxDefined) {
                throw new MetaQueryException("With radius, you must set coordinate");
            }
        }

        if(metaQuery.getRadius() != null) {
            if(metaQuery.getRadius() < 0) {
                throw new MetaQueryException("Radius cannot be 0 or less");
            }
        }
    }

    /**
     * A null callback is not stored, so anything dispatched for that query is dropped.
     */
    private static void registerCallback(MetaQuery query, ResultCallback callback) {
        if (callback != null) {
            pendingCallbacks.put(query, callback);
        }
    }

    /**
     * The parsed results are handed on with "SYNCHRONIZE_REPOSITORY" only when the JSON is
     * non-empty. Otherwise "OFFLINE_DATA_UNAVAILABLE" is reported, which becomes error 100.
     */
    private static void loadLocalData(MetaQuery query, StatusCallback callback) throws QueryException {
        JSONObject json = null;
        List<IndoorPlace> results = null;
        if (query.getType() == BUILDINGS) {
            json = ResourceLoader.readJsonObject(FileServices.getBuildingsFile());
            IndoorData.setBuildingsJson(json);
            results = parseFeatures(query, json);
        } else if (query.getType() == POINTS_OF_INTEREST) {
            json = ResourceLoader.readJsonObject(FileServices.getPoisFile());
            IndoorData.setPoisJson(json);
            results = parseFeatures(query, json);
        } else if (query.getType() == BEACONS) {
            json = ResourceLoader.readJsonObject(FileServices.getAssetsFile());
            IndoorData.setBeaconsJson(json);
            results = parseFeatures(query, json);
        }
        if (json != null && json.length() != 0) {
            callback.onStatus(new StatusAndResults("SYNCHRONIZE_REPOSITORY", results));
        } else {
            callback.onStatus(new StatusAndResults("OFFLINE_DATA_UNAVAILABLE", new ArrayList<>()));
        }
    }

    /**
     * Each proxy has a fixed key per type; any type other than buildings or POIs is built as a
     * beacons proxy.
     */
    private static MetaQuery buildProxyQuery(MetaQuery query) {
        MetaQuery metaQuery;
        if (query.getType() == BUILDINGS) {
            metaQuery = new MetaQuery.MetaQueryBuilder(query.getContext(), BUILDINGS)
                    .withApiKey(query.getApiKey())
                    .setKey("proxy-buildings")
                    .setSortOrder(query.getSortOrder())
                    .build();
        } else if (query.getType() == POINTS_OF_INTEREST) {
            metaQuery = new MetaQuery.MetaQueryBuilder(query.getContext(), POINTS_OF_INTEREST)
                    .withApiKey(query.getApiKey())
                    .setKey("proxy-pois")
                    .setSortOrder(query.getSortOrder())
                    .build();
        } else {
            metaQuery = new MetaQuery.MetaQueryBuilder(query.getContext(), BEACONS)
                    .withApiKey(query.getApiKey())
                    .setKey("proxy-beacons")
                    .setSortOrder(query.getSortOrder())
                    .build();
        }
        return metaQuery;
    }

    /**
     * Keys are collected first and removed afterwards; every query whose callback equals the given
     * one is dropped, so results dispatched later find no entry and are not posted.
     */
    public static void removeCallback(ResultCallback callback) {
        ArrayList<MetaQuery> canceledQueries = new ArrayList<>();
        for(Map.Entry<MetaQuery, ResultCallback> entry : pendingCallbacks.entrySet()) {
            if (entry.getValue().equals(callback)) {
                canceledQueries.add(entry.getKey());
            }
        }
        for(MetaQuery metaQuery : canceledQueries) {
            pendingCallbacks.remove(metaQuery);
        }
    }

    /**
     * Checks run in a fixed order. A query with an offset is read through readRawJsonObject and
     * answered as OFFLINE, even with a network. Without a network, the repository and then the
     * local file answer. With a network, a stale cache on a fast connection, with legacy mode off
     * and the query enabled, leads to a download or a wait; otherwise a waiting cached update is
     * used, or else the repository and local file.
     */
    private static void resolveQuery(MetaQuery metaQuery, StatusCallback callback) throws QueryException {
        if(metaQuery.hasOffset()) {
            JSONObject json = ResourceLoader.readRawJsonObject(metaQuery.getContext(), metaQuery.getOffset());
            List<IndoorPlace> results = parseFeatures(metaQuery, json);
            callback.onStatus(new StatusAndResults("OFFLINE", results));
        } else if (!NetworkUtils.isNetworkAvailable(metaQuery.getContext())) {
            queryLocalOrRemote(metaQuery, callback);
        } else {
            if (!IndoorData.isLegacyEnabled() && metaQuery.isEnabled() && isCacheStale(metaQuery)
                    && NetworkUtils.isFastConnection(metaQuery.getContext())) {
                // A second stale query of the same type waits for the running download instead of
                // starting another.
                if (isDownloadInFlight(metaQuery) || updateInProgress) {
                    callback.onStatus(new StatusAndResults("DATABASE_UPDATE_IN_PROGRESS", new ArrayList<>()));
                } else {
                    callback.onStatus(new StatusAndResults("SHOULD_UPDATE_DATABASE", new ArrayList<>()));
                }
            } else if (hasCachedFile(metaQuery)) {
                callback.onStatus(new StatusAndResults("UPDATE_AVAILABLE", new ArrayList<>()));
            } else {
                queryLocalOrRemote(metaQuery, callback);
            }
        }
    }

    /**
     * Beacon queries without a sort order use the default parser factory; every other case passes
     * getSortOrder() to FeatureParser, null included.
     */
    private static List<IndoorPlace> parseFeatures(MetaQuery metaQuery, JSONObject json) {
        List<IndoorPlace> results;
        if (metaQuery.getType() == BEACONS && metaQuery.getSortOrder() == null) {
            results = FeatureParser.parseFeatures(FeatureParser.defaultParserFactory(), json);
        } else {
            results = FeatureParser.parseFeatures(metaQuery.getSortOrder(), json);
        }
        return results;
    }

    /**
     * Errors reuse result fields: the code goes into position and the message into title, over an
     * empty JSON object. The source type must be the caller's query, since dispatchResult looks up
     * the callback by it.
     */
    private static ApiResponseItem createErrorResult(MetaQuery metaQuery, int status, String message) {
        ApiResponseItem queryResult = new ApiResponseItem(new JSONObject());
        queryResult.setSourceType(metaQuery);
        queryResult.setPosition(status);
        queryResult.setTitle(message);
        return queryResult;
    }

    private static boolean hasFeatures(JSONObject json) {
        return JsonUtils.getFeatures(json).length() > 0;
    }

    /**
     * Overwrites the type's fixed file with the raw response body; unknown types throw
     * IllegalArgumentException.
     */
    private static File writeCacheFile(MetaQuery metaQuery, String json) {
        File file;
        if (metaQuery.getType() == BUILDINGS) {
            file = FileServices.getBuildingsFile();
        } else if (metaQuery.getType() == POINTS_OF_INTEREST) {
            file = FileServices.getPoisFile();
        } else if (metaQuery.getType() == BEACONS) {
            file = FileServices.getAssetsFile();
        } else {
            throw new IllegalArgumentException("Unknown MetaQuery type: " + metaQuery);
        }
        FileUtils.writeText(file, json);
        return file;
    }

    /**
     * The query's own URI takes precedence over the routes URI. The leading separator is cut so
     * the path is added as relative segments; for example, a base path /api becomes the segment
     * api, followed by the type name.
     */
    private static HttpUrl buildUrl(MetaQuery metaQuery) {
        Uri routesUri = SdkConfig.getInstance().getRoutesUri();
        Uri effectiveBaseUri = (metaQuery.getUri() != null) ? metaQuery.getUri() : routesUri;
        String pathPrefix = effectiveBaseUri.getPath();
        if (pathPrefix.startsWith(File.separator)) {
            pathPrefix = pathPrefix.substring(1);
        }
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme(effectiveBaseUri.getScheme())
                .host(effectiveBaseUri.getHost())
                .addPathSegments(pathPrefix)
                .addPathSegments(metaQuery.getTypeName());

        if (metaQuery.getLatitude() != null) {
            // Locale.US keeps the decimal mark a dot in every device locale; coordinates keep
            // eight decimals, so 47.5 becomes 47.50000000.
            builder.addQueryParameter("lat", String.format(Locale.US, "%.8f", metaQuery.getLatitude()));
        }
        if (metaQuery.getLongitude() != null) {
            builder.addQueryParameter("lon", String.format(Locale.US, "%.8f", metaQuery.getLongitude()));
        }
        if (metaQuery.getRadius() != null) {
            // No decimals: a radius of 12.6 is sent as 13.
            builder.addQueryParameter("radius", String.format(Locale.US, "%.0f", metaQuery.getRadius()));
        }
        double[] bounds = metaQuery.getBounds();
        if (bounds != null) {
            // The first four bounds values are sent in array order, comma-separated.
            builder.addQueryParameter("bbox", String.format(Locale.US, "%.8f,%.8f,%.8f,%.8f", bounds[0], bounds[1], bounds[2], bounds[3]));
        }
        String[] ids = metaQuery.getIds();
        if (ids != null) {
            // Ids, names and types map to assetTrackingIds, tags_all and tags_any, each as one
            // comma-joined value, and the category is sent as building.
            builder.addQueryParameter("assetTrackingIds", TextUtils.join(",", ids));
        }
        String[] names = metaQuery.getNames();
        if (names != null) {
            builder.addQueryParameter("tags_all", TextUtils.join(",", names));
        }
        String[] types = metaQuery.getTypes();
        if (types != null) {
            builder.addQueryParameter("tags_any", TextUtils.join(",", types));
        }
        String category = metaQuery.getCategory();
        if (category != null) {
            builder.addQueryParameter("building", category);
        }
        return builder.build();
    }

    private static void cacheResponse(HttpUrl url, File file) {
        FileServices.getFileStore().storeEntry(
                url.toString(), file,  null, System.currentTimeMillis(), System.currentTimeMillis()
        );
    }

    /**
     * Drops result posts not yet run, forgets all pending callbacks and disables updates; the
     * proxy slots and updateInProgress are left as they are.
     */
    static void reset() {
        mainHandler.removeCallbacksAndMessages(null);
        pendingCallbacks.clear();
        updatesEnabled = false;
    }

    /**
     * Sends the same error code and cause to every pending callback whose query has the given
     * type, removing each as it is answered.
     */
    private static void failPending(MetaQuery requestType, int errorCode, String cause) {
        for(Map.Entry<MetaQuery, ResultCallback> entry : pendingCallbacks.entrySet()) {
            ResultCallback callback = entry.getValue();
            MetaQuery metaQuery = entry.getKey();
            if (metaQuery.getType() == requestType.getType()) {
                ApiResponseItem result = createErrorResult(metaQuery, errorCode, cause);
                dispatchResultTo(result, callback);
            }
        }
    }

    /**
     * The repository answers first as FOUND_IN_CACHE; only an empty list falls back to the local
     * file through loadLocalData.
     */
    private static void queryLocalOrRemote(MetaQuery query, StatusCallback callback) throws QueryException {
        List<IndoorPlace> results = IndoorData.getProvider().getAll(query);
        if (!results.isEmpty()) {
            callback.onStatus(new StatusAndResults("FOUND_IN_CACHE", results));
        } else {
            loadLocalData(query, callback);
        }
    }

    static void enableUpdates() {
        MapRuntime.updatesEnabled = true;
    }

    /**
     * The result carries both the item list and a FeatureCollection JSON built from the items'
     * properties.
     */
    private static ApiResponseItem createResult(MetaQuery metaQuery, List<IndoorPlace> items) {
        JSONObject json = buildFeatureCollection(metaQuery.getContext(), items);
        ApiResponseItem queryResult = new ApiResponseItem(json);
        queryResult.setSourceType(metaQuery);
        queryResult.setItems(items);
        return queryResult;
    }

    /**
     * On a JSONException the error is logged and the object built so far is returned.
     */
    private static JSONObject buildFeatureCollection(Context context, List<IndoorPlace> items) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "FeatureCollection");
            JSONArray features = new JSONArray();
            for (IndoorPlace item : items) {
                features.put(item.getProperties());
            }
            json.put("features", features);
        }
        catch(JSONException e) {
            Logger.logException(e);
        }
        return json;
    }

    /**
     * Both OkHttp callbacks run on an OkHttp thread, not the main thread. A transport failure
     * frees the type's slot, so a later stale query can download again, and answers every pending
     * query of the type with error 104.
     */
    private static void fetchRemote(final Request request, final MetaQuery type, final MetaQuery metaQuery) {
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.logError("failed to load from meta: query=" + type + ", " + e);
                clearQuery(metaQuery);
                failPending(type, 104, e.getMessage());
            }

            @SuppressWarnings("ConstantConditions")
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // When updates are disabled (the SDK was shut down), the body is closed and
                // nothing is dispatched; the proxy query is cleared, so that after a restart this
                // type is not reported as updating for good.
                if (!updatesEnabled) {
                    response.body().close();
                    clearQuery(metaQuery);
                    return;
                }

                // Three outcomes follow: NOT_MODIFIED answers from existing data, OK applies the
                // new body, and anything else fails the type's pending queries.
                String responseType = getResponseStatus(response);

                if ("NOT_MODIFIED".equals(responseType)) {
                    long duration = response.receivedResponseAtMillis() - response.sentRequestAtMillis();

                    Logger.recordTraffic(type.getContext(), request.url().toString(), 0, duration, response.code());
                    MetricsReporter.record(request.url().toString(), response.code(), 0, duration);

                    response.body().close();

                    MapRuntime.clearQuery(metaQuery);
                    List<IndoorPlace> results;
                    try {
                        // A failing repository read counts as empty, which makes the next step
                        // reload the type from its local file.
                        results = IndoorData.getProvider().getAll(type);
                    } catch (QueryException e) {
                        results = new ArrayList<>();
                    }
                    // With an empty repository, the type's local file is registered again for the
                    // URL, read, and loaded into the repository before the pending queries are
                    // answered; with data present, they are answered straight away.
                    if (results.isEmpty()) {
                        if (type.getType() == BUILDINGS) {
                            File file = FileServices.getBuildingsFile();
                            cacheResponse(request.url(), file);
                            JSONObject json = ResourceLoader.readJsonObject(file);
                            IndoorData.setBuildingsJson(json);
                            results = parseFeatures(type, json);
                            IndoorData.getProvider().addAll(results);
                        } else if (type.getType() == POINTS_OF_INTEREST) {
                            File file = FileServices.getPoisFile();
                            cacheResponse(request.url(), file);
                            JSONObject json = ResourceLoader.readJsonObject(file);
                            IndoorData.setPoisJson(json);
                            results = parseFeatures(type, json);
                            IndoorData.getProvider().addAll(results);
                        } else if (type.getType() == BEACONS) {
                            File file = FileServices.getAssetsFile();
                            cacheResponse(request.url(), file);
                            JSONObject json = ResourceLoader.readJsonObject(file);
                            IndoorData.setBeaconsJson(json);
                            results = parseFeatures(type, json);
                            IndoorData.getProvider().addAll(results);
                        }
                        completePendingOfType(type);
                    } else {
                        completePendingOfType(type);
                    }
                } else if ("OK".equals(responseType)) {
                    try {
                        // The body is read once as a string; that string is both parsed and
                        // written to the cache file.
                        String body = response.body().string();
                        long byteSize = FileUtils.byteLength(body);
                        long duration2 = response.receivedResponseAtMillis() - response.sentRequestAtMillis();
                        Logger.recordTraffic(type.getContext(), metaQuery.getName(), byteSize, duration2, response.code());
                        MetricsReporter.record(request.url().toString(), response.code(), byteSize, duration2);

                        // This runs before parsing, so invalid JSON still clears the loaded query.
                        clearQuery(metaQuery);

                        JSONObject resultsJson = new JSONObject(body);
                        // An empty feature list stores nothing, and pending queries get whatever
                        // the repository already holds.
                        if (hasFeatures(resultsJson)) {
                            if (type.getType() == POINTS_OF_INTEREST) {
                                IndoorData.setPoisJson(resultsJson);
                            } else if (type.getType() == BUILDINGS) {
                                IndoorData.setBuildingsJson(resultsJson);
                            } else if (type.getType() == BEACONS) {
                                IndoorData.setBeaconsJson(resultsJson);
                            }
                            File file = writeCacheFile(type, body);
                            cacheResponse(request.url(), file);
                            List<IndoorPlace> items = parseFeatures(type, resultsJson);
                            IndoorData.getProvider().addAll(items);
                            completePendingOfType(type);
                        } else {
                            Logger.logError("server returned no results: " + response);
                            completePendingOfType(type);
                        }
                        // The ETag and the new date are saved once the data are in the cache
                        // file and the repository, so no query meanwhile finds a fresh entry
                        // without its data.
                        FileServices.getFileStore().storeEntry(
                                /* url= */ request.url().toString(),
                                /* file= */ null,
                                /* eTag= */ ApiClient.getEtag(response),
                                /* etagTimestamp= */ System.currentTimeMillis(),
                                /* sourceTimestamp= */ ApiClient.getDateMillis(type)
                        );
                    } catch (JSONException e) {
                        // The slot was already freed before parsing, so only the pending queries
                        // are failed, with error 106.
                        Logger.logError("invalid meta JSON: " + e);
                        failPending(type, 106, e.getMessage());
                    } catch (IOException e) {
                        Logger.logError("failed to load from meta: query=" + type + ", " + e);
                        clearQuery(metaQuery);
                        failPending(type, 104, e.getMessage());
                    }
                } else {
                    Logger.logError("failed to load from meta: query=" + type + ", response=" + response);
                    // Any other status closes the unread body and fails the type's pending queries
                    // with a code from statusToErrorCode.
                    response.body().close();
                    failPending(type, statusToErrorCode(responseType), "http response code: " + response.code());
                }
            }
        });
    }

    /**
     * Removes the entry even when no callback was registered. The callback runs later on the main
     * thread. Only the thread whose remove takes the entry posts the result, so a query answered
     * here and by completePendingOfType on a download thread at the same time is answered once.
     */
    private static void dispatchResult(final ApiResponseItem result) {
        ConcurrentHashMap<MetaQuery, ResultCallback> callbacks = MapRuntime.pendingCallbacks;
        final ResultCallback callback = callbacks.remove(result.getSourceType());
        if (callback != null) {
            mainHandler.post(() -> callback.onResult(result));
        }
    }

    /**
     * Posts only when this call removes an entry for the result's query, so a query already
     * answered elsewhere is not answered again; the callback posted is the one passed in.
     */
    private static void dispatchResultTo(final ApiResponseItem result, final ResultCallback callback) {
        if (callback != null && MapRuntime.pendingCallbacks.remove(result.getSourceType()) != null) {
            mainHandler.post(() -> callback.onResult(result));
        }
    }

    static void setUpdateInProgress(boolean updateInProgress) {
        MapRuntime.updateInProgress = updateInProgress;
    }

    /**
     * Only doInBackground is overridden; results reach the caller through the handler or directly
     * from runQuery, not through onPostExecute.
     */
    private static class QueryTask extends AsyncTask<Void, Void, Void> {
        private final MetaQuery query;
        private final ResultCallback callback;

        @Override
        protected Void doInBackground(Void... params) {
            runQuery(query, callback);
            return null;
        }

        private QueryTask(MetaQuery query, ResultCallback callback) {
            this.query = query;
            this.callback = callback;
        }
    }

    /**
     * Called on the main thread for dispatched results, and on the worker thread for the errors
     * that runQuery reports itself.
     */
    interface ResultCallback {
        void onResult(ApiResponseItem result);
    }

    private interface StatusCallback {
        void onStatus(StatusAndResults status) throws QueryException;
    }

    /**
     * Pairs a status string from resolveQuery or loadLocalData with the places found; the waiting,
     * download, update-available and no-data statuses carry an empty list.
     */
    private static class StatusAndResults {
        private final String status;
        private final List<IndoorPlace> results;

        @Override
        public String toString() {
            return SdkUtils.describeWithName("StatusAndCache", this,
                    "status=" + status,
                    "results=" + results.size()
            );
        }

        private StatusAndResults(String status, List<IndoorPlace> results) {
            this.status = status;
            this.results = results;
        }
    }

    /**
     * The private constructor means only MapRuntime creates it; validateQuery throws it and
     * runQuery turns it into error 102.
     */
    public static class MetaQueryException extends Exception {
        private MetaQueryException(String message) {
            super(message);
        }
    }
}
