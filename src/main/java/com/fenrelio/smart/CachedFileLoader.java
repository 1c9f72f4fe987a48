/*
 * Resolves a DownloadRequest to a local File: it first works out the cache state, then returns the
 * stored file, promotes a pending update, or fetches the file over HTTP with OkHttp.
 * queryCacheStatus yields a status string, and loadFile (blocking) and requestAsync or refresh
 * (callback based) branch on it. Downloads go through download or enqueueDownload, whose replies
 * are split between storeDownloaded, handleNotModified, a no-content path and fallbackToCache.
 * Callbacks wait in pendingCallbacks keyed by request and are removed as deliverFile or
 * deliverError posts them to the main thread. The isUpdate flag decides whether metadata goes to
 * the file cache or to the file store.
 */
package com.fenrelio.smart;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

class CachedFileLoader extends ApiClient
{
    /**
     * Bound to the main looper, so every callback posted by deliverFile and deliverError runs on
     * the UI thread; being static, it is shared by all loader instances.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Receives the outcome of an asynchronous load on the main thread; onError also gets back the
     * request that failed.
     */
    interface FileLoadCallback
    {
        void onSuccess(File file);
        void onError(DownloadRequest request, QueryException error);
    }

    /**
     * Handles a NOT_MODIFIED reply, where the local file stays as it is. Traffic is logged with
     * zero bytes and the time between request sent and response received, the body is closed, and
     * the metadata is rewritten with the reply's ETag. Error 109 is thrown if services are not
     * started, which happens after logging but before any write. With isUpdate the file cache gets
     * a copy; otherwise the file store entry is stored again, stamped with the current time.
     */
    private static File handleNotModified(DownloadRequest request, HttpUrl url, Response response, boolean isUpdate) throws QueryException
    {
        File file = request.getFile();
        long elapsedTime = response.receivedResponseAtMillis() - response.sentRequestAtMillis();
        Logger.recordTraffic(request.getContext(), SdkUtils.shortPath(file), 0, elapsedTime, response.code());
        MetricsReporter.record(url.toString(), response.code(), 0, elapsedTime);
        response.body().close();
        if (!FileServices.isStarted())
        {
            throw new QueryException(109, "sdk not started");
        }
        if (isUpdate)
        {
            FileServices.getFileCache().writeCopy(file, url.toString(), getEtag(response), getDateMillis(request));
        }
        else
        {
            FileServices.getFileStore().storeEntry(url.toString(), file, getEtag(response), System.currentTimeMillis(), getDateMillis(request));
        }
        return file;
    }

    private boolean debugEnabled = false;
    /**
     * Callbacks waiting for async results, keyed by request; registering again for an equal
     * request replaces the earlier callback, so only the latest one hears the result.
     */
    private final ConcurrentHashMap<DownloadRequest, FileLoadCallback> pendingCallbacks = new ConcurrentHashMap<>();
    /**
     * Reuses the client held by ApiClient, so both share one connection pool and configuration.
     */
    private final OkHttpClient httpClient2 = ApiClient.httpClient;

    /**
     * Blocking load, which runs a synchronous HTTP call for SHOULD_DOWNLOAD, so it must not run on
     * the main thread. Every cached status returns request.getFile() without reading it; offline
     * with no entry throws 107, and any status not listed throws 108.
     */
    public File loadFile(DownloadRequest request) throws QueryException
    {
        HttpUrl url = buildUrl(request);
        String status = queryCacheStatus(request, url);
        if (debugEnabled)
        {
            Logger.write("[ CACHE ]", "get: " + request + ", " + status);
        }
        if (status == "SHOULD_DOWNLOAD")
        {
            return downloadFile(request, url);
        }
        else if (status == "FOUND_IN_CACHE")
        {
            return request.getFile();
        }
        else if (status == "SHOULD_REFRESH")
        {
            // A refresh is due, but this blocking path does not fetch: it records the existing
            // file in the file cache under the request's own URL and returns it at once.
            FileServices.getFileCache().storeFile(request.buildUrl(), request.getFile());
            return request.getFile();
        }
        else if (status == "READ_OFFLINE_CACHE")
        {
            return request.getFile();
        }
        else if (status == "OFFLINE_DATA_UNAVAILABLE")
        {
            throw new QueryException(107, "not found: " + request);
        }
        else if (status == "UPDATE_AVAILABLE")
        {
            // The file cache promotes the pending update for this URL onto request.getFile()
            // before that file is returned.
            FileServices.getFileCache().promoteUpdate(url.toString(), request.getFile());
            return request.getFile();
        }
        throw new QueryException(108, "failed to load: " + SdkUtils.shortPath(request.getFile()));
    }

