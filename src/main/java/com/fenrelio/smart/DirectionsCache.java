/*
 * Keeps a native route manager open for directions, reloads its route file in the background, and
 * holds back directions requests while a reload runs. requestDirections checks the all-routes file
 * in the file cache. It runs the request at once, or, when an update is ready, queues the request,
 * applies the update and starts a task. That task clears and refills the manager's tiles under the
 * cache's monitor, then runs the queued requests on the main thread. release takes the same
 * monitor, so a reload and the freeing of the native manager never overlap.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenrelio.sdk.common.internal.NativeLogger;
import com.fenrelio.sdk.internal.jni.DirectionsBridge;
import com.fenrelio.sdk.internal.jni.DirectionsManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds the native route database, updates it in the background and queues directions
 * requests while an update is running.
 */
final class DirectionsCache {

    /**
     * Created in the constructor and freed in release, after which it is null; every directions
     * request and tile change goes through it.
     */
    private @Nullable DirectionsManager routeDb = null;
    /**
     * Non-null while an update task is in flight; startUpdate uses it to allow one task at a time,
     * and flushPending resets it.
     */
    private @Nullable RouteDbUpdateTask updateTask = null;
    /**
     * Copy-on-write, so flushPending and removeRequestsFor iterate over a snapshot while entries
     * are removed. PendingRequest has no equals of its own, so two entries for the same request
     * can both be queued.
     */
    private Set<PendingRequest> pendingRequests = new CopyOnWriteArraySet<>();
    /**
     * The handle is passed to the native manager; release treats a null logger as already
     * released.
     */
    private NativeLogger nativeLogger = new NativeLogger();

    DirectionsCache() {
        // Opens the manager on the "routes.db" entry of the file store and passes it the current
        // time.
        routeDb = DirectionsBridge.initDirectionsManager(
                DirectionsBridge.createDirectionsManager(),
                FileServices.getFileStore().entryFile("routes.db").getAbsolutePath(),
                System.currentTimeMillis(),
                nativeLogger.get());
    }

    /**
     * Runs on the main thread from onPostExecute once an update finishes. Queued requests run in
     * insertion order against the manager they captured, then the queue is emptied and updateTask
     * cleared so the next startUpdate can launch a new task.
     */
    private void flushPending() {
        if (!pendingRequests.isEmpty()) {
            Logger.write("[ CACHE ]", "run pending directions requests: "
                    + pendingRequests.size());
            for (PendingRequest request : pendingRequests) {
                request.process();
            }
            pendingRequests.clear();
        }
        updateTask = null;
    }

    /**
     * A request captured during an update, together with the manager, context and listener it
     * later runs with.
     */
    private static class PendingRequest {

        private final DirectionsManager routeDb;
        private final DirectionsRequest request;
        private final Context context;
        private final SdkEventListener listener;

        private PendingRequest(Context context, DirectionsManager routeDb,
                DirectionsRequest request, SdkEventListener listener) {

            this.context = context;
            this.routeDb = routeDb;
            this.request = request;
            this.listener = listener;
        }

        private void process() {
            request.execute(context, listener, routeDb);
        }
    }

    /**
     * Reloads the manager from a route file off the main thread. It holds the cache only weakly,
     * so it never keeps a discarded cache alive and does nothing once that cache is collected.
     */
    private static class RouteDbUpdateTask extends AsyncTask<File, Void, Void> {

        private final WeakReference<DirectionsCache> cache;

        private RouteDbUpdateTask(DirectionsCache cache) {
            this.cache = new WeakReference<>(cache);
        }

        @Override
        protected Void doInBackground(@NonNull File... routeDbs) {
            long start = System.currentTimeMillis();
            DirectionsCache ref = cache.get();
            if (ref != null) {
                // Only the first file is used. A null file, such as one passed by a download
                // callback, skips the reload, but the timing is still logged and queued requests
                // still run.
                File file = routeDbs[0];
                if (file != null) {
                    // release cancels the task before taking this same lock. A task that gets the
                    // lock afterwards returns at the first check, and one already inside finishes
                    // before the manager is freed.
                    synchronized (ref) {
                        if (isCancelled()) {
                            return null;
                        }
                        // Tiles are cleared before the second cancel check, so a task cancelled at
                        // this point leaves the database empty until the next update.
                        ref.stopRouting();
                        if (isCancelled()) {
                            return null;
                        }
                        ref.updateDatabase(file);
                    }
                }
            }
            Logger.write("[PRFRMNC]", "route database update took "
                    + SdkUtils.formatElapsed(start));
            return null;
        }

