/*
 * Holds one process-wide PlatformProvider that can be set only once. When none is set, getInstance
 * loads and initializes ServiceCallbacks so that its static initialization runs, then returns
 * whatever instance exists afterwards, which may still be null.
 */
package com.fenrelio.smart;

import android.content.Context;

abstract class PlatformProvider extends ServiceModule {
    private static PlatformProvider instance;

    public static void setInstance(final PlatformProvider instance) {
        if (PlatformProvider.instance != null) {
            // A second registration is rejected, even with the same object.
            throw new IllegalStateException();
        }
        PlatformProvider.instance = instance;
    }

    public static PlatformProvider getInstance() {
        if (instance != null) {
            return instance;
        }
        try { // Force initializing the instance
            Class.forName(ServiceCallbacks.class.getName(), true, ServiceCallbacks.class.getClassLoader());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }


    protected abstract void initialize(final Context context, final SdkConfig config);
}
