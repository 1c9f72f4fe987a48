/*
 * Abstract telemetry module with init and enable hooks, kept as a single process-wide instance
 * that can be set only once.
 */
package com.fenrelio.smart;

import android.content.Context;

abstract class Telemetry extends ServiceModule {

    protected abstract void onInit(Context context, SdkConfig config);

    protected abstract void onEnabled(boolean enabled);

    private static Telemetry instance;

    public static void setInstance(Telemetry instance) {
        if (Telemetry.instance != null) {
            throw new IllegalStateException();
        }
        Telemetry.instance = instance;
    }

    /**
     * When unset, this initializes the SdkLifecycleBridge class, then returns the instance as it
     * then stands, which may be null.
     */
    public static Telemetry getInstance() {
        if (instance != null) {
            return instance;
        }

        try {
            String className = SdkLifecycleBridge.class.getName();
            Class.forName(className, true, SdkLifecycleBridge.class.getClassLoader());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }
}
