/*
 * Runs geofence and beacon-fence monitoring over two native stores: circular, polygonal and beacon
 * requests are registered through addGeofence and mirrored in a Java list, and native results are
 * turned into events for registered handlers. Location fixes arrive through setPendingLocation,
 * which hands only the newest fix to this thread's run loop; the loop evaluates it against the
 * geofence store under geofenceLock. After start is called, a main-thread tick also polls the
 * beacon store about once a second. Both paths deliver events through dispatchAll, which posts
 * every handler call to the main thread. init must run before handlers can start location updates;
 * handlers added earlier are queued until then.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.fenrelio.sdk.common.internal.NativeLogger;
import com.fenrelio.sdk.internal.jni.BeaconBridge;
import com.fenrelio.sdk.internal.jni.BeaconConstants;
import com.fenrelio.sdk.internal.jni.BeaconStoreHandle;
import com.fenrelio.sdk.internal.jni.GeofenceBridge;
import com.fenrelio.sdk.internal.jni.NativeList;
import com.fenrelio.sdk.internal.jni.TransitionFlags;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * All geofence and beaconfence monitoring functions are here.
 */
final class GeofenceMonitor extends Thread {

    static {
        // Loaded in a static initializer so the native bridge methods are usable before any
        // constructor creates its stores.
        NativeLoader.loadNativeLibrary();
    }

    /**
     * Set by init; while it is null, addListener queues registrations instead of starting location
     * updates.
     */
    private LocationCallback locationListener;
    /**
     * Copy-on-write, so dispatchAll and removeAllGeofences can iterate while handlers are added or
     * removed; the first add starts location updates and removing the last stops them.
     */
    private final Set<ResponseHandler> listeners = new CopyOnWriteArraySet<>();
    /**
     * Guards pendingLocation and is the monitor the run loop waits on.
     */
    private final Object locationLock = new Object();
    /**
     * Held around every begin/next/end sequence on the native stores, so the cursor sequences
     * started by the worker thread, the main-thread tick and callers do not overlap.
     */
    private final Object geofenceLock = new Object();
    /**
     * Holds only the newest fix not yet taken by the worker; a newer fix replaces it.
     */
    private SteerLocation pendingLocation = null;
    /**
     * Java-side mirror of registered fences, used to filter native evaluation results by request
     * id and to resolve beacon ids to fences.
     */
    private final CopyOnWriteArrayList<Geofence> geofences = new CopyOnWriteArrayList<>();
    /**
     * Bound to the main looper, so ticks and handler callbacks run on the main thread.
     */
    private final Handler handler;
    private final NativeList geofenceStore;
    private final BeaconStoreHandle beaconStore;
    /**
     * Registrations requested before init; init runs them once and then drops the list.
     */
    private List<Runnable> pendingActions = null;
    /**
     * Self-rescheduling: each run ticks and then posts itself again 1000 ms later.
     */
    private Runnable tickRunnable = null;

    GeofenceMonitor(Context context, String name) {
        // A daemon thread does not keep the JVM alive on its own.
        setDaemon(true);
        setName("Geofence monitoring");
        handler = new Handler(Looper.getMainLooper());
        // The geofence store is initialised with the current time in milliseconds, the same unit
        // later passed to its evaluation.
        geofenceStore = GeofenceBridge.createGeofence();
        GeofenceBridge.initGeofence(geofenceStore,
            FileServices.getFileStore().entryFile("geofences.db").getAbsolutePath(),
            System.currentTimeMillis(), new NativeLogger().get());

        // The beacon store works in whole seconds, so every time given to it is divided by 1000;
        // for example 123,456 ms becomes 123 s.
        beaconStore = BeaconBridge.createBeaconStore();
        BeaconBridge.initBeaconStore(beaconStore,
            FileServices.getFileStore().entryFile("beaconfence.db").getAbsolutePath(),
            System.currentTimeMillis() / 1000, new NativeLogger().get());

        tickRunnable = () -> {
            tick();
            handler.postDelayed(tickRunnable, 1000);
        };
    }

