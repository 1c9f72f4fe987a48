/*
 * Fans one location source out to many LocationCallbacks. A single relay callback is attached to
 * the IpsLocationSource when the listener set grows to one, and detached when it drops to zero.
 * The relay repeats each event to every registered listener. start, shutdown, release and isActive
 * pass straight to the source.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/* package */ final class LocationUpdates {

    private final IpsLocationSource locationSource;
    /**
     * A HashSet, so adding the same callback twice keeps one entry and each event reaches it once.
     */
    private final Set<LocationCallback> listeners = new HashSet<>();
    /**
     * Created once in the constructor, so the same instance is handed to the source's addListener
     * and removeListener.
     */
    private final LocationCallback relay;

    LocationUpdates(Context context) {
        locationSource = new IpsLocationSource(context);
        relay = createRelay();
    }

    void release() {
        locationSource.release();
    }

    boolean isActive() {
        return locationSource.isStarted();
    }

    void shutdown() {
        locationSource.shutdown();
    }

    void start(SdkConfig config) {
        locationSource.start(config);
    }

    void addListener(long minTime, int minDistance, LocationCallback listener) {
        listeners.add(listener);
        // Only the transition from empty to one listener attaches the relay.
        if (listeners.size() == 1) {
            locationSource.addListener(relay);
        }
    }

    void removeListener(LocationCallback listener) {
        listeners.remove(listener);
        if (listeners.size() == 0) {
            locationSource.removeListener(relay);
        }
    }

    private LocationCallback createRelay() {
        return new LocationCallback() {
            @Override
            public void onStop() {
                for (LocationCallback callback : listeners) {
                    callback.onStop();
                }
            }

            @Override
            public void onLocationChanged(SteerLocation location) {
                for (LocationCallback callback : listeners) {
                    // Each listener is called in its own try block, so one that throws is logged
                    // and the rest still receive the fix.
                    try {
                        callback.onLocationChanged(location);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
                for (LocationCallback callback : listeners) {
                    try {
                        callback.onProviderDisabled(provider);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            }

            @Override
            public void onProviderEnabled(String provider) {
                for (LocationCallback callback : listeners) {
                    try {
                        callback.onProviderEnabled(provider);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                for (LocationCallback callback : listeners) {
                    try {
                        callback.onStatusChanged(provider, status, extras);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            }
        };
    }
}
