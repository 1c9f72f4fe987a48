package com.fenrelio.smart;

import android.content.Context;

class EventBridge extends TelemetryHolder {

    static {
        // Registers itself as the telemetry holder when the class is loaded.
        TelemetryHolder.setInstance(new EventBridge());
    }

    @Override
    public void recordEvent(Context context, String key, int value) {
        GeofenceManager geofenceManager = GeofenceManager.getInstance(context);
        // Recorded events become geofence options keyed by name.
        geofenceManager.setGeofenceOption(key, value);
    }
}
