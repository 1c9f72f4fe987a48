package com.fenrelio.smart;

import android.content.Context;

import com.fenrelio.smart.listeners.FenceEventListener;
import com.fenrelio.smart.listeners.FenceResponseCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages geofences around places and beacons and forwards fence events to registered FenceEventListeners.
 */
public final class SmartGeofenceManager {

    /**
     * Set by init; every public method checks monitor first, so factory is non-null whenever
     * monitor is.
     */
    private static RouteFetcher factory;
    private static FenceManager monitor;
    private static SdkConfig sdkConfig;
    /**
     * Calls made before setSdkConfig are queued here and replayed in insertion order once the
     * config arrives; null means nothing is queued.
     */
    private static List<Runnable> pendingTasks;

    /**
     * Create a new Geofence via PlaceId.
     *
     * @param placeId        is a reference to the place.
     * @param radius         is the radius of the geofence.
     * @param loiteringDelay is the loitering delay of the geofence.
     * @param callback       receives the response, may be null.
     */
    public static void addBeaconfence(final String placeId, int radius, int loiteringDelay, final FenceResponseCallback callback) {
        if (monitor != null) {
            if (placeId == null) {
                throw new IllegalArgumentException("localRef cannot be null");
            }
            if (radius < 0) {
                throw new IllegalArgumentException("radius cannot be negative");
            }
            if (loiteringDelay < 0) {
                throw new IllegalArgumentException("Loitering delay cannot be negative. ");
            }

            // The placeId doubles as the request id, so removeBeaconfence(placeId) removes the
            // same fence.
            factory.fetchRouteByIds(placeId, radius, loiteringDelay, placeId,
                    new RouteCallback() {
                        @Override
                        public void onLocation(Geofence newLocation) {
                            // The fence is added to the monitor only on success; onMessage leaves
                            // the monitor unchanged and just passes the text to the callback.
                            monitor.registerFence(newLocation);
                            if (callback != null) {
                                callback.onResponse("SUCCESS");
                            }
                        }

                        @Override
                        public void onMessage(String textMessage) {
                            if (callback != null) {
                                callback.onResponse(textMessage);
                            }
                        }
                    });
        } else {
            throw new IllegalStateException("not initialized");
        }

    }

    /**
     * Create a new Geofence via PlaceRef. The point of a geofence is a Place (POI).
     *
     * @param placeRef    is a reference to the Place (POI).
     * @param buildingRef is a reference to the Building.
     * @param callback    receives the response, may be null.
     */
    public static synchronized void addGeofence(final String placeRef, final String buildingRef, final FenceResponseCallback callback) {
        if (monitor == null) {
            throw new IllegalStateException("not initialized");
        }

        if (placeRef == null) {
            throw new IllegalArgumentException("localRef cannot be null");
        }
        if (buildingRef == null) {
            throw new IllegalArgumentException("buildingRef cannot be null");
        }

        if (sdkConfig == null) {
            // The lambda reads the static sdkConfig when it runs, not now, so it sees the value
            // setSdkConfig assigned just before replaying the queue.
            addPendingTask(() -> doAddGeofence(sdkConfig, placeRef, buildingRef, callback));
        } else {
            doAddGeofence(sdkConfig, placeRef, buildingRef, callback);
        }
    }

    /**
     * Add a FenceEventListener that receives geofence events.
     *
     * @param listener is the FenceEventListener.
     */
    public static synchronized void addListener(FenceEventListener listener) {
        if (monitor == null) {
            throw new IllegalStateException("not initialized");
        }

        if (sdkConfig == null) {
            // Deferred like addGeofence, so monitoring does not start until the config is known.
            addPendingTask(() -> SmartGeofenceManager.doAddListener(listener));
        } else {
            doAddListener(listener);
        }
    }

    /**
     * Callers hold the class lock, which keeps the lazy list creation and the add consistent with
     * runPendingTasks.
     */
    private static void addPendingTask(Runnable task) {
        if (pendingTasks == null) {
            pendingTasks = new ArrayList<>();
        }

        pendingTasks.add(task);
    }