        /**
         * AsyncTask calls this on the main thread only for a task that was not cancelled, so after
         * release the queue is not run.
         */
        @Override
        protected void onPostExecute(Void result) {
            DirectionsCache ref = cache.get();
            if (ref != null) {
                ref.flushPending();
            }
        }
    }

    /**
     * A call while a task is running is ignored, file and all. THREAD_POOL_EXECUTOR runs the task
     * alongside other AsyncTasks instead of behind them on the serial default.
     */
    public void startUpdate(@NonNull File file) {
        if (updateTask == null) {
            updateTask = new RouteDbUpdateTask(this);
            updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
        }
    }

    /**
     * Handles three cases for the all-routes file. A ready update is applied and loaded. A locked
     * file with nothing ready starts a download whose result is loaded. An unlocked file is only
     * logged.
     */
    void checkUpdate() {
        File allRoutes = FileServices.getAllRoutesFile();
        if (FileServices.getFileCache().isLocked(allRoutes)) {
            if (FileServices.getFileCache().hasUpdate(allRoutes)) {
                FileServices.getFileCache().applyUpdate(allRoutes);
                startUpdate(allRoutes);
            } else {
                FileServices.downloadAllRoutes(new ResultCallback2<File>() {
                    @Override
                    public void onSuccess(@Nullable Marker2 request,
                            @Nullable File file) {
                        startUpdate(file);
                    }
                });
            }
        } else {
            Logger.logDebug("route database already updated");
        }
    }

    @NonNull
    public RouteRequest requestDirections(
            @NonNull Context context,
            @NonNull RouteRequest request,
            @NonNull SdkEventListener listener) {

        // Throws ClassCastException if the request is another RouteRequest implementation.
        DirectionsRequest directionsRequest = (DirectionsRequest) request;

        File allRoutes = FileServices.getAllRoutesFile();
        if (FileServices.getFileCache().isLocked(allRoutes)) {
            if (FileServices.getFileCache().hasUpdate(allRoutes)) {
                // The request is queued before the update starts, so the finishing task finds it.
                // If a task is already running, startUpdate does nothing and the request runs when
                // that task flushes.
                pendingRequests.add(new PendingRequest(context, routeDb,
                        directionsRequest, listener));

                FileServices.getFileCache().applyUpdate(allRoutes);
                startUpdate(allRoutes);
            } else {
                // With no ready update, one is requested from the file cache, but this request
                // runs right away on the current database.
                FileServices.getFileCache().requestUpdate(allRoutes);

                directionsRequest.execute(context, listener,
                        routeDb);
            }
        } else {
            directionsRequest.execute(context, listener,
                    routeDb);
        }
        return directionsRequest;
    }

    /**
     * A second call does nothing, because nativeLogger is null after the first. The task is
     * cancelled before the lock is taken, so a task still waiting for the lock sees the cancel.
     */
    void release() {
        if (nativeLogger != null) {
            if (updateTask != null) {
                updateTask.cancel(true);
            }
            synchronized (this) {
                pendingRequests.clear();
                nativeLogger.delete();
                nativeLogger = null;
                DirectionsBridge.freeDirectionsManager(routeDb);
                routeDb = null;
            }
        }
    }

    public void stopRouting() {
        // Removes all tiles from the manager; the update task calls this before adding the new
        // file.
        DirectionsBridge.clearManagerTiles(routeDb);
    }

    private void updateDatabase(File file) {
        // A nonzero status is only logged. The manager stays as the native call left it, and
        // callers get no error.
        int result = DirectionsBridge.addManagerTile(routeDb, file.getAbsolutePath());
        if (result != 0) {
            Logger.write("[ ERROR ]", "failed to update route database: "
                    + SdkUtils.shortPath(file) + ", err: " + result);
        }
    }

    void removeRequestsFor(DirectionsRequest request) {
        // Matches by identity, so only entries holding this exact request object are dropped; the
        // copy-on-write iterator allows removal inside the loop.
        for (PendingRequest pendingRequest : pendingRequests) {
            if (pendingRequest.request == request) {
                pendingRequests.remove(pendingRequest);
            }
        }
    }
}
