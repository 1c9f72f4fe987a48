/*
 * Keeps one process-wide EngineHolder that setInstance accepts only once, throwing
 * IllegalStateException on a second call, and that getInstance returns after forcing class
 * initialization when unset.
 */
package com.fenrelio.smart;

abstract class EngineHolder extends ServiceModule {

    private static EngineHolder instance;

    public static void setInstance(EngineHolder engineHolder) {
        if (EngineHolder.instance != null)
            throw new IllegalStateException();
        EngineHolder.instance = engineHolder;
    }

    public static EngineHolder getInstance() {
        if (instance != null)
            return instance;

        try {
            // Loads and initializes DefaultTelemetryHandler so its static code runs; whatever
            // instance is set afterwards is returned, which may still be null.
            Class.forName(DefaultTelemetryHandler.class.getName(), true, DefaultTelemetryHandler.class.getClassLoader());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }
}
