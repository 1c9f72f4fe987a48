/*
 * Holds one process-wide ServiceProvider and declares two hooks, initialization with a guidance
 * flag and access to the event sink. setInstance may succeed only once while the slot is empty; a
 * second call throws.
 */
package com.fenrelio.smart;

import android.content.Context;

abstract class ServiceProvider extends ServiceModule {

    private static ServiceProvider instance;

    public static void setInstance(ServiceProvider implementation) {
        if (instance != null) {
            throw new IllegalStateException();
        }
        instance = implementation;
    }

    /**
     * If no instance is set yet, DefaultServiceProvider is loaded with initialize=true, which runs
     * its static initializers. Any failure is printed, and the result may still be null if nothing
     * set the instance.
     */
    public static ServiceProvider getInstance() {
        if (instance != null) {
            return instance;
        } else {
            try {
                // Initialize the default implementation class, which is expected to set the instance
                Class.forName(DefaultServiceProvider.class.getName(), true, DefaultServiceProvider.class.getClassLoader());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return instance;
        }
    }

    protected abstract void initialize(Context context, boolean initializeGuidance);

    protected abstract EventSink getNavigationEngine();

}
