package com.fenrelio.smart;

import android.content.Context;

import java.util.List;

class EngineFacade {

    private static GeofenceManager geofenceManager;

    /**
     * Must be called before any other method here; otherwise geofenceManager is null.
     */
    static void initialize(Context context) {
        geofenceManager = GeofenceManager.getInstance(context);
    }

    static void applyConfig(Context context, SdkConfig config) {
        geofenceManager.configure(config);
    }

    static void enqueue(Geofence floors) {
        geofenceManager.addGeofence(floors);
    }

    static List<Geofence> query(SteerLocation query) {
        return geofenceManager.findGeofences(query);
    }

    static void flush() {
        geofenceManager.restart();
    }
}