    /**
     * Runs after every setSdkConfig call, so setting the config twice fetches and adds the remote
     * fences twice.
     */
    private static void autoRegisterGeofences() {
        final long startTime = System.currentTimeMillis();
        factory.fetchRoute(sdkConfig, new RouteCallback() {
            @Override
            public void onLocations(List<Geofence> newLocations) {
                monitor.registerFences(newLocations);
                Logger.write("[  GEO  ]", "automatically enabled " + newLocations.size() + " geofences, took: " + SdkUtils.formatElapsed(startTime));
            }

            @Override
            public void onMessage(String textMessage) {
                Logger.logError("failed to register Geofences automatically: " + textMessage);
            }
        });
    }
    /**
     * Example: place "A1" in building "B2" gives "A1@B2". addGeofence and removeGeofence must
     * build the id the same way to match.
     */
    private static String createRequestId(String localRef, String buildingRef) {
        return localRef + "@" + buildingRef;
    }

    private static void doAddGeofence(SdkConfig sdkConfig, final String placeRef, String buildingRef, final FenceResponseCallback callback) {
        final String requestId = createRequestId(placeRef, buildingRef);
        factory.fetchRouteWithText(sdkConfig, placeRef, buildingRef, requestId,
                new RouteCallback() {
                    @Override
                    public void onLocation(Geofence newLocation) {
                        monitor.registerFence(newLocation);
                        if (callback != null) {
                            callback.onResponse("SUCCESS");
                        }
                    }

                    @Override
                    public void onMessage(String textMessage) {
                        if (callback != null) {
                            callback.onResponse(textMessage);
                        }
                    }
                });
    }

    private static void doAddListener(FenceEventListener listener) {
        if (listener != null) {
            // Read before adding, so monitoring starts only on the first listener; a listener
            // added twice never restarts it.
            boolean isBlobEmpty = monitor.getListeners().isEmpty();

            monitor.addListener(listener);

            //if there were no listeners before -> start monitoring
            if (isBlobEmpty) {
                monitor.startMonitoring();
            }
        }
    }

    /**
     * Get activated geofences on given map point. This method is useful for finding point of interests near the touched location on map.
     *
     * @param mapObject is any object on the map.
     * @return Matching Geofences
     */
    public static List<String> hitTest(SmartMapObject mapObject) {
        if (monitor == null) {
            throw new IllegalStateException("not initialized");
        }

        if (mapObject == null) {
            throw new IllegalArgumentException("mapObject cannot be null");
        }

        return monitor.getFenceIds(mapObject);
    }

    /**
     * Initialize the SmartGeofenceManager.
     *
     * @param context est un Context.
     * @param factory est un objet de type RouteFetcher utilisé pour créer la géoclôture.
     */
    public static void init(final Context context, RouteFetcher factory) {
        SmartGeofenceManager.factory = factory;
        factory.onPrepare(context.getApplicationContext());
        monitor = new FenceManager(context);
        sdkConfig = null;
    }

    /**
     * Remove the Geofence via PlaceId.
     *
     * @param placeId est une référence au POI.
     */
    public static void removeBeaconfence(final String placeId) {
        if (monitor == null) {
            throw new IllegalStateException("not initialized");
        }
        monitor.removeFence(placeId);
    }

    /**
     * Remove the geofence.
     *
     * @param placeRef    is a reference to the Place (POI).
     * @param buildingRef is a reference to the Building.
     */
    public static void removeGeofence(String placeRef, String buildingRef) {
        if (monitor == null) {
            throw new IllegalStateException("not initialized");
        }

        // Null refs are not rejected here; they become the text "null" in the id and match no
        // fence added through addGeofence.
        String requestId = createRequestId(placeRef, buildingRef);
        monitor.removeFence(requestId);
    }

    /**
     * Remove FenceEventListener
     *
     * @param listener is a FenceEventListener
     */
    public static void removeListener(FenceEventListener listener) {
        if (monitor == null) {
            throw new IllegalStateException("not initialized");
        }

        monitor.removeListener(listener);
        // Removing the last listener stops monitoring; a later addListener starts it again through
        // doAddListener.
        if (monitor.getListeners().isEmpty()) {
            monitor.stopMonitoring();
        }
    }

    private static void runPendingTasks() {
        if (pendingTasks != null && !pendingTasks.isEmpty()) {
            for (Runnable action : pendingTasks) {
                action.run();
            }
            // The queue is cleared only after all tasks ran; a task that throws leaves it in place
            // for the next setSdkConfig.
            pendingTasks = null;
        }
    }

    /**
     * Package-private and synchronized, so queueing and replaying cannot interleave with the
     * public adders.
     */
    synchronized static void setSdkConfig(SdkConfig sdkConfig) {
        SmartGeofenceManager.sdkConfig = sdkConfig;
        runPendingTasks();
        autoRegisterGeofences();
    }
}
