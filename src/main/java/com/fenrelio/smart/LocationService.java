/*
 * Keeps one process-wide LocationService implementation. register accepts a provider only while
 * none is set. current, when none is registered yet, loads ManagerRegistration with static
 * initialization, expecting that to call register; if it does not, current returns null.
 */
package com.fenrelio.smart;

import java.util.List;

abstract class LocationService extends ServiceModule {
    private static LocationService instance;

    public static void register(LocationService provider) {
        if (instance != null) {
            // A second registration throws, so the first provider stays in place.
            throw new IllegalStateException();
        }
        instance = provider;
    }

    public static LocationService current() {
        LocationService current = instance;
        if (current != null) {
            return current;
        } else {
            // Initializing the class is expected to register an implementation.
            try {
                // Passing true runs the class's static initializers. Any failure is only printed,
                // and the possibly still-null instance is returned.
                Class.forName(ManagerRegistration.class.getName(),
                        true,
                        ManagerRegistration.class.getClassLoader());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return instance;
        }
    }

    protected abstract List<Geofence> loadFloors(SteerLocation position);

    protected abstract void addFloor(Geofence floorfence);
}
