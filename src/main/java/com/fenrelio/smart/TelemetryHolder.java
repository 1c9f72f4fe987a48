/*
 * Keeps one process-wide TelemetryHolder in a volatile field. setInstance throws
 * IllegalStateException once one is set. While none is set, getInstance loads and initializes
 * EventBridge, then returns the instance, which may still be null.
 */
package com.fenrelio.smart;

import android.content.Context;

abstract class TelemetryHolder {
    private static volatile TelemetryHolder instance;

    protected abstract void recordEvent(Context appContext, String json, int identifier);

    TelemetryHolder() {
    }

    public static TelemetryHolder getInstance() {
        if (instance != null) {
            return instance;
        }
        try {
            Class.forName(EventBridge.class.getName(), true, EventBridge.class.getClassLoader());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return instance;
    }

    public static void setInstance(TelemetryHolder instance) {
        if (TelemetryHolder.instance != null) {
            throw new IllegalStateException();
        }
        TelemetryHolder.instance = instance;
    }
}
