/*
 * Downloads NDD files named by URIs that the event sink reports, and tells listeners once a file
 * is ready. A main-thread Handler reruns a refresh task that polls beacon results and, when ready,
 * asks for nearby beacons. URIs from onStrings are sorted by prefix, and then either an NDD is
 * downloaded directly or beacons are resolved first. The state field gates this loop and also
 * picks the retry delay. While it is REQUESTING, new URIs are ignored and the task stops
 * requeueing until a callback calls scheduleCheck.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Download NDD if needed.
 */
final class NddManager extends SdkCallbackAdapter {

    private static final int STATE_INIT = 0, STATE_REQUESTING = 1, STATE_READY = 2, STATE_ERROR = 3;

    private int state = STATE_INIT;
    private Context context;
    private Handler handler = new Handler(Looper.getMainLooper());
    private String currentBuilding = "no-building";
    private Set<SdkCallbackAdapter> listeners = new LinkedHashSet<>();
    /**
     * When false, the refresh task only polls and never requests nearby beacons; start sets it
     * from the debug flags.
     */
    private boolean ready = false;

    NddManager(Context context) {
        this.context = context;
    }

    /**
     * Worked values: INIT 1 s, READY 5 s, ERROR 10 s, REQUESTING 20 s.
     */
    private long getRetryDelay() {
        // backoff if necessary:
        long delay = 10_000;
        switch (state) {
            case STATE_INIT:
                delay = 1_000;
                break;
            case STATE_REQUESTING:
                delay = 20_000;
                break;
            case STATE_READY:
                delay = 5_000;
                break;
            case STATE_ERROR:
                // backoff
                break;
        }
        return delay;
    }

    /**
     * Holds the manager weakly, so a task still queued on the handler does not keep it reachable;
     * once the manager is collected, the task does nothing.
     */
    private static class RefreshTask implements Runnable {

        private final WeakReference<NddManager> ref;

        private RefreshTask(NddManager manager) {
            ref = new WeakReference<>(manager);
        }

        @Override
        public void run() {
            if (ref.get() != null) {
                if (BluetoothHelper.isBluetoothEnabled()) {
                    BeaconFacade.getEventSink().pollResults();
                    // While a request is in flight the task does not requeue itself, so polling
                    // pauses until a callback calls scheduleCheck.
                    if (ref.get().state != STATE_REQUESTING) {
                        ref.get().schedule(this);
                    }

                    if (ref.get().ready) {
                        BeaconFacade.getEventSink().requestNearbyBeacons(ref.get());
                    }
                } else {
                    // With Bluetooth off, nothing is polled, but the check is retried after the
                    // usual delay.
                    ref.get().schedule(this);
                }
            }
        }
    }

    private void scheduleCheck() {
        schedule(new RefreshTask(this));
    }

    /**
     * Drops every pending task and posted callback on the handler and unregisters from the event
     * sink.
     */
    void stop() {
        handler.removeCallbacksAndMessages(null);
        BeaconFacade.getEventSink().removeCallback(this);
    }

    /**
     * Any data: URI wins, and only the first one is used, with the prefix cut off to form the NDD
     * id. Otherwise u: URIs are resolved, or else e: URIs. Other prefixes are ignored, and if none
     * of the three appear, the state is unchanged. Example: {"e:x","data:abc"} requests NDD "abc".
     */
    private void handleUris(String[] uris) {
        LinkedList<String> dataUris = new LinkedList<>();
        LinkedList<String> eUris = new LinkedList<>();
        LinkedList<String> uUris = new LinkedList<>();

        for (String uri : uris) {
            if (uri.startsWith("e:")) {
                eUris.add(uri);
            } else if (uri.startsWith("u:")) {
                uUris.add(uri);
            } else if (uri.startsWith("data:")) {
                dataUris.add(uri);
            }
        }

        if (dataUris.isEmpty() && eUris.isEmpty() && uUris.isEmpty()) {
            return;
        }

        if (!dataUris.isEmpty()) {
            state = STATE_REQUESTING;
            requestNdd(context, dataUris.getFirst().substring("data:".length()));
        } else if (!uUris.isEmpty()) {
            state = STATE_REQUESTING;
            resolveBeacons(context, uUris, false);
        } else if (!eUris.isEmpty()) {
            state = STATE_REQUESTING;
            resolveBeacons(context, eUris, true);
        }
    }

    /**
     * Backed by a LinkedHashSet, so listeners are called in insertion order and adding one twice
     * has no effect.
     */
    void addListener(SdkCallbackAdapter listener) {
        listeners.add(listener);
    }

    String getCurrentBuilding() {
        return currentBuilding;
    }

    /**
     * Resets to INIT, so the first check runs after 1 s, then registers with the event sink.
     */
    void start(SdkConfig config) {
        ready = FlagUtils.hasVpsTags(config.getDebugFlags());
        state = STATE_INIT;
        scheduleCheck();
        BeaconFacade.getEventSink().addCallback(this);
    }

    /**
     * Clears all pending handler work first, so each call replaces the queued refresh instead of
     * adding another.
     */
    private void schedule(Runnable runnable) {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(runnable, getRetryDelay());
    }

    @Override
    public void onStrings(String[] strings) {
        // URIs reported while a request is in flight are dropped.
        if (state != STATE_REQUESTING) {
            handleUris(strings);
        }
    }

