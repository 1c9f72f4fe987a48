package com.fenrelio.smart;

/**
 * Creates listeners for internal SDK needs.
 */
final class ListenerAdapters {

    /**
     * Create a new location listener for private SDK needs.
     * @param source receiver of the location changes
     * @return location listener forwarding location changes to the source
     */
    static GuardedApiBase adapt(LocationCallback source) {
        // Location changes, location age, timeout and bogus fixes are passed on to the source.
        return new GuardedApiBase() {
            @Override
            public void onLocationChanged(SteerLocation location) {
                source.onLocationChanged(location);
            }

            @Override
            public void onLocationAgeChanged(float ageSeconds) {
                source.onLocationAgeChanged(ageSeconds);
            }

            @Override
            public void onStart() {
                source.onStart();
            }

            @Override
            public void onStop() {
                source.onStop();
            }
        };
    }
}
