/*
 * Installs an offline data bundle, a zip archive, into the app's file store, either from app
 * assets, from a stored file, or after downloading it. initialize() chooses the source and starts
 * a BundleInstallTask on AsyncTask's thread pool. If a manifest already exists the task reuses it;
 * otherwise it copies the asset if needed, checks every zip entry stays under the store root,
 * extracts the archive, and registers the files listed in manifest.json in two priority groups. It
 * then parses the manifest into BundleUris, and onPostExecute reports the outcome through the
 * LoadCallback. uninstall() reads the same manifest to remove entries, and position tracking is
 * switched on when an install starts and off again when it ends or fails.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the most recently started install task. Each initialize() or completed download replaces
 * it.
 */
final class OfflineBundleInstaller implements BundleLoader {
    private BundleInstallTask installTask;

    /**
     * Returns null when manifest.json is missing or zero-length. A non-null result is what marks a
     * bundle as already installed.
     */
    private static File findManifest() {
        File file = FileServices.getFileStore().entryFile("manifest.json");
        if (file != null && file.exists() && file.length() > 0) {
            return file;
        }
        return null;
    }

    /**
     * The download is saved as "sp_offline_data.sff" and installed with "install_from_file".
     * Because deleteAfter is false in that mode, the archive stays until uninstall() removes it.
     */
    private void downloadAndInstall(final Context context, final Target request, final BundleLoader.LoadCallback listener) {
        PositionTracker.getInstance().setTracking(true);

        Logger.write("[ CACHE ]", "downloading OfflineBundle");
        FileServices.downloadFromUri(request.getUri(), "sp_offline_data.sff", new ResultCallback2<File>() {
            @Override
            public void onSuccess(Marker2 spec, File result) {
                Logger.write("[ CACHE ]", "OfflineBundle downloaded: " + result.getAbsolutePath());

                installTask = new BundleInstallTask(context, request, ServiceProvider.getInstance().getNavigationEngine(), listener);
                installTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "sp_offline_data.sff", "install_from_file");
            }

            @Override
            public void onError(Marker2 spec, QueryException error) {
                // On failure tracking is switched off here, because no install task will run to do
                // it.
                Logger.logError("OfflineBundle download failed: " + error);
                PositionTracker.getInstance().setTracking(false);
                if (listener != null) {
                    listener.onError(error.getMessage() + ", code=" + error.getErrorCode());
                }
            }
        });
    }

    /**
     * Cuts the URL at its last separator, so "a/b/c.bin" becomes "a/b". The URL must contain a
     * separator, or substring throws StringIndexOutOfBoundsException.
     */
    private static String parentDirectory(String url) {
        return url.substring(0, url.lastIndexOf(File.separator));
    }

    /**
     * Canonical paths resolve ".." and symbolic links. With base "/data/root", the name "../x"
     * resolves to "/data/x" and returns false. Appending the separator stops "/data/rootX" from
     * passing the prefix test, and an IOException counts as outside.
     */
    private static boolean isInsideDirectory(String baseDir, String name) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(baseDir, name).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void initialize(Context context, Target request, BundleLoader.LoadCallback listener) {
        PositionTracker.getInstance().setTracking(true);

        if (request.getType() == 1) {
            installTask = new BundleInstallTask(context, request, ServiceProvider.getInstance().getNavigationEngine(), listener);
            installTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request.getText(), "install_from_assets");

        } else if (request.getType() == 2) {
            installTask = new BundleInstallTask(context, request, ServiceProvider.getInstance().getNavigationEngine(), listener);
            installTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request.getExtra(), "install_from_file");

        } else if (request.getType() == 3) {
            downloadAndInstall(context, request, listener);

        } else {
            throw new UnsupportedOperationException("Unsupported: " + request.getType());
        }
    }

    /**
     * Scans the "files" array once. For ndd, beacons, map, route and meta, only the first matching
     * entry is used because of the null checks. The style path has no null check, so the last
     * "default" style wins. JSON and null-pointer errors are rethrown as
     * MalformedOfflineBundleException.
     */
    private static OfflineBundle.BundleUris parseManifest(JSONObject json) throws MalformedOfflineBundleException {
        try {
            OfflineBundle.BundleUris data = new OfflineBundle.BundleUris();
            JSONArray tileDataInfo = json.getJSONArray("files");

            String filestoreStyleName = null;
            String bundleId = null;
            String nddUri = null;
            String beaconsUri = null;
            String tilesUri = null;
            String mapRouteDataUri = null;
            String metaDataUri = null;
            for (int i = 0; i < tileDataInfo.length(); i++) {
                JSONObject fileData = tileDataInfo.getJSONObject(i);

                String type = fileData.getString("type");
                if (type.contains("style")) {
                    String styleName = fileData.getString("file_name");
                    if (styleName.contains("default")) {
                        filestoreStyleName = FileServices.getFileStore().entryFile(fileData.getString("file_name")).getAbsolutePath();
                    }
                }

                if (bundleId == null) {
                    // The bundle id comes from the first entry's URL, whatever its type.
                    bundleId = extractBundleId(fileData.getString("url"));
                }

                if (nddUri == null && type.equals("ndd")) {
                    nddUri = parentDirectory(fileData.getString("url"));
                }
                if (beaconsUri == null && type.equals("beacons")) {
                    beaconsUri = parentDirectory(fileData.getString("url"));
                }
                if (tilesUri == null && type.equals("map")) {
                    // Keeps the text before "/vector-tiles/", so "base/vector-tiles/1/2.pbf"
                    // becomes "base". It is null when the marker is absent.
                    tilesUri = vectorTilesBase(fileData.getString("url"));
                }
                if (mapRouteDataUri == null && type.equals("route")) {
                    mapRouteDataUri = parentDirectory(fileData.getString("url"));
                }
                if (metaDataUri == null && type.contains("meta")) {
                    metaDataUri = parentDirectory(fileData.getString("url"));
                }
            }
            data.bundleName = filestoreStyleName;
            data.region = bundleId;
            data.positioningNddUri = nddUri;
            data.positioningBeaconsUri = beaconsUri;
            data.mapDataUri = tilesUri;
            data.mapRouteDataUri = mapRouteDataUri;
            data.metaDataUri = metaDataUri;
            return data;

        } catch (JSONException e) {
            throw new MalformedOfflineBundleException("Error while parsing Manifest JSON", e);
        } catch (NullPointerException e) {
            throw new MalformedOfflineBundleException("Malformed OfflineBundle data", e);
        }
    }

    @Override
    public boolean uninstall() {
        // Removes an installed bundle when a manifest exists and returns whether anything was
        // removed.
        File manifest = findManifest();
        if (manifest != null) {
            Logger.write("[ CACHE ]", "uninstall OfflineBundle");
            try {
                JSONObject json = ResourceLoader.readJsonObject(manifest);
                JSONArray files = json.getJSONArray("files");
                for (int i = 0; i < files.length(); i++) {
                    JSONObject file = files.getJSONObject(i);
                    // Every entry is marked stale, including the tile and style entries that the
                    // next check keeps in place.
                    FileServices.getFileStore().markStale(file.getString("url"));
                    final String uriStr = file.getString("url");
                    // Tile and style files are not removed one by one here; their whole entries
                    // are removed after the loop.
                    if (uriStr.contains("vector-tiles") || uriStr.contains("world-tiles") || uriStr.contains("style")) {
                        continue;
                    } else {
                        String fileName = file.getString("file_name");
                        // A file name that resolves outside the store root is logged and left
                        // alone.
                        if (isInsideDirectory(FileServices.getFileStore().getRootDir().getAbsolutePath(), fileName)) {
                            FileServices.getFileStore().removeEntry(fileName);
                        } else {
                            Logger.logError("file not handled: " + fileName);
                        }
                    }
                }
                // The manifest is deleted only after the loop. A JSONException partway through
                // returns false and leaves the manifest in place, so findManifest() still reports
                // a bundle.
                FileServices.getFileStore().deleteFile(manifest);
                FileServices.getFileStore().removeEntry("vector-tiles");
                FileServices.getFileStore().removeEntry("world-tiles");
                FileServices.getFileStore().removeEntry("style");
                FileServices.getFileStore().removeEntry("version.txt");
                FileServices.getFileStore().removeEntry("updates");
                // Turns off the flag that installFiles sets on at the end of an uncancelled
                // install.
                IndoorData.setLegacyEnabled(false);
                FileServices.getFileStore().removeEntry("sp_offline_data.sff");
                return true;

            } catch (JSONException e) {
                Logger.logException(e);
                return false;
            }
        }
        return false;
    }

    private static String vectorTilesBase(String mapDataUri) {
        if (mapDataUri.contains("/vector-tiles/")) {
            return mapDataUri.substring(0, mapDataUri.indexOf("/vector-tiles/"));
        }
        return null;
    }

    /**
     * Returns the text between the first and second dot, so "x.abc.json" gives "abc".
     */
    private static String extractBundleId(String fileUri) {
        int start_index = fileUri.indexOf(".") + 1;
        int end_index = fileUri.indexOf(".", start_index);
        return fileUri.substring(start_index, end_index);
    }

    /**
     * Runs one install off the UI thread. bundle and error are set by installFromSource,
     * usingCache marks that a manifest already existed, and complete marks that the basic files
     * were registered and the listener was told.
     */
    private static class BundleInstallTask extends AsyncTask<String, Integer, Void> {
        private OfflineBundle.BundleUris bundle;
        private final WeakReference<Context> contextRef;
        private final Target request;
        private final LoadCallback listener;
        private String error = null;
        private String sourceName = null;
        private boolean complete = false;
        private boolean usingCache = false;
        private final EventSink downloader;

        /**
         * Same as a plain registration, except the navigation engine starts an update with the
         * file before the store entry is written. An unparsable timestamp falls back to the
         * current time.
         */
        private static void addRouteFile(Context context, JSONObject fileData) throws JSONException {
            String bundleName = fileData.getString("file_name");
            final String bundleHash = fileData.getString("etag");
            final String uriStr = fileData.getString("url");
            final String timestampStr = fileData.getString("timestamp");
            long fileTimestamp = SdkUtils.parseLongOr(timestampStr, System.currentTimeMillis());

            File file = FileServices.getFileStore().entryFile(bundleName);
            ServiceHolder.getEngine().startUpdate(file);

            FileServices.getFileStore().storeEntry(uriStr, file, bundleHash, fileTimestamp, System.currentTimeMillis());
            Logger.write("[ CACHE ]", "added: " + uriStr + ", " + FileUtils.formatFileSize(context, file));
        }

        /**
         * Registers the file under its URL, etag and manifest timestamp. An unparsable timestamp
         * falls back to the current time.
         */
        private static void addRssiFile(Context context, JSONObject fileData) throws JSONException {
            String bundleName = fileData.getString("file_name");
            final String bundleHash = fileData.getString("etag");
            final String uriStr = fileData.getString("url");
            final String timestampStr = fileData.getString("timestamp");
            long fileTimestamp = SdkUtils.parseLongOr(timestampStr, System.currentTimeMillis());

            File file = FileServices.getFileStore().entryFile(bundleName);

            FileServices.getFileStore().storeEntry(uriStr, file, bundleHash, fileTimestamp, System.currentTimeMillis());
            Logger.write("[ CACHE ]", "added: " + uriStr + ", " + FileUtils.formatFileSize(context, file));
        }

        @Override
        protected Void doInBackground(String... params) {
            final Context context = contextRef.get().getApplicationContext();
            this.sourceName = params[0];
            final String installMethod = params[1];

            File manifestFile = findManifest();
            // An existing manifest skips extraction and registration entirely, and onPostExecute
            // then calls onFinish().
            if (manifestFile != null) {
                Logger.logOrBuffer("[ CACHE ]", "using OfflineBundle: " + this.sourceName);
                usingCache = true;

            } else {
                // Both flags are true only for asset installs: the asset is copied into the store
                // and its copy is deleted after extraction. A file install keeps its source file.
                final boolean fromBundle = installMethod.equals("install_from_assets");
                final boolean deleteAfter = installMethod.equals("install_from_assets");
                installFromSource(context, this.sourceName, fromBundle, deleteAfter);
            }

            // Tracking is switched off whether the install succeeded or set error.
            PositionTracker.getInstance().setTracking(false);
            return null;
        }

        private BundleInstallTask(Context context, Target request, EventSink downloader, LoadCallback listener) {
            this.contextRef = new WeakReference<>(context);
            this.request = request;
            this.downloader = downloader;
            this.listener = listener;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (listener != null) {
                if (error == null) {
                    if (usingCache) {
                        listener.onFinish();
                    } else {
                        OfflineBundle offline = OfflineBundle.create(request, bundle);
                        if (!complete) {
                            listener.onCancel();
                        }
                        listener.onBundleReady(offline);
                    }
                } else {
                    listener.onError(error);
                }
            }
        }

        /**
         * Reports progress 0 at the start and 100 only after every step succeeds. A caught
         * exception stores its message in error and skips the remaining steps.
         */
        private void installFromSource(Context context, String bundleName, boolean fromBundle, boolean deleteAfter) {
            try {
                publishProgress(0);

                if (fromBundle) {
                    FileUtils.copyAsset(context, bundleName);
                }

                File bundle = FileServices.getFileStore().entryFile(bundleName);
                Logger.write("[ CACHE ]", "install: " + bundleName + ", size: " + FileUtils.formatFileSize(context, bundle));

                ZipFile zipFile = new ZipFile(bundle);
                String rootPath = FileServices.getFileStore().getRootDir().getAbsolutePath();
                // All entries are checked before extraction starts, so a single entry resolving
                // outside the root aborts with nothing extracted.
                for (Object header : zipFile.getFileHeaders()) {
                    String entryName = ((FileHeader) header).getFileName();
                    if (!isInsideDirectory(rootPath, entryName)) {
                        throw new ZipException("invalid zip entry: " + entryName);
                    }
                }
                zipFile.extractAll(rootPath);

                // The manifest is read from the freshly extracted files.
                JSONObject manifest = ResourceLoader.readJsonObject(findManifest());
                installFiles(manifest);
                if (deleteAfter) {
                    FileUtils.delete(bundle);
                }

                // The manifest is parsed after its files are registered.
                this.bundle = parseManifest(manifest);

                publishProgress(100);

            } catch (ZipException | JSONException | NullPointerException | MalformedOfflineBundleException e) {
                Logger.logException(e);
                this.error = e.getLocalizedMessage();
            }
        }

        /**
         * These listener calls run on the background thread, since this is called from
         * doInBackground.
         */
        private void installFiles(JSONObject json) throws JSONException, NullPointerException {
            publishProgress(3);
            if (isCancelled()) {
                return;
            }

            // Every return after this point except the last must be paired with clearAll, which ends the batch.
            // onCancelled calls it for cancelled runs.
            FileServices.getFileStore().purgeExpired();

            JSONArray files = json.getJSONArray("files");

            // basic files are registered first, the others after them
            JSONArray basicList = new JSONArray();
            JSONArray lowPriorityList = new JSONArray();

            /* loop #1 */
            String startFloor = null;
            // Default style, meta, map and config files go into the basic group, while ndd, route,
            // rssi_corrections and beacons files go into the low-priority group. Entries of any
            // other type are ignored.
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                String type = file.getString("type");
                if (type.contains("style") && file.getString("file_name").contains("default")) {
                    basicList.put(file);
                } else if (type.equals("ndd")) {
                    lowPriorityList.put(file);
                } else if (type.equals("route")) {
                    lowPriorityList.put(file);
                } else if (type.startsWith("meta")) {
                    basicList.put(file);
                } else if (type.equals("map")) {
                    basicList.put(file);
                } else if (type.equals("rssi_corrections")) {
                    lowPriorityList.put(file);
                } else if (type.equals("beacons")) {
                    lowPriorityList.put(file);
                } else if (type.equals("config")) {
                    basicList.put(file);
                    // The config file's name is remembered and later passed to onWarning() instead
                    // of calling onComplete().
                    startFloor = file.getString("file_name");
                }

                if (isCancelled()) {
                    return;
                }
            }

            /* loop #2: basic files, including assets data */
            registerFiles(basicList);

            PositionTracker.getInstance().setTracking(false);

            if (listener != null) {
                if (startFloor != null) {
                    listener.onWarning(startFloor);
                } else {
                    listener.onComplete();
                }
                // complete is set only when a listener exists, right after it has been told the
                // basic files are ready.
                complete = true;
            }

            /* loop #3 */
            registerFiles(lowPriorityList);

            // Runs after the low-priority files are registered, even when registerFiles stopped
            // early on cancellation.
            FileServices.getFileStore().clearAll();

            if (isCancelled()) {
                return;
            }
            // Reached only when the task was not cancelled.
            IndoorData.setLegacyEnabled(true);
        }

        /**
         * Cancellation is checked after each file, so a cancelled run stops between files, never
         * within one.
         */
        private void registerFiles(JSONArray list) throws JSONException {
            final Context context = contextRef.get().getApplicationContext();

            for (int i = 0; i < list.length(); i++) {
                JSONObject file = list.getJSONObject(i);
                String type = file.getString("type");
                // A style file is registered only when its name contains "default.json", which is
                // narrower than the "default" check used to place it in the basic group.
                if (type.contains("style") && file.getString("file_name").contains("default.json")) {
                    addFile(context, file, true);
                } else if (type.equals("ndd")) {
                    addFile(context, file, true);
                } else if (type.equals("route")) {
                    addRouteFile(context, file);
                } else if (type.startsWith("meta")) {
                    addMetaFile(context, file);
                } else if (type.equals("map")) {
                    addFile(context, file, false);
                } else if (type.equals("rssi_corrections")) {
                    addRssiFile(context, file);
                } else if (type.equals("beacons")) {
                    addBeaconFile(context, downloader, file);
                } else if (type.equals("config")) {
                    addFile(context, file, true);
                }

                if (isCancelled()) {
                    return;
                }
            }
        }

        /**
         * An unparsable timestamp falls back to one day before now, unlike the other registration
         * helpers, which use the current time.
         */
        private static void addFile(Context context, JSONObject fileData, boolean logAdded) throws JSONException {
            String bundleName = fileData.getString("file_name");
            final String bundleHash = fileData.getString("etag");
            final String uriStr = fileData.getString("url");
            final String timestampStr = fileData.getString("timestamp");
            long fileTimestamp = SdkUtils.parseLongOr(timestampStr, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));

            File file = FileServices.getFileStore().entryFile(bundleName);

            FileServices.getFileStore().storeEntry(uriStr, file, bundleHash, fileTimestamp, System.currentTimeMillis());
            if (logAdded) {
                Logger.write("[ CACHE ]", "added: " + uriStr + ", " + FileUtils.formatFileSize(context, file));
            }
        }

        private static void addMetaFile(Context context, JSONObject fileData) throws JSONException {
            String bundleName = fileData.getString("file_name");
            File file = FileServices.getFileStore().entryFile(bundleName);
            addFileByName(context, file, fileData);
        }

        /**
         * Only pois.json, buildings.json and assets.json are registered. Any other meta file name
         * is logged and skipped without a store entry.
         */
        private static void addFileByName(Context context, File file, JSONObject fileData) throws JSONException {
            String fileName = file.getName();
            if (fileName.equals("pois.json")) {
                registerCacheEntry(file, fileData);

            } else if (fileName.equals("buildings.json")) {
                registerCacheEntry(file, fileData);

            } else if (fileName.equals("assets.json")) {
                registerCacheEntry(file, fileData);

            } else {
                Logger.logError("file not handled: " + fileName);
                return;
            }
            Logger.write("[ CACHE ]", "added: " + fileData.getString("url") + ", " + FileUtils.formatFileSize(context, file));
        }

        private static void registerCacheEntry(File file, JSONObject fileData) throws JSONException {
            String bundleHash = fileData.getString("etag");
            String uriStr = fileData.getString("url");
            String timestampStr = fileData.getString("timestamp");
            long fileTimestamp = SdkUtils.parseLongOr(timestampStr, System.currentTimeMillis());

            FileServices.getFileStore().storeEntry(uriStr, file, bundleHash, fileTimestamp, System.currentTimeMillis());
        }

        /**
         * A listed file that is missing on disk is logged and not registered. An existing one is
         * first passed to the downloader's logFileCallback with null, then stored.
         */
        private static void addBeaconFile(Context context, EventSink downloader, JSONObject fileData) throws JSONException {
            String bundleName = fileData.getString("file_name");
            final String bundleHash = fileData.getString("etag");
            final String uriStr = fileData.getString("url");
            final String timestampStr = fileData.getString("timestamp");
            long fileTimestamp = SdkUtils.parseLongOr(timestampStr, System.currentTimeMillis());

            File file = FileServices.getFileStore().entryFile(bundleName);
            if (file.exists()) {
                downloader.logFileCallback(file, null);
                FileServices.getFileStore().storeEntry(uriStr, file, bundleHash, fileTimestamp, System.currentTimeMillis());
                Logger.write("[ CACHE ]", "added: " + uriStr + ", " + FileUtils.formatFileSize(context, file));
            } else {
                Logger.logError("file was listed in manifest but does not really exist: " + bundleName);
            }
        }

        @Override
        protected void onCancelled(Void v) {
            // Closes the batch that installFiles opened, because a cancelled task never reaches
            // its own clearAll call.
            FileServices.getFileStore().clearAll();
        }
    }
}
