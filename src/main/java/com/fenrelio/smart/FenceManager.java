/*
 * Relays geofence transitions from GeofenceManager to registered FenceEventListeners. After
 * startMonitoring adds this object as a listener, GeofenceManager calls onEvent, which sorts each
 * triggering fence by isActive. Active ones go out as beacon-fence events with their raw request
 * id; for the rest, the request id is split into fence and building ids. Fences are added one at a
 * time or as a batch on a background AsyncTask, and are removed by id.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.os.AsyncTask;

import com.fenrelio.smart.listeners.FenceEventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class FenceManager implements ResponseHandler {
    private final Context context;

    /**
     * A HashSet, so adding the same listener twice still notifies it once.
     */
    private Set<FenceEventListener> listeners = new HashSet<>();

    /**
     * The application context is kept so the manager does not hold an Activity; construction also
     * calls stop on the shared GeofenceManager.
     */
    FenceManager(Context context) {
        this.context = context.getApplicationContext();
        GeofenceManager.getInstance(context).stop();
    }

    void registerFence(Geofence fence) {
        GeofenceManager.getInstance(context).requestGeofence(fence);
    }

    void stopMonitoring() {
        GeofenceManager.getInstance(context).removeListener(this);
    }

    void startMonitoring() {
        GeofenceManager.getInstance(context).addListener(this);
    }

    void registerFences(List<Geofence> fences) {
        // Registration runs off the calling thread; the call returns before any fence is
        // requested.
        new RegisterTask(this, fences).execute();
    }

    void removeListener(FenceEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Request ids have the form "fenceId@buildingId".
     */
    private void notifyFence(Geofence id, boolean enter) {
        // Splits at the first "@": "a1@b7" gives fence "a1" and building "b7", and "a@b@c" gives
        // "a" and "b@c".
        String x = id.getRequestId();
        // the floor fences of the buildings share the store; their ids have no "@"
        if (!x.contains("@")) {
            return;
        }
        String fenceId = x.substring(0, x.indexOf("@"));
        String buildingId = x.substring(x.indexOf("@") + 1);

        if (enter) {
            for (FenceEventListener listener : listeners) {
                listener.onGeofenceEnter(fenceId, buildingId);
            }
        } else {
            for (FenceEventListener listener : listeners) {
                listener.onGeofenceExit(fenceId, buildingId);
            }
        }
    }

    void removeFence(String id) {
        GeofenceManager.getInstance(context).removeGeofence(id);
    }

    List<String> getFenceIds(final SmartMapObject object) {
        // Builds a query location tagged "fence" from the object's position, building and floor,
        // and returns the info string of each matching geofence, not its request id.
        SteerLocation query = LocationFactory.create("fence", object.getLatitude(),
                object.getLongitude(), object.getBuildingRef(), object.getFloorIndex());

        List<String> ids = new ArrayList<>();
        List<Geofence> geofences = GeofenceManager.getInstance(context).queryGeofences(query);
        for (Geofence geofence : geofences) {
            ids.add(geofence.getInfo());
        }

        return ids;
    }

    void addListener(FenceEventListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns the live set, not a copy, so changes made through it affect who is notified.
     */
    Set<FenceEventListener> getListeners() {
        return listeners;
    }

    @Override
    public void onEvent(GeofencingEvent data) {
        // Transition 4 is handled as an enter and 1 as an exit; any other value is ignored.
        if (data.getTransition() == 4) {

            for (Geofence id : data.getTriggeringFences()) {
                if (id.isActive()) {
                    notifyBeaconFence(id, true);
                } else {
                    notifyFence(id, true);
                }
            }

        } else if (data.getTransition() == 1) {

            for (Geofence id : data.getTriggeringFences()) {
                if (id.isActive()) {
                    notifyBeaconFence(id, false);
                } else {
                    notifyFence(id, false);
                }
            }

        }
    }

    private void notifyBeaconFence(Geofence id, boolean enter) {
        if (enter) {
            for (FenceEventListener listener : listeners) {
                listener.onBeaconfenceEnter(id.getRequestId());
            }
        } else {
            for (FenceEventListener listener : listeners) {
                listener.onBeaconfenceExit(id.getRequestId());
            }
        }
    }

    private static class RegisterTask extends AsyncTask<Void, Void, Void> {

        /**
         * Held weakly so a pending task does not keep a discarded manager alive; if the manager is
         * already collected, no fence is registered.
         */
        private final WeakReference<FenceManager> owner;
        private final List<Geofence> fences;

        private RegisterTask(FenceManager owner, List<Geofence> fences) {
            this.owner = new WeakReference<>(owner);
            this.fences = fences;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (owner.get() != null) {
                for (Geofence fence : fences) {
                    owner.get().registerFence(fence);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }

        @Override
        protected void onCancelled() {
        }

    }
}
