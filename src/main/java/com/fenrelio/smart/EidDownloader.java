/*
 * Downloads zipped building data files over HTTP and installs the database found inside each one.
 * downloadAll drops URLs already in pendingUrls and turns each remaining task into an OkHttp call.
 * Each successful response goes to a DownloadExtractTask, which writes the zip under the eid
 * directory, checks and extracts it, and offers the extracted .sqlite file to the navigation
 * engine, caching it with its ETag when accepted. A URL leaves pendingUrls on call failure or once
 * its task has processed it, and when the list becomes empty the listener's onFinished is called;
 * cancelAll stops queued and running work for the rest of this instance's life.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateFormat;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

class EidDownloader {

    /**
     * Shared by every instance and built once in the static block below.
     */
    private static final OkHttpClient httpClient;

    private DownloadCallback listener = null;

    /**
     * Holds the value of config.getUserAgent(), sent unchanged as the Authorization header of
     * every request.
     */
    private final String authToken;

    /**
     * Absolute path of the eid directory; each download gets its own subdirectory here named after
     * its cache name.
     */
    private final String cacheDir;

    /**
     * URL strings that are queued or being processed, used both to skip duplicates and to detect
     * when all work is done; it is touched from the caller's thread, OkHttp callback threads and
     * AsyncTask threads.
     */
    private List<String> pendingUrls = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Callbacks whose HTTP call has not answered yet; each one removes itself on response or on
     * failure.
     */
    private List<Callback> pendingCalls = Collections.synchronizedList(new ArrayList<Callback>());

    private Context context;

    /**
     * Tasks started from responses; cancelAll cancels and clears them, and a task that finishes
     * normally removes itself in onPostExecute.
     */
    private List<DownloadExtractTask> runningTasks = Collections.synchronizedList(new ArrayList<DownloadExtractTask>());

    static {

        // All three timeouts are 30 seconds, so a stalled connect, write or read fails the call
        // through onFailure.
        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS);

        // As a network interceptor it is called once for each request that actually goes over the
        // network, including each redirect or retry.
        builder.addNetworkInterceptor(new TrafficStatsInterceptor(100 + 1));

        httpClient = builder.build();
    }

    /**
     * Creates a downloader that stores its files under the eid directory
     * @param context Android context
     * @param config SDK configuration
     */
    @SuppressWarnings("JavaDoc")
    EidDownloader(Context context, final SdkConfig config) {

        this.authToken = config.getUserAgent();

        File dir = FileServices.getFileStore().entryFile("eid");

        if (!dir.exists()) dir.mkdirs();

        this.cacheDir = dir.getAbsolutePath();

        // Keeping the application context rather than the given one keeps an activity from being
        // retained by this object.
        this.context = context.getApplicationContext();
    }

    /**
     * The listener is read when the pending list empties, on an OkHttp or AsyncTask background
     * thread, so onFinished does not run on the main thread.
     */
    void setListener(DownloadCallback listener) {
        this.listener = listener;
    }

    /**
     * Downloads all urls and process them
     * @param downloadTasks Urls to download
     */
    void downloadAll(List<DownloadTask> downloadTasks) {

        List<DownloadTask> tasksToDownload = new ArrayList<>();

        for (DownloadTask task : downloadTasks) {

            // A URL already in pendingUrls is skipped, whether it came earlier in this list or
            // from an earlier call still in progress; two tasks with the same URL yield one
            // download.
            if (!pendingUrls.contains(task.url.toString())) {

                pendingUrls.add(task.url.toString());

                tasksToDownload.add(task);
            }
        }
        // Every URL is added before any call is enqueued, so an early failure of the first call
        // cannot find the list empty and report completion too soon.
        for (DownloadTask task : tasksToDownload) {
            downloadTask(task);
        }
    }

    /**
     * Downloads task
     * @param task Url to download
     */
    private void downloadTask(DownloadTask task) {

        // The request keeps only scheme, host and path of task.url, while pendingUrls and the
        // cache key use the full task.url string.
        final Request request = buildRequest(buildBaseUrl(task.url), authToken);

        final String eidName = DateFormat.format("yyyyMMddT000000Z", task.date.getTime()).toString();

        // The cache name is buildingRef, "_" and the date-formatted name, e.g. "B1_" followed by
        // the date; processResponse later takes the part before the first "_" as the database file
        // name.
        final String cacheName = joinKey(task.buildingRef, eidName);

        enqueueCall(task, request, cacheDir, cacheName);
    }

    static Uri buildZipUri(final Uri baseUri, final String version, final String building) {

        return Uri.parse(baseUri.toString() + File.separator + version + "_" + building + ".zip");
    }

    /**
     * Builds base URL for OkHttp
     * @param url To use as base
     * @return Url in HttpUrl format
     */
    private static HttpUrl buildBaseUrl(Uri url) {

        // Only scheme, host and path segments are copied, so any port, query, fragment or user
        // info in the Uri is dropped; HttpUrl.Builder rejects schemes other than http and https.
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme(url.getScheme())
                .host(url.getHost());

        List<String> segments = url.getPathSegments();

        for (String segment : segments) {
            // Uri returns decoded segments and addPathSegment encodes them again.
            builder.addPathSegment(segment);
        }

        return builder.build();
    }

    /**
     * Builds request for OkHttp
     * @param url Url
     * @param auth String
     * @return request Request
     */
    private static Request buildRequest(HttpUrl url, String auth) {

        Request.Builder builder = new Request.Builder().get();

        builder.url(url);

        builder.header("Authorization", auth);

        return builder.build();
    }

    private static String joinKey(String buildingRef, String eidName) {

        return buildingRef + "_" +eidName;
    }

    private void enqueueCall(DownloadTask task, Request request, final String cacheDir, final String cacheName) {

        final Callback callback = new Callback() {

            @Override
            public void onResponse(Call call, Response response) {

                // The callback leaves pendingCalls first, even when the response is then ignored.
                pendingCalls.remove(this);

                // After cancelAll no extract task is started for a late response.
                if (cancelled) return;

                DownloadExtractTask asyncTask = new DownloadExtractTask();

                runningTasks.add(asyncTask);

                // cacheDir goes into the task's eidName field, which processResponse uses as the
                // parent directory.
                asyncTask.init(EidDownloader.this, task, cacheDir, cacheName, response);

                // Forced tasks run in parallel on the shared thread pool; the rest go through
                // execute(), which runs them one at a time on AsyncTask's serial executor.
                if (task.forced) {

                    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else asyncTask.execute();
            }

            @Override
            public void onFailure(Call call, IOException e) {

                pendingCalls.remove(this);

                // Removing the URL lets a later downloadAll retry it and may make this failure the
                // last pending item, which then triggers onFinished.
                pendingUrls.remove(task.url.toString());

                Logger.logError("eid update failed: " + cacheName + ", " + e.getLocalizedMessage());

                if (pendingUrls.isEmpty()) {

                    Logger.write("[  EID  ]", "download queue is empty");

                    if (listener != null) listener.onFinished();
                }
            }
        };
        // Registered before enqueue so it is already in pendingCalls when a response arrives to
        // remove it.
        pendingCalls.add(callback);

        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Never reset, so once cancelAll runs every later response on this instance is ignored.
     */
    private boolean cancelled = false;

    void cancelAll() {

        cancelled = true;

        // Iterating a Collections.synchronizedList requires holding its lock; without it a
        // concurrent add or remove could throw ConcurrentModificationException.
        synchronized (runningTasks) {

            for (DownloadExtractTask task : runningTasks) {

                // cancel(true) interrupts a running doInBackground and makes isCancelled true,
                // which processResponse checks between its steps.
                task.cancel(true);
            }

            runningTasks.clear();
        }
    }

    /**
     * Runs in the background so writing, extraction and the engine handoff stay off the main
     * thread; the owner is held weakly so a pending task does not keep the downloader alive.
     */
    private static class DownloadExtractTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<EidDownloader> owner;

        private DownloadTask task;

        private String eidName;

        private String cacheName;

        private Response response;

        /**
         * Stores the URL with the extracted file, the response ETag, the current time and an
         * expiry 30 calendar days later at the same clock time.
         */
        private static void cacheResponse(final Uri uri, final File dataFile, final Response response) {

            final Calendar calendar = Calendar.getInstance();

            calendar.add(Calendar.DAY_OF_YEAR, 30);

            FileServices.getFileStore().storeEntry(uri.toString(), dataFile, getEtag(response), System.currentTimeMillis(), calendar.getTime().getTime());
        }

        /**
         * Called instead of onPostExecute for a cancelled task, so such a task stays in
         * runningTasks until cancelAll clears the list.
         */
        @Override
        protected void onCancelled() {

            Logger.logDebug("cancelled " + this);
        }

        private void init(EidDownloader downloader, DownloadTask task, String eidName, String cacheName, Response response) {

            owner = new WeakReference<>(downloader);

            this.task = task;

            this.eidName = eidName;

            this.cacheName = cacheName;

            this.response = response;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // If the downloader has been garbage collected, the response is left unprocessed.
            if (owner.get() != null) {

                processResponse(task.url, eidName, cacheName, response);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Runs on the main thread after a normal finish.
            if (owner.get() != null) owner.get().runningTasks.remove(this);
        }

        /**
         * The zip goes to directory/cacheName/cacheName.zip and is extracted beside itself; the
         * steps are write, record traffic, extract, find the database and hand it over, and an
         * isCancelled check between steps ends the task without touching pendingUrls.
         */
        private void processResponse(final Uri uri, final String directory, final String cacheName, final Response response) {

            if (isCancelled()) {

                return;
            }
            final EidDownloader downloader = owner.get();

            if (downloader == null) {

                return;
            }
            final File dir = new File(directory + File.separator + cacheName + File.separator);
            dir.mkdirs();
            final File zipFile = new File(dir.getAbsolutePath() + File.separator + cacheName + ".zip");

            if (isCancelled()) {

                return;
            }
            try {
                /**
                 * write response to file
                 */
                writeBody(zipFile, response);
                /**
                 * some analytics stuff
                 */
                final long fileSize = FileUtils.sizeOf(zipFile);

                // Time from sending the request to receiving the headers, as measured by OkHttp;
                // sent at 1000 and received at 1250 gives 250 ms, not counting the body write.
                final long duration = response.receivedResponseAtMillis() - response.sentRequestAtMillis();

                // Uses the downloader captured at the start, which stays reachable for the whole
                // task.
                Logger.recordTraffic(downloader.context, cacheName, fileSize, duration, response.code());

                MetricsReporter.record(uri.toString(), response.code(), fileSize, duration);

                if (isCancelled()) {

                    return;
                }
                /**
                 * Extract zip
                 */

                extractZip(zipFile, dir);

                if (isCancelled()) {

                    return;
                }
                /**
                 * Check if the extracted database file exists
                 */

                final File dataFile = new File(dir.getAbsolutePath() + File.separator + cacheName.substring(0, cacheName.indexOf("_")) + ".sqlite");

                // For cacheName "B1_..." this looks for B1.sqlite directly in the extraction
                // directory.
                if (dataFile.exists()) {
                    /**
                     * File exists, hand it to the navigation engine
                     */

                    ServiceProvider.getInstance().getNavigationEngine().logFileCallback(dataFile, new SdkCallbackAdapter() {

                        // This may run after processResponse has returned; when the engine rejects
                        // the file, nothing is cached and the extracted directory stays on disk.
                        @Override
                        public void onFlag(boolean flag) {

                            if (flag) {
                                /**
                                 * if it has been accepted
                                 */
                                cacheResponse(uri, dataFile, response);

                                Logger.write("[  EID  ]", "updated: " + task);

                                /**
                                 * Delete the extracted directory
                                 */

                                FileUtils.delete(dir);
                            }
                        }
                    });
                }
                else {
                    Logger.write("[  EID  ]", "update failed: " +task + ", file not found");
                }
            }
            catch (IOException e) {

                Logger.logError("eid update failed: " + task + ", " + e.getLocalizedMessage());
            }
            catch (ZipException e) {

                Logger.logError("eid update failed: " + task + ", " + e.getLocalizedMessage());

                // try to close body after ZipException
                response.body().close();
            }
            // Reached after success or any caught failure, so the URL is removed either way and a
            // later downloadAll can request it again.
            downloader.pendingUrls.remove(uri.toString());

            // A task cancelled at this point removes its URL but does not report completion.
            if (isCancelled()) {

                return;
            }
            if (downloader.pendingUrls.isEmpty()) {

                Logger.write("[  EID  ]", "download queue is empty");

                if (downloader.listener != null) downloader.listener.onFinished();
            }
        }

        /**
         * Extracts the zip file into the given directory, making sure every entry stays inside it
         * @param zipFile zip file to extract
         * @param dir target directory
         * @throws ZipException when the zip cannot be read or an entry points outside the directory
         * @throws IOException when resolving paths fails
         */
        private static void extractZip(File zipFile, File dir) throws ZipException, IOException {

            final ZipFile zip = new ZipFile(zipFile);

            // The trailing separator makes the prefix test exact per directory: with base
            // "/c/B1/", an entry resolving to "/c/B1x/a" fails while "/c/B1/a" passes.
            final String basePath = dir.getCanonicalPath() + File.separator;

            for (Object header : zip.getFileHeaders()) {

                final String name = ((FileHeader) header).getFileName();

                final String entryPath = new File(dir, name).getCanonicalPath();

                // Every header is checked before anything is written, so one entry such as "../x"
                // rejects the whole zip with nothing extracted.
                if (!entryPath.startsWith(basePath)) {

                    throw new ZipException("zip entry outside target directory: " + name);
                }
            }

            zip.extractAll(dir.getAbsolutePath());
        }

        /**
         * Writes response to file
         * @param file file to save
         * @param response from server
         * @throws IOException when writing fails
         */
        private static void writeBody(File file, Response response) throws IOException {

            BufferedSink sink = Okio.buffer(Okio.sink(file));

            // Copies the whole body source into the file, consuming it.
            sink.writeAll(response.body().source());

            sink.close();
        }

        /**
         * Returns the first header named exactly "ETag" with case counting, or an empty string
         * when none matches.
         */
        private static String getEtag(final Response response) {

            final Headers headers = response.headers();

            for (int i=0; i<headers.size(); i++) {

                final String name = headers.name(i);

                if (name.equals("ETag")) {

                    return headers.value(i);
                }
            }
            return "";
        }
    }

    interface DownloadCallback {

        void onFinished();
    }

    @SuppressWarnings("unused")
    static class DownloadTask {

        private final String buildingRef;

        private final Date date;

        private final Uri url;

        /**
         * When true, enqueueCall runs the extract task on the parallel thread pool instead of the
         * serial executor.
         */
        private boolean forced = false;

        DownloadTask(Uri url, String buildingRef, Date date) {

            this.url = url;

            this.buildingRef = buildingRef;

            this.date = date;
        }

        @Override
        public String toString() {

            return SdkUtils.describeWithName(
                    "DownloadTask", this,
                    "buildingRef=" + buildingRef,
                    "date=" + date
            );
        }

        Date getDate() {

            return date;
        }

        void setForced(boolean forced) {

            this.forced = forced;
        }
    }
}
