package com.fenrelio.smart;

/**
 * Module singleton for the indoor data store, set once. getInstance loads SdkInitializer with
 * initialization, which registers the instance from its static block.
 */
abstract class PositionTracker extends ServiceModule {

    private static PositionTracker instance;

    /**
     * A second registration throws, so only the first instance stays.
     */
    public static void setInstance(PositionTracker instance) {
        if (PositionTracker.instance != null) {
            throw new IllegalStateException();
        }
        PositionTracker.instance = instance;
    }

    public static PositionTracker getInstance() {
        if (instance == null) {
            try {
                Class.forName(SdkInitializer.class.getName(), true, SdkInitializer.class.getClassLoader());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * True while an offline bundle is being installed, so map data queries wait for it.
     */
    protected abstract void setTracking(boolean tracking);
}