    public void loadAsync(DownloadRequest request, FileLoadCallback callback)
    {
        // Runs requestAsync on AsyncTask's thread pool rather than the default serial executor, so
        // several loads can check the cache in parallel; the result arrives only through the
        // callback.
        new BackgroundQueryTask(this, request, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private File downloadFile(DownloadRequest request, HttpUrl url) throws QueryException
    {
        return download(request, url, false);
    }

    /**
     * Used for any reply other than OK, NOT_MODIFIED or NO_CONTENT. A non-empty local copy is
     * served with a warning, so a failed reply with a 2 KB file on disk returns that file, while a
     * missing or zero-length file throws errorCode with the URL path. The body is closed on both
     * paths.
     */
    private static File fallbackToCache(DownloadRequest request, HttpUrl url, Response response, int errorCode) throws QueryException
    {
        File file = request.getFile();
        if (file.exists() && file.length() > 0)
        {
            Logger.logWarning("failed to load file. Using cached file: code=" + response.code() + ", file=" + SdkUtils.shortPath(file));
            response.body().close();
            return file;
        }
        response.body().close();
        throw new QueryException(errorCode, "request failed, code=" + response.code() + ", path=" + url.uri().getPath());
    }

    void setDebug(boolean enabled)
    {
        this.debugEnabled = enabled;
    }

    /**
     * Synchronous fetch behind loadFile. An IOException from the call or from writing the body
     * becomes error 104, while a QueryException from the helpers passes through unchanged.
     */
    private File download(DownloadRequest request, HttpUrl url, boolean isUpdate) throws QueryException
    {
        Request apacheRequest = buildRequest(url, request);
        try
        {
            Response response = httpClient2.newCall(apacheRequest).execute();
            String status = getResponseStatus(response);
            if (this.debugEnabled)
            {
                Logger.write("[ CACHE ]", "response: " + url.toString() + ", " + status);
            }
            if (status == "OK")
            {
                File file = storeDownloaded(request, url, response, isUpdate);
                return file;
            }
            else if (status == "NOT_MODIFIED")
            {
                File file = handleNotModified(request, url, response, isUpdate);
                return file;
            }
            else if (status == "NO_CONTENT")
            {
                // The local file is deleted before failing with 107, so no old copy stays at
                // request.getFile().
                FileUtils.delete(request.getFile());
                response.body().close();
                throw new QueryException(107, "no content");
            }
            // Any other status maps to an error code, but a usable cached file still takes
            // precedence over the error.
            int errorCode = statusToErrorCode(status);
            return fallbackToCache(request, url, response, errorCode);
        }
        catch (IOException e)
        {
            if (this.debugEnabled)
            {
                Logger.logExceptionWithMessage("Failed to download file from: " + url, e);
            }
            throw new QueryException(104, e.getMessage());
        }
    }

    /**
     * True only when the file store knows a path for this URL and that file exists on disk; an
     * entry whose file was removed counts as not cached.
     */
    private static boolean isCached2(HttpUrl url)
    {
        File file = FileServices.getFileStore().entryPath(url.toString());
        return file != null && file.exists();
    }

    /**
     * Assembles the URL from the request's parts. The port is set only when positive; otherwise
     * HttpUrl uses the scheme's default (80 for http, 443 for https). Path segments and query
     * pairs keep their order and are encoded by the builder.
     */
    private static HttpUrl buildUrl(DownloadRequest request)
    {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
        urlBuilder.scheme(request.getScheme());
        urlBuilder.host(request.getHost());
        if (request.getPort() > 0)
        {
            urlBuilder.port(request.getPort());
        }
        for (String segment : request.getPathSegments())
        {
            urlBuilder.addPathSegment(segment);
        }
        for (Pair<String, String> pair : request.getQueryParams())
        {
            urlBuilder.addQueryParameter(pair.first, pair.second);
        }
        return urlBuilder.build();
    }

    /**
     * Background update. Only SHOULD_DOWNLOAD and SHOULD_REFRESH start a download, and both run
     * with isUpdate true, so the result goes to the file cache. For any other status the callback
     * is removed and never called.
     */
    void refresh(DownloadRequest request, FileLoadCallback callback)
    {
        HttpUrl url = buildUrl(request);
        String status = queryCacheStatus(request, url);
        if (callback != null)
        {
            // Registered before branching so the network callback can find it; the else branch
            // removes it again.
            pendingCallbacks.put(request, callback);
        }
        if (status == "SHOULD_DOWNLOAD")
        {
            if (debugEnabled)
            {
                Logger.write("[ CACHE ]", "update: " + url.toString() + ", " + status);
            }
            enqueueDownload(request, callback, true);
        }
        else if (status == "SHOULD_REFRESH")
        {
            // The text stored for this URL, which queryCacheStatus reads as the ETag, becomes the
            // request's session token before enqueueDownload builds the request.
            request.setSessionToken(FileServices.getFileStore().readText(url.toString()));
            if (debugEnabled)
            {
                Logger.write("[ CACHE ]", "update: " + url.toString() + ", " + status);
            }
            enqueueDownload(request, callback, true);
        }
        else
        {
            pendingCallbacks.remove(request);
        }
    }

    /**
     * Callback-based load, run on a pool thread by BackgroundQueryTask. Cached statuses deliver
     * request.getFile() at once through the main handler, and only SHOULD_DOWNLOAD goes to the
     * network. An offline miss reports code 100 here, not the 107 that loadFile throws.
     */
    private void requestAsync(DownloadRequest request, FileLoadCallback callback)
    {
        HttpUrl url = buildUrl(request);
        String status = queryCacheStatus(request, url);
        if (callback != null)
        {
            pendingCallbacks.put(request, callback);
        }
        if (this.debugEnabled)
        {
            Logger.write("[ CACHE ]", "request: " + url.toString() + ", " + status);
        }
        if (status == "SHOULD_DOWNLOAD")
        {
            downloadAsync(request, callback);
            return;
        }
        else if (status == "FOUND_IN_CACHE")
        {
            deliverFile(request, request.getFile());
            return;
        }
        else if (status == "SHOULD_REFRESH")
        {
            FileServices.getFileCache().storeFile(request.buildUrl(), request.getFile());
            deliverFile(request, request.getFile());
            return;
        }
        else if (status == "READ_OFFLINE_CACHE")
        {
            deliverFile(request, request.getFile());
            return;
        }
        else if (status == "OFFLINE_DATA_UNAVAILABLE")
        {
            deliverError(request, new QueryException(100, "no connection"));
            return;
        }
        else if (status == "UPDATE_AVAILABLE")
        {
            FileServices.getFileCache().promoteUpdate(url.toString(), request.getFile());
            deliverFile(request, request.getFile());
            return;
        }
        else
        {
            // An unknown status drops the callback after logging, so the caller gets neither
            // success nor error.
            Logger.logWarning("Unhandled query: " + request + ", " + status);
            pendingCallbacks.remove(request);
        }
    }

    private void downloadAsync(DownloadRequest request, FileLoadCallback callback)
    {
        enqueueDownload(request, callback, false);
    }

    /**
     * Sends the request on OkHttp's dispatcher. The Callback methods run on an OkHttp worker
     * thread, so results reach the caller only through deliverFile or deliverError. isUpdate is
     * captured and passed on to storeDownloaded or handleNotModified.
     */
    private void enqueueDownload(final DownloadRequest request, final FileLoadCallback callback, final boolean isUpdate)
    {
        final HttpUrl url = buildUrl(request);
        Request apacheRequest = buildRequest(url, request);
        this.httpClient2.newCall(apacheRequest).enqueue(new Callback()
        {
            @Override
            public void onResponse(Call call, Response response)
            {
                try
                {
                    String status = getResponseStatus(response);
                    if (CachedFileLoader.this.debugEnabled)
                    {
                        Logger.write("[ CACHE ]", "response: " + url.toString() + ", " + status);
                    }
                    if (status == "OK")
                    {
                        File file = storeDownloaded(request, url, response, isUpdate);
                        response.body().close();
                        deliverFile(request, file);
                        return;
                    }
                    else if (status == "NOT_MODIFIED")
                    {
                        File file = handleNotModified(request, url, response, isUpdate);
                        response.body().close();
                        deliverFile(request, file);
                        return;
                    }
                    else if (status == "NO_CONTENT")
                    {
                        FileUtils.delete(request.getFile());
                        response.body().close();
                        // Unlike the blocking path, the error code here comes from
                        // statusToErrorCode rather than a fixed 107.
                        deliverError(request, new QueryException(statusToErrorCode(status), "no content"));
                        return;
                    }
                    int errorCode = statusToErrorCode(status);
                    // A failed reply still counts as success when fallbackToCache finds a
                    // non-empty local file; otherwise its QueryException is caught below.
                    File file = fallbackToCache(request, url, response, errorCode);
                    response.body().close();
                    deliverFile(request, file);
                    return;
                }
                catch (IOException e)
                {
                    // Storing the body failed; this is reported as 105, apart from the 104 used
                    // when the call itself fails.
                    response.body().close();
                    deliverError(request, new QueryException(105, e.getMessage()));
                }
                catch (QueryException e)
                {
                    response.body().close();
                    deliverError(request, e);
                }
            }

            @Override
            public void onFailure(Call call, IOException e)
            {
                // No response exists here, so nothing needs closing; transport failures become
                // 104.
                deliverError(request, new QueryException(104, e.getLocalizedMessage()));
            }
        });
    }

    /**
     * Works out the cache state from connectivity and the file store. Offline, a stored entry
     * gives READ_OFFLINE_CACHE and no entry gives OFFLINE_DATA_UNAVAILABLE; online without an
     * entry gives SHOULD_DOWNLOAD. Online with an entry, a pending update wins first, then
     * FOUND_IN_CACHE when isCached and hasNewerEntry are both false, and otherwise the stored ETag
     * decides. For example, online with an entry, no update, isCached true and a stored text other
     * than the marker yields SHOULD_REFRESH.
     */
    private static String queryCacheStatus(DownloadRequest request, HttpUrl url)
    {
        boolean isCached = isCached2(url);
        if (NetworkUtils.isNetworkAvailable(request.getContext()))
        {
            if (isCached)
            {
                if (FileServices.getFileCache().hasUpdate(request.getFile()))
                {
                    return "UPDATE_AVAILABLE";
                }
                if (!isCached(url) && !hasNewerEntry(request, url))
                {
                    return "FOUND_IN_CACHE";
                }
                String etag = FileServices.getFileStore().readText(url.toString());
                // A stored text equal to this fixed marker always counts as fresh, so such entries
                // are never refreshed.
                if (etag != null && etag.equals("debug.etag.ok"))
                {
                    return "FOUND_IN_CACHE";
                }
                else
                {
                    return "SHOULD_REFRESH";
                }
            }
            else
            {
                return "SHOULD_DOWNLOAD";
            }
        }
        else
        {
            if (isCached)
            {
                return "READ_OFFLINE_CACHE";
            }
            else
            {
                return "OFFLINE_DATA_UNAVAILABLE";
            }
        }
    }

    /**
     * Streams the whole response body into the file through an Okio buffered sink.
     */
    private static void writeToFile(File file, Response response) throws IOException
    {
        BufferedSink sink;
        boolean readStarted = false;
        try
        {
            sink = Okio.buffer(Okio.sink(file));
            // Only a failure in opening the sink, before this flag is set, falls through to the
            // byteStream retry.
            readStarted = true;
            sink.writeAll(response.body().source());
            sink.close();
        }
        catch (IOException e)
        {
            // Once Okio has started reading the source, the body cannot be read again from the
            // start, so the partial file is removed and the failure is passed on.
            if (readStarted)
            {
                FileUtils.delete(file);
                throw e;
            }
            Logger.logExceptionWithMessage("Okio failed to write file: " + file.getName() + ", automatic retry", e);
            // Retry from byteStream: reached only before any of the source was read.
            FileUtils.copyStream(response.body().byteStream(), file);
        }
    }

    /**
     * Writes the body to request.getFile(), then logs traffic with the file's size and the
     * round-trip time. It records metadata with the reply's ETag: with isUpdate in the file cache,
     * otherwise as a file store entry stamped with the current time. Error 109 is thrown after the
     * file is written if services are not started.
     */
    private static File storeDownloaded(DownloadRequest request, HttpUrl url, Response response, boolean isUpdate) throws IOException, QueryException
    {
        File file = request.getFile();
        writeToFile(file, response);
        long fileSize = FileUtils.sizeOf(file);
        long timeSpent = response.receivedResponseAtMillis() - response.sentRequestAtMillis();
        Logger.recordTraffic(request.getContext(), SdkUtils.shortPath(file), fileSize, timeSpent, response.code());
        MetricsReporter.record(url.toString(), response.code(), fileSize, timeSpent);
        response.body().close();
        if (!FileServices.isStarted())
        {
            throw new QueryException(109, "sdk not started");
        }
        if (isUpdate)
        {
            FileServices.getFileCache().writeFile(file, url.toString(), getEtag(response), getDateMillis(request));
        }
        else
        {
            FileServices.getFileStore().storeEntry(url.toString(), file, getEtag(response), System.currentTimeMillis(), getDateMillis(request));
        }
        return file;
    }

    /**
     * Takes the callback out of the map before posting, so a later delivery for the same request
     * finds nothing; requests without a callback are ignored.
     */
    private void deliverFile(DownloadRequest request, File file)
    {
        final FileLoadCallback callback = takeCallback(request);
        if (callback != null)
        {
            mainHandler.post(() -> callback.onSuccess(file));
        }
    }

    private void deliverError(DownloadRequest request, QueryException error)
    {
        final FileLoadCallback callback = takeCallback(request);
        if (callback != null)
        {
            mainHandler.post(() -> callback.onError(request, error));
        }
    }

    /**
     * Returns null when no callback was registered, or when it was already taken or cleared by
     * cancelAll.
     */
    private FileLoadCallback takeCallback(DownloadRequest request)
    {
        FileLoadCallback callback = pendingCallbacks.get(request);
        pendingCallbacks.remove(request);
        return callback;
    }

    /**
     * Clears waiting callbacks so in-flight responses deliver nothing, and drops posts not yet
     * run. Because the handler is static, this also removes messages posted by other loader
     * instances.
     */
    void cancelAll()
    {
        pendingCallbacks.clear();
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs requestAsync off the main thread. The loader is held weakly, so a queued task does not
     * keep it alive; if it has been collected, the task does nothing and the callback is never
     * invoked.
     */
    private static class BackgroundQueryTask extends AsyncTask<Void, Void, Void>
    {
        private final WeakReference<CachedFileLoader> loaderRef;
        private final DownloadRequest request;
        private final FileLoadCallback callback;

        private BackgroundQueryTask(CachedFileLoader loader, DownloadRequest request, FileLoadCallback callback)
        {
            this.loaderRef = new WeakReference<>(loader);
            this.request = request;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            if (loaderRef.get() != null)
            {
                loaderRef.get().requestAsync(request, callback);
            }
            return null;
        }
    }
}
