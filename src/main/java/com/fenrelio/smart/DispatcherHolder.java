/*
 * Keeps one process-wide DispatcherHolder. setInstance accepts only the first value and throws
 * IllegalStateException on any later call. While none is set, getInstance loads and initializes
 * ModuleRegistration, then returns whatever instance exists, possibly null.
 */
package com.fenrelio.smart;

abstract class DispatcherHolder extends ServiceModule {
    private static DispatcherHolder instance;

    protected abstract void dispatchEvent(ObjectKeyResolver objectKeyResolver);

    DispatcherHolder() {
    }

    public static void setInstance(DispatcherHolder instance) {
        if (DispatcherHolder.instance != null) {
            throw new IllegalStateException();
        }
        DispatcherHolder.instance = instance;
    }

    public static DispatcherHolder getInstance() {
        if (instance != null) {
            return instance;
        }
        try {
            Class.forName(ModuleRegistration.class.getName(), true, ModuleRegistration.class.getClassLoader());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return instance;
    }
}
