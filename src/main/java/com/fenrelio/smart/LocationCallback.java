/*
 * Location listener contract that delivers SteerLocation updates plus optional age, start and stop
 * notifications; the platform LocationListener methods get empty defaults here, so only the
 * SteerLocation overload must be implemented.
 */
package com.fenrelio.smart;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

interface LocationCallback extends LocationListener {

        default void onLocationAgeChanged(float ageSeconds) { }

        default void onStart() { }

        default void onStop() { }

        void onLocationChanged(SteerLocation locationEntity);


        // These are empty just to support Android's LocationListener
        @Override
        default void onLocationChanged(Location location) { }
        @Override
        default void onProviderDisabled(String provider) { }
        @Override
        default void onProviderEnabled(String provider) { }
        @Override
        default void onStatusChanged(String provider, int status, Bundle extras) { }
    }
