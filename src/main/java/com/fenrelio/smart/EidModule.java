/*
 * Keeps cached EID archives for indoor buildings current, then tells ServiceProvider whether
 * buildings have them. onConfigure starts the chain only when indoor is enabled. A buildings query
 * yields building refs, every uncached three-day archive date up to 30 days ahead becomes a
 * download task, and the tasks for one date go first as forced. When the downloader invokes its
 * listener, the available-EID ids are fetched once, checked through the navigation engine, and the
 * result reaches ServiceProvider.initialize on the main looper. The full task list follows 30 s
 * later; onPause may repeat the chain, and onStop and onRelease drop pending posts.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;

import com.fenrelio.smart.MetaQuery.MetaQueryBuilder;
import com.fenrelio.smart.MetaQuery.QueryType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

class EidModule extends ServiceModule {
    private Context appContext = null;
    /**
     * Main-looper handler for the delayed bulk download and for the initialize call; clearing it
     * in onStop and onRelease drops both kinds of post.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private SdkConfig config = null;

    private EidDownloader downloader;
    /**
     * Set in checkMissingEids to true when fewer ids are missing than exist; while it is true,
     * onPause skips the re-download.
     */
    private boolean hasMissingEids = false;
    /**
     * Null until the available-ids query answers; after that, loadEids reuses the list instead of
     * querying again.
     */
    private List<String> eidBuildingIds = null;

    @Override
    protected void onInitialize(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    protected void onConfigure(Context context, SdkConfig config) {
        if (config.isIndoorEnabled()) {
            this.config = config;
            this.downloader = new EidDownloader(context, config);
            downloadEids(config);
        }
    }

    @Override
    protected void onStop() {
        handler.removeCallbacksAndMessages(null);
        // The delayed bulk-download runnable checks this field, and onPause requires it, so
        // nulling it stops both from doing more work.
        downloader = null;
    }

    @Override
    protected void onPause() {
        if (downloader != null && !hasMissingEids) {
            downloadEids(config);
        }
    }

    @Override
    protected void onRelease(Context context) {
        handler.removeCallbacksAndMessages(null);
        if (downloader != null) {
            downloader.cancelAll();
        }
    }

    private void downloadEids(SdkConfig config) {
        MapRuntime.executeQuery(new MetaQueryBuilder(appContext, QueryType.BUILDINGS)
                .setKey("BUILDINGS/EIDS")
                .build(),
                new MapRuntime.ResultCallback() {
                    @Override
                    public void onResult(ApiResponseItem result) {
                        scheduleDownloads(config, result);
                        // Unregisters this callback after its first result, making it one-shot.
                        MapRuntime.removeCallback(this);
                    }
                });
    }

    private void scheduleDownloads(SdkConfig config, ApiResponseItem result) {
        Calendar cal = Calendar.getInstance();
        // Download horizon: archive dates up to 30 days from now.
        cal.add(Calendar.DAY_OF_YEAR, 30);
        final List<EidDownloader.DownloadTask> list = new ArrayList<>();
        List<IndoorPlace> buildings = result.getItemsCopy();
        for (IndoorPlace b : buildings) {
            list.addAll(buildDownloads(config, b.getBuildingRef(), cal.getTime()));
        }

        // Nothing left to fetch, so it goes straight to checking which buildings have EIDs.
        if (list.isEmpty()) {
            Logger.write("[  EID  ]", "all EID downloaded");
            loadEids();
        } else if (downloader != null) {
            // All forced tasks share the first task's date, so that one date is fetched for every
            // building before the rest.
            final List<EidDownloader.DownloadTask> forcedItems = distinctByDate(list);
            downloader.setListener(() -> {
                loadEids();
                // The bulk download of the whole list, forced tasks included, waits 30 s after the
                // first check, and then the listener is detached.
                handler.postDelayed(() -> {

                    // Only if the downloader hasn't been cleared meanwhile
                    if (downloader != null) {
                        downloader.downloadAll(list);
                        downloader.setListener(null);
                    }
                }, 30000);
            });
            downloader.downloadAll(forcedItems);
        }
    }

    private static List<EidDownloader.DownloadTask> buildDownloads(SdkConfig config, String buildingId, Date maxDate) {
        List<EidDownloader.DownloadTask> list = new ArrayList<>();
        List<Date> dates = sampleDates(maxDate);
        for (Date date : dates) {
            // The formatted date goes into the archive URI, whose string also serves as the cache
            // key checked below.
            String dateStr = (String) DateFormat.format("yyyyMMddT000000Z", date.getTime());
            Uri uri = EidDownloader.buildZipUri(config.getPoisUri(), buildingId, dateStr);
            String fileName = uri.toString();
            // A task is built only when the file store has no entry for that URI.
            boolean existsInCache = FileServices.getFileStore().entryPath(fileName) != null;
            if (!existsInCache) {
                list.add(new EidDownloader.DownloadTask(uri, buildingId, date));
            }
        }
        return list;
    }
    private static List<Date> sampleDates(Date maxDate) {
        long currentTime = System.currentTimeMillis() / 1000;
        // Whole days since the Unix epoch.
        int dayNumber = Long.valueOf(currentTime / 60 / 60 / 24).intValue();
        // Start of the current three-day block, in seconds
        long timepoint3DaysOldTimestamp = dayNumber / 3 * 3 * 60 * 60 * 24;
        long latestTimestamp = maxDate.getTime() / 1000;
        List<Date> dates = new ArrayList<>();
        long timestamp = timepoint3DaysOldTimestamp;
        // Example: day number 20000 gives block start day 19998. With the horizon at day 20030
        // plus part of a day, the dates run 19998, 20001, up to 20028, eleven in all, each at the
        // start of a UTC day.
        while (timestamp <= latestTimestamp) {
            dates.add(new Date(timestamp * 1000));
            timestamp = timestamp + 3 * 24 * 60 * 60;
        }
        return dates;
    }

    private static List<EidDownloader.DownloadTask> distinctByDate(List<EidDownloader.DownloadTask> list) {
        List<EidDownloader.DownloadTask> forcedItems = new ArrayList<>();
        for (EidDownloader.DownloadTask downloadTask : list) {
            // The first task always qualifies and fixes the date; later tasks pass only when their
            // date is equal to it.
            if (isEmptyOrDateMatch(forcedItems, downloadTask)) {
                downloadTask.setForced(true);
                forcedItems.add(downloadTask);
            }
        }
        return forcedItems;
    }

    private static boolean isEmptyOrDateMatch(List<EidDownloader.DownloadTask> forcedItems, EidDownloader.DownloadTask downloadTask) {
        if (forcedItems.isEmpty()) {
            return true;
        }
        for (EidDownloader.DownloadTask forcedItem : forcedItems) {
            if (forcedItem.getDate().compareTo(downloadTask.getDate()) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on every downloader signal; the available-ids query runs only the first time.
     */
    private void loadEids() {
        if (eidBuildingIds == null) {
            requestAvailableEids();
        } else {
            checkMissingEids();
        }
    }

    private void requestAvailableEids() {
        MapRuntime.executeQuery(new MetaQueryBuilder(appContext, QueryType.BUILDINGS)
                .setKey("BUILDINGS/EIDS/AVAILABLE")
                .build(),
                new MapRuntime.ResultCallback() {
                    @Override
                    public void onResult(ApiResponseItem result) {
                        eidBuildingIds = extractIds(result.getItemsCopy());
                        checkMissingEids();
                        MapRuntime.removeCallback(this);
                    }
                });
    }

    private void checkMissingEids() {
        // Checks every known id at the current time through the navigation engine.
        checkEids(eidBuildingIds, new Date(), new EidCallback() {
            @Override
            public void onMissingEids(List<String> missing) {
                if (!missing.isEmpty()) {
                    Logger.write("[  EID  ]", "buildings without EID: " + missing);
                }
                // Posted to the main looper so that the field update and initialize run there.
                handler.post(() -> {
                    // With 4 ids and 1 missing this is true; with every id missing, or with no
                    // ids, it is false.
                    hasMissingEids = missing.size() != eidBuildingIds.size();
                    ServiceProvider.getInstance().initialize(appContext, hasMissingEids);
                });
            }
        });
    }

    private static List<String> extractIds(List<IndoorPlace> items) {
        List<String> ids = new ArrayList<>();
        for (IndoorPlace b : items) {
            ids.add(b.getId());
        }
        return ids;
    }

    private interface EidCallback {
        /**
         * Default no-op, so an implementation overrides only what it needs.
         */
        default void onMissingEids(List<String> eids) {}
    }

    /**
     * Reports once, after the callback for every id in the list has arrived. An empty list reports
     * at once.
     */
    private static void checkEids(List<String> ids, Date atDate, EidCallback callback) {
        final List<String> missing = new ArrayList<>();
        // A single-element array lets the anonymous callbacks decrement a shared count.
        final int[] pending = {ids.size()};
        if (ids.isEmpty()) {
            callback.onMissingEids(missing);
            return;
        }
        for (String id : ids) {
            ServiceProvider.getInstance().getNavigationEngine().logTimedCallback(id, atDate.getTime(), new SdkCallbackAdapter() {
                @Override
                public void onToggle(boolean toggle) {
                    boolean lastId;
                    // The lock on the shared list guards both the add and the decrement, so only
                    // one callback sees the count reach zero and reports.
                    synchronized (missing) {
                        if (!toggle) {
                            missing.add(id);
                        }
                        lastId = --pending[0] == 0;
                    }
                    if (lastId) {
                        callback.onMissingEids(missing);
                    }
                }
            });
        }
    }
}
