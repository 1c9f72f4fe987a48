/*
 * Registers one floor geofence for each floor of the given buildings and maps a location back to
 * the building it falls in. The constructor starts registration on AsyncTask's thread pool, so
 * fences appear some time after construction and resolve may answer "no-building" until then.
 * Registration builds each fence from the floor's extra JSON and hands it to LocationService.
 * resolve asks LocationService which floor fences match the location and picks out those
 * registered here by their name prefix.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class FloorfenceRegistrar implements ObjectKeyResolver {
    private GeofenceManager fenceStore;

    /**
     * RegisterTask holds the registrar only weakly, so if the registrar is collected before the
     * task runs, nothing is registered.
     */
    FloorfenceRegistrar(Context context, List<IndoorPlace> buildings) {
        this.fenceStore = GeofenceManager.getInstance(context);
        (new RegisterTask(this, buildings)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void registerAll(List<IndoorPlace> buildings) {
        Iterator buildingIterator = buildings.iterator();

        while(buildingIterator.hasNext()) {
            IndoorPlace b = (IndoorPlace)buildingIterator.next();
            Iterator floorIterator = b.getChildren().iterator();

            while(floorIterator.hasNext()) {
                IndoorPlace floor = (IndoorPlace)floorIterator.next();
                JSONObject json = floor.getExtraJson();
                int floorIndex = floor.getFloorIndex();
                // Example: building id "B7" with floor index 2 gives "floorfence-tester-B7-2";
                // resolve relies on this prefix.
                String name = "floorfence-tester-" + b.getId() + "-" + floorIndex;
                // The building reference becomes the fence info, which resolve later returns, and
                // the floor index becomes the event type.
                registerFence(json, floorIndex, name, b.getBuildingRef());
            }
        }

        // The logged count comes from GeofenceManager's list, not from the number of fences just
        // built.
        Logger.write("[  GEO  ]", "registered " + this.fenceStore.getAllGeofences().size() + " Floorfences");
    }

    /**
     * Floors without extra JSON are skipped. A parse failure or an IllegalStateException from the
     * builder is logged, and only that floor is lost.
     */
    private void registerFence(JSONObject jsonObject, int floor, String name, String buildingRef) {
        if (jsonObject != null) {
            try {
                Geofence fence = (new Geofence.GeofenceBuilder()).parseGeoJson(jsonObject).setInfo(buildingRef).setEventType(floor).setRequestId(name).build();
                LocationService.current().addFloor(fence);
            } catch (JSONException e) {
                Logger.logException(e);
            } catch (IllegalStateException e) {
                Logger.logException(e);
            }
        }

    }

    @Override
    public String resolve(SteerLocation request) {
        // The first floor fence found decides the answer; if none matches, the fixed string
        // "no-building" is returned.
        List<Geofence> geofences = LocationService.current().loadFloors(request);
        Iterator iterator = geofences.iterator();

        while(iterator.hasNext()) {
            Geofence geofence = (Geofence)iterator.next();
            if (geofence.getRequestId().startsWith("floorfence-tester-")) {
                return geofence.getInfo();
            }
        }

        return "no-building";
    }

    private static class RegisterTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<FloorfenceRegistrar> owner;
        private final List<IndoorPlace> buildings;

        private RegisterTask(FloorfenceRegistrar owner, List<IndoorPlace> buildings) {
            this.owner = new WeakReference(owner);
            this.buildings = buildings;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (owner.get() != null) {
                (owner.get()).registerAll(buildings);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
        }

        @Override
        protected void onCancelled() {
        }
    }
}