    /**
     * Only the first URI in the list is downloaded. On success the file and that URI are logged to
     * the sink, and the state is left as it is here.
     */
    private void resolveBeacons(final Context context, final LinkedList<String> uris, final boolean isSetup) {
        if (uris.isEmpty()) {
            return;
        }
        final String firstUri = uris.getFirst();
        final String beacon = firstUri;
        FileServices.downloadByName(beacon, new ResultCallback2<File>() {
            @Override
            public void onSuccess(Marker2 task, File file) {
                EventSink sink = BeaconFacade.getEventSink();
                if (sink.isActive()) {
                    sink.logFileCallback(file, (SdkCallbackAdapter) null);
                    sink.logString(beacon);
                }
            }

            @Override
            public void onError(Marker2 task, QueryException exception) {
                EventSink sink = BeaconFacade.getEventSink();
                if (sink.isActive()) {
                    int code = exception.getErrorCode();
                    // For codes 101 and 107, a cache entry is written that expires one hour
                    // (1000*60*60 = 3,600,000 ms) from now. A u: URI maps to an empty value, and
                    // an e: URI maps to a placeholder u: value.
                    if (code == 101 || code == 107) {
                        if (beacon.startsWith("u:")) {
                            sink.logTimed(beacon, "", System.currentTimeMillis() + 1000 * 60 * 60);
                        } else if (beacon.startsWith("e:")) {
                            // create fake entry that will not match
                            sink.logPair(beacon, "u:af774f3518299426a456:000000000000", System.currentTimeMillis() + 1000 * 60 * 60);
                        }
                    } else if (code == 100 && isSetup) {
                        Logger.logError("failed to resolve beacons. If you are using OfflineBundle, check if sqlite contains: " + uris);
                    } else {
                        Logger.logError("failed to resolve beacons: " + uris + ", " + exception);
                    }

                    // Without a loaded building the loop goes back to INIT with a 1 s retry;
                    // otherwise it becomes READY with a 5 s retry.
                    if (currentBuilding.equals("no-building")) {
                        state = STATE_INIT;
                    } else {
                        state = STATE_READY;
                    }
                    scheduleCheck();
                }
            }
        });
    }

    @Override
    public void onMessage(final String s) {
        requestNdd(context, s);
    }

    /**
     * Both callbacks check sink.isActive first, so results that arrive while the sink is inactive
     * are ignored and leave the state unchanged.
     */
    private void requestNdd(Context context, String nddId) {
        Logger.write("[  NDD  ]", "NDD requested: " + nddId);
        FileServices.downloadNdd(nddId, new ResultCallback2<File>() {
            @Override
            public void onSuccess(Marker2 task, File file) {
                EventSink sink = BeaconFacade.getEventSink();
                if (sink.isActive()) {
                    Logger.write("[  NDD  ]", "NDD available: " + SdkUtils.shortPath(file));
                    sink.logFile(file, nddId);
                }
            }

            @Override
            public void onError(Marker2 task, QueryException exception) {
                EventSink sink = BeaconFacade.getEventSink();
                if (sink.isActive()) {
                    Logger.logError("NDD request failed: " + nddId + ", " + exception);
                    state = STATE_ERROR;
                    scheduleCheck();
                }
            }
        });

        // Sent as soon as the download is started, without waiting for its outcome.
        Intent intent1 = new Intent("com.fenrelio.sdk.STATUS_LOCATION_NDD_DOWNLOAD_STARTED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);
    }

    @Override
    public void onFile(final File file, final String token) {
        // Set on the guide's thread, before it computes a position from this NDD.
        currentBuilding = token;
        // The rest runs on the main looper; moving to READY restarts the 5 s refresh loop before
        // listeners are told.
        handler.post(() -> {
            Logger.write("[  NDD  ]", "NDD ready: " + SdkUtils.shortPath(file));
            state = STATE_READY;
            scheduleCheck();
            for (SdkCallbackAdapter listener : listeners) {
                listener.onFile(file, token);
            }
            Intent intent1 = new Intent("com.fenrelio.sdk.STATUS_LOCATION_NDD_DOWNLOAD_FINISHED");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);
        });
    }

    @Override
    public void onError(final String token, final Throwable cause) {
        // Unlike onFile, this runs on the caller's thread. The cached file is dropped: token "b1"
        // removes "b1.ndd", formatted with Locale.US. The building then resets, and the ERROR
        // state retries after 10 s.
        Logger.logError("Failed to load NDD: " + token + ", " + cause);
        CacheStorage store = FileServices.getFileStore();
        store.removeEntry(String.format(Locale.US, "%s.ndd", token));
        currentBuilding = "no-building";
        state = STATE_ERROR;
        scheduleCheck();
        for (SdkCallbackAdapter listener : listeners) {
            listener.onError(token, cause);
        }
    }

    @Override
    public void onList(List<String> uris) {
        // Builds, for example, " [a,b]" from ["a","b"]; the text only goes to the debug log.
        StringBuffer buffer = new StringBuffer(" [");
        for (String uri : uris) {
            buffer.append(uri);
            if (uris.get(uris.size() - 1) != uri) {
                buffer.append(",");
            }
        }
        Logger.logDebug("nearby beacons: " + buffer.append("]").toString());
    }
}