    /**
     * Each call is posted separately to the main thread; an exception from the handler is printed
     * and swallowed so it does not propagate out of the main looper.
     */
    private void notifyListener(final ResponseHandler listener, final GeofencingEvent event) {
        handler.post(() -> {
            try {
                listener.onEvent(event);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Runs one native beacon poll, bracketed by begin and finish calls stamped in seconds, and
     * turns each result into an event when its beacon id belongs to a known beacon fence whose
     * priority bits accept the mapped transition. Returns null when the poll yields no results,
     * and an empty list when results came back but none matched.
     */
    private List<GeofencingEvent> pollBeacons() {
        List<GeofencingEvent> output = null;
        synchronized (geofenceLock) {
            long now = System.currentTimeMillis();
            BeaconBridge.beginBeaconPoll(beaconStore, now / 1000);
            while (BeaconBridge.nextBeaconResult(beaconStore) == 0) {
                String id = BeaconBridge.getBeaconResultBeaconId(beaconStore);
                int type = BeaconBridge.getBeaconResultType(beaconStore);
                if (output == null) {
                    output = new ArrayList<>();
                }
                Geofence geofence = findBeacon(id);
                if (geofence != null) {
                    int transition = toTransitionType(type);
                    if (matchesTransition(geofence, transition)) {
                        GeofencingEvent event = GeofencingEvent.create(geofence, transition, id);
                        output.add(event);
                    }
                }
            }
            // The result cursor is closed before the poll is finished, both still inside the lock.
            BeaconBridge.endBeaconResults(beaconStore);
            BeaconBridge.finishBeaconPoll(beaconStore, System.currentTimeMillis() / 1000);
        }
        return output;
    }

    /**
     * Builds the location listener that feeds setPendingLocation before running queued
     * registrations, because a queued registration may start location updates with that listener.
     */
    void init(SdkConfig config) {
        locationListener = CodecProvider.getInstance().convert(location -> setPendingLocation(location));

        if (pendingActions != null && !pendingActions.isEmpty()) {
            for (Runnable r : pendingActions) {
                r.run();
            }
            pendingActions = null;
        }
    }

    /**
     * Location updates stop whenever the set is empty after the removal, even if this handler was
     * never registered.
     */
    void removeListener(ResponseHandler listener) {
        this.listeners.remove(listener);

        if (listeners.isEmpty()) {
            stopLocationUpdates();
        }
    }

    /**
     * Clears only the Java-side handler set and geofence list; the native stores keep their
     * entries and location updates are not stopped here.
     */
    void clearAll() {
        listeners.clear();
        geofences.clear();
    }

    /**
     * Attaches the listener built in init to the secondary engine with default request options.
     */
    void startLocationUpdates() {
        LocationRequestOptions options = LocationRequestOptions.create();
        SdkController.getSecondaryEngine().attach(options, locationListener);
    }

    /**
     * Removes each listener, the last stopping location updates, and each geofence from the
     * native store as well as the Java list; iterating the copy-on-write collections is not
     * disturbed by the removals.
     */
    void removeAllGeofences() {
        for (ResponseHandler listener : listeners) {
            removeListener(listener);
        }
        for (Geofence geofence : geofences) {
            removeGeofence(geofence.getRequestId());
        }
        // Drops any Java-side entries still left after the per-id removals.
        geofences.clear();
    }

    @Override
    public void run() {
        while (!Thread.interrupted()) {
            SteerLocation location;
            synchronized (locationLock) {
                try {
                    // The loop guards against wakeups without a new fix; the fix is taken and the
                    // slot cleared inside the lock, so each fix is evaluated at most once.
                    while (pendingLocation == null) {
                        locationLock.wait();
                    }
                    location = pendingLocation;
                    pendingLocation = null;
                } catch (InterruptedException e) {
                    // An interrupt during the wait goes back to the loop condition without
                    // evaluating anything.
                    continue;
                }
            }

            // When serialize returns an empty array, an encoding of the latitude and longitude is
            // stored for the location before evaluation reads coordinates through toCoordinates.
            if (CodecProvider.getInstance().serialize(location).length == 0) {
                CodecProvider.getInstance().store(location,
                    CodecProvider.getInstance().encodeCoordinate(location.getLatitude(), location.getLongitude()));
            }

            // Evaluation and dispatch run outside locationLock, so new fixes can be queued in the
            // meantime.
            final List<GeofencingEvent> events = evaluateLocation(location);
            if (events != null) {
                dispatchAll(events);
            }
        }
    }

    @Override
    public void start() {
        // The first tick is posted one second after the thread starts; tickRunnable then keeps
        // rescheduling itself.
        super.start();
        handler.postDelayed(tickRunnable, 1000);
    }

    /**
     * Collects each native result whose request id is in the Java list and whose priority shares a
     * bit with the fence's priority, bucketed by transition. Each non-empty bucket becomes one
     * GeofencingEvent built from an Intent carrying the location, its ResponseStatus entries as
     * Parcelables and a transition code: 4 for entries, 1 for exits, 8 for dwells, in that order.
     * Returns null when every bucket is empty; two entry results and one exit give two events,
     * entry first.
     */
    private List<GeofencingEvent> evaluateLocation(SteerLocation location) {
        List<GeofencingEvent> output = null;
        List<ResponseStatus> enterEvents = null;
        List<ResponseStatus> exitEvents = null;
        List<ResponseStatus> dwellEvents = null;

        synchronized (geofenceLock) {
            final int floor = location.getFloorIndex();
            final long now = System.currentTimeMillis();
            double[] coordinates = CodecProvider.getInstance().toCoordinates(location);
            // The evaluation gets the time in milliseconds, the converted coordinates, accuracy
            // and floor index; results are read until nextEvaluationResult returns nonzero.
            GeofenceBridge.beginEvaluation(geofenceStore, now, coordinates[0], coordinates[1], location.getAccuracy(), floor);

            while (GeofenceBridge.nextEvaluationResult(geofenceStore) == 0) {
                final String requestId = GeofenceBridge.getEvaluationResultIdentifier(geofenceStore);
                final String info = GeofenceBridge.getEvaluationResultInfo(geofenceStore);
                final int transition = GeofenceBridge.getEvaluationResultTransition(geofenceStore);
                final ResponseStatus event = new ResponseStatus(requestId, info, transition);

                // A result with no Java-side fence of the same id is dropped, and a transition
                // other than the three handled is ignored.
                for (Geofence geofence : geofences) {
                    if (!geofence.getRequestId().equals(requestId)) {
                        continue;
                    }
                    if ((geofence.getPriority() & event.getPriority()) != 0) {
                        if (transition == TransitionFlags.GEOFENCE_TRANSITION_DWELLED_IN) {
                            if (dwellEvents == null) {
                                dwellEvents = new ArrayList<>();
                            }
                            dwellEvents.add(event);
                        } else if (transition == TransitionFlags.GEOFENCE_TRANSITION_ENTRY) {
                            if (enterEvents == null) {
                                enterEvents = new ArrayList<>();
                            }
                            enterEvents.add(event);
                        } else if (transition == TransitionFlags.GEOFENCE_TRANSITION_EXIT) {
                            if (exitEvents == null) {
                                exitEvents = new ArrayList<>();
                            }
                            exitEvents.add(event);
                        }
                    }
                }
            }
            // The cursor is closed before the lock is released.
            GeofenceBridge.endEvaluation(geofenceStore);
        }

        if (enterEvents != null || exitEvents != null || dwellEvents != null) {
            output = new ArrayList<>();

            if (enterEvents != null) {
                Intent intent = new Intent();
                Parcelable[] parcels = new Parcelable[enterEvents.size()];

                for (int i = 0; i < enterEvents.size(); i++) {
                    parcels[i] = enterEvents.get(i);
                }

                intent.putExtra("com.fenrelio.geofencingevent.coordinate", location);
                intent.putExtra("com.fenrelio.geofencingevent.geofences", parcels);
                intent.putExtra("com.fenrelio.geofencingevent.geofenceTransition", 4);

                output.add(GeofencingEvent.fromIntent(intent));
            }

            if (exitEvents != null) {
                Intent intent = new Intent();
                Parcelable[] parcels = new Parcelable[exitEvents.size()];

                for (int i = 0; i < exitEvents.size(); i++) {
                    parcels[i] = exitEvents.get(i);
                }

                intent.putExtra("com.fenrelio.geofencingevent.coordinate", location);
                intent.putExtra("com.fenrelio.geofencingevent.geofences", parcels);
                intent.putExtra("com.fenrelio.geofencingevent.geofenceTransition", 1);

                output.add(GeofencingEvent.fromIntent(intent));
            }

            if (dwellEvents != null) {
                Intent intent = new Intent();
                Parcelable[] parcels = new Parcelable[dwellEvents.size()];

                for (int i = 0; i < dwellEvents.size(); i++) {
                    parcels[i] = dwellEvents.get(i);
                }

                intent.putExtra("com.fenrelio.geofencingevent.coordinate", location);
                intent.putExtra("com.fenrelio.geofencingevent.geofences", parcels);
                intent.putExtra("com.fenrelio.geofencingevent.geofenceTransition", 8);

                output.add(GeofencingEvent.fromIntent(intent));
            }
        }

        return output;
    }

    /**
     * Overwrites any fix the worker has not yet taken and wakes it; the listener built in init
     * calls this.
     */
    void setPendingLocation(SteerLocation location) {
        synchronized (locationLock) {
            pendingLocation = location;
            locationLock.notifyAll();
        }
    }

    void stopLocationUpdates() {
        SdkController.getSecondaryEngine().removeListener(locationListener);
    }

    /**
     * Removes the fence from the native store and then every Java-side entry with that request id,
     * both under geofenceLock.
     */
    void removeGeofence(String requestId) {
        synchronized (geofenceLock) {
            GeofenceBridge.removeGeofence(geofenceStore, requestId);
            forgetGeofence(requestId);
        }
    }

    /**
     * Iterates a snapshot while removing from the live list; a compareTo result of 0 means the ids
     * are equal strings.
     */
    private void forgetGeofence(String requestId) {
        List<Geofence> toRemove = new ArrayList<>(geofences);
        for (Geofence geofence : toRemove) {
            if (geofence.getRequestId().compareTo(requestId) == 0) {
                geofences.remove(geofence);
            }
        }
    }

    /**
     * Runs on the main thread from tickRunnable.
     */
    private void tick() {
        final List<GeofencingEvent> events = pollBeacons();
        if (events != null) {
            dispatchAll(events);
        }
    }

    /**
     * Each event is posted once per handler present at that moment, events in list order; delivery
     * is asynchronous, so this returns before any handler runs.
     */
    private void dispatchAll(final List<GeofencingEvent> events) {
        if (events != null) {
            for (GeofencingEvent event : events) {
                for (ResponseHandler listener : listeners) {
                    notifyListener(listener, event);
                }
            }
        }
    }

    /**
     * True when the fence's priority bits include the transition; for example priority 5 (4 | 1)
     * accepts 4 and 1 but not 8.
     */
    static boolean matchesTransition(Geofence geofence, int transition) {
        return (geofence.getPriority() & transition) != 0;
    }

    /**
     * Maps BeaconConstants.DWELL to 4 and every other beacon state to 1; matchesTransition then
     * tests the value against the fence's priority.
     */
    static int toTransitionType(int beaconState) {
        if (beaconState == BeaconConstants.DWELL) {
            return 4;
        }
        return 1;
    }

    /**
     * Before init the registration is deferred to pendingActions; after init it happens at once.
     */
    void addListener(final ResponseHandler listener) {
        if (locationListener == null) {
            if (pendingActions == null) {
                pendingActions = new ArrayList<>();
            }
            pendingActions.add((Runnable) () -> registerListener(listener));
        } else {
            registerListener(listener);
        }
    }

    /**
     * Registers a polygon fence in three native steps: begin with id, transitions, loitering delay
     * and expiry, add every enter polygon as an exterior and every exit polygon as a hole, then
     * complete after all rings.
     */
    private void addPolygonalRequest(GeofenceRequest2 req, long now) {
        final int priority = req.getPriority();
        // flags 4, 1 and 8 map to the native transition flags
        int transitions = 0;
        if ((priority & 4) != 0) {
            transitions |= TransitionFlags.GEOFENCE_TRANSITION_ENTRY;
        }
        if ((priority & 1) != 0) {
            transitions |= TransitionFlags.GEOFENCE_TRANSITION_EXIT;
        }
        if ((priority & 8) != 0) {
            transitions |= TransitionFlags.GEOFENCE_TRANSITION_DWELLED_IN;
        }
        // Expiration is relative: zero stays zero, any negative value becomes -1, and a positive
        // value becomes absolute; with now 5,000 ms and expiration 60,000 the store gets 65,000.
        long expires = req.getExpiration();
        if (expires == 0) {
            expires = 0;
        } else if (expires < 0) {
            expires = -1;
        } else {
            expires = now + expires;
        }
        GeofenceBridge.beginPolygonalGeofence(geofenceStore, req.getRequestId(), transitions, req.getLoiteringDelay(), 0, expires, req.getInfo());

        for (double[][] p : req.getEnterPolygons()) {
            // Flattens vertex pairs into one array, so {{a,b},{c,d}} becomes {a,b,c,d}; the count
            // passed is p.length vertices, not the array length.
            final double[] pp = new double[p.length * 2];
            for (int i = 0; i < p.length; i++) {
                pp[i * 2] = p[i][0];
                pp[i * 2 + 1] = p[i][1];
            }
            GeofenceBridge.addPolygonalExterior(geofenceStore, pp, p.length, req.getResponsiveness());
        }

        for (double[][] p : req.getExitPolygons()) {
            final double[] pp = new double[p.length * 2];
            for (int i = 0; i < p.length; i++) {
                pp[i * 2] = p[i][0];
                pp[i * 2 + 1] = p[i][1];
            }
            GeofenceBridge.addPolygonalHole(geofenceStore, pp, p.length, req.getResponsiveness());
        }

        GeofenceBridge.completePolygonalGeofence(geofenceStore);
    }

    /**
     * Uses the same flag mapping and expiry rule as the polygon path, then registers the circle in
     * one native call.
     */
    private void addCircularRequest(GeofenceRequest req, long now) {
        final int priority = req.getPriority();
        // flags 4, 1 and 8 map to the native transition flags
        int transitions = 0;
        if ((priority & 4) != 0) {
            transitions |= TransitionFlags.GEOFENCE_TRANSITION_ENTRY;
        }
        if ((priority & 1) != 0) {
            transitions |= TransitionFlags.GEOFENCE_TRANSITION_EXIT;
        }
        if ((priority & 8) != 0) {
            transitions |= TransitionFlags.GEOFENCE_TRANSITION_DWELLED_IN;
        }
        long expires = req.getExpiration();
        if (expires == 0) {
            expires = 0;
        } else if (expires < 0) {
            expires = -1;
        } else {
            expires = now + expires;
        }
        GeofenceBridge.addCircularGeofence(geofenceStore,
            req.getRequestId(), transitions, req.getLatitude(), req.getLongitude(), req.getRadius(),
            req.getNotificationDelay(),
            req.getLoiteringDelayValue(), 0, expires, req.getInfo()
        );
    }

    /**
     * Passes the priority to the beacon store unchanged, unlike the circle and polygon paths; a
     * nonzero status is only logged and nothing is thrown.
     */
    private void addBeaconRequest(BeaconGeofence req, long now) {
        int status = BeaconBridge.addBeaconFence(beaconStore, req.getBeaconId(), req.getPriority(),
            req.getRadius(), req.getTimeoutSeconds(), req.getDurationSeconds(), req.getInfo());
        if (status != 0) {
            Logger.write("[ ERROR ]", "failed to add Beaconfence: " + req);
        }
    }

    /**
     * Returns the first beacon fence in the Java list with the given beacon id, or null; other
     * fence types are skipped.
     */
    private Geofence findBeacon(String beaconId) {
        for (Geofence geofence : geofences) {
            if (geofence instanceof BeaconGeofence) {
                if (((BeaconGeofence) geofence).getBeaconId().compareTo(beaconId) == 0) {
                    return geofence;
                }
            }
        }
        return null;
    }

    /**
     * The emptiness check before adding decides whether this is the first handler, which starts
     * location updates; adding to a non-empty set starts nothing.
     */
    private void registerListener(ResponseHandler listener) {
        final boolean empty = listeners.isEmpty();
        listeners.add(listener);

        if (empty) {
            startLocationUpdates();
        }
    }

    /**
     * A request whose id is already known, natively or in the Java list, is ignored; otherwise the
     * concrete type picks the native path, and the fence is mirrored in the Java list. Beacon
     * fences get the time in seconds; any other type throws IllegalArgumentException. hasGeofence
     * takes geofenceLock again, which is allowed because Java monitors are reentrant.
     */
    void addGeofence(final Geofence geofence) {
        synchronized (geofenceLock) {
            if (!hasGeofence(geofence.getRequestId())) {
                final long now = System.currentTimeMillis();
                if (geofence instanceof GeofenceRequest) {
                    GeofenceRequest req = (GeofenceRequest) geofence;
                    addCircularRequest(req, now);
                    this.geofences.add(geofence);
                } else if (geofence instanceof GeofenceRequest2) {
                    GeofenceRequest2 req = (GeofenceRequest2) geofence;
                    addPolygonalRequest(req, now);
                    this.geofences.add(geofence);
                } else if (geofence instanceof BeaconGeofence) {
                    BeaconGeofence req = (BeaconGeofence) geofence;
                    addBeaconRequest(req, now / 1000);
                    this.geofences.add(geofence);
                } else {
                    throw new IllegalArgumentException("Geofence not created by Fenrelio Geofence.Builder");
                }
            }
        }
    }

    /**
     * Lists native fences as ResponseStatus entries, then, when their count differs from the Java
     * list, appends Java-side fences whose id the native list lacks; native {A, B} and Java {A, B,
     * C} give A, B, C. With equal counts no merge runs.
     */
    List<Geofence> loadGeofences() {
        List<Geofence> result = new LinkedList<>();
        synchronized (geofenceLock) {
            GeofenceBridge.startGeofenceIter(geofenceStore);
            while (GeofenceBridge.nextGeofenceIter(geofenceStore) == 0) {
                final String requestId = GeofenceBridge.getGeofenceIterIdentifier(geofenceStore);
                final String info = GeofenceBridge.getGeofenceIterInfo(geofenceStore);
                final int transitions = GeofenceBridge.getGeofenceIterTransitions(geofenceStore);
                final ResponseStatus geofence = new ResponseStatus(requestId, info, transitions);
                result.add(geofence);
            }
            GeofenceBridge.endGeofenceIter(geofenceStore);

            if (result.size() != geofences.size()) {
                List<Geofence> diff = new ArrayList<>();
                for (Geofence geofence1 : geofences) {
                    boolean found = false;
                    for (Geofence geofence2 : result) {
                        if (geofence1.getRequestId().compareTo(geofence2.getRequestId()) == 0) {
                            found = true;
                        }
                    }
                    if (!found) {
                        diff.add(geofence1);
                    }
                }
                result.addAll(diff);
            }
        }
        return result;
    }

    /**
     * Lists the native fences that contain the location, using the same coordinate fill-in as run
     * before converting it.
     */
    List<Geofence> geofencesAtLocation(SteerLocation location) {
        LinkedList<Geofence> result = new LinkedList<>();
        synchronized (geofenceLock) {
            if (CodecProvider.getInstance().serialize(location).length == 0) {
                CodecProvider.getInstance().store(location,
                    CodecProvider.getInstance().encodeCoordinate(location.getLatitude(), location.getLongitude()));
            }

            double[] coords = CodecProvider.getInstance().toCoordinates(location);
            GeofenceBridge.startGeofenceIterAtLocation(geofenceStore, coords[0], coords[1], location.getAccuracy(), location.getFloorIndex());

            while (GeofenceBridge.nextGeofenceIter(geofenceStore) == 0) {
                final String requestId = GeofenceBridge.getGeofenceIterIdentifier(geofenceStore);
                final String info = GeofenceBridge.getGeofenceIterInfo(geofenceStore);
                final int transitions = GeofenceBridge.getGeofenceIterTransitions(geofenceStore);
                final ResponseStatus geofence = new ResponseStatus(requestId, info, transitions);
                result.add(geofence);
            }

            GeofenceBridge.endGeofenceIter(geofenceStore);
        }
        return result;
    }

    /**
     * The state change is stamped with the current time in seconds, the beacon store's unit.
     */
    void updateBeaconState(String beaconId, int stateCode) {
        synchronized (geofenceLock) {
            BeaconBridge.updateBeaconState(beaconStore, beaconId, stateCode, System.currentTimeMillis() / 1000);
        }
    }

    /**
     * Matches against loadGeofences, so native and Java-side entries both count; each call walks
     * the native store.
     */
    boolean hasGeofence(String requestId) {
        for (Geofence geofence : loadGeofences()) {
            if (geofence.getRequestId().compareTo(requestId) == 0) {
                return true;
            }
        }
        return false;
    }
}
