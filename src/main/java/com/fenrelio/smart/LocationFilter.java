/*
 * Sits between a location source and a LocationCallback, passing on only fixes that isBetterFix
 * prefers over the last one accepted. Stop and provider events are forwarded unchanged. Platform
 * Location objects are first copied into a SteerLocation with floor index 0 and then go through
 * the same filter.
 */
package com.fenrelio.smart;

import android.location.Location;
import android.os.Bundle;

/* package */ class LocationFilter implements LocationCallback {

    /**
     * Last fix passed on; null until the first valid fix, which is always accepted.
     */
    private SteerLocation lastLocation = null;
    private final LocationCallback delegate;

    LocationFilter(LocationCallback callback) {
        delegate = callback;
    }

    @Override
    public void onStop() {
        delegate.onStop();
    }

    @Override
    public void onLocationChanged(SteerLocation location) {
        if (isBetterFix(lastLocation, location)) {
            lastLocation = location;
            delegate.onLocationChanged(location);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        delegate.onProviderDisabled(provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        delegate.onProviderEnabled(provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        delegate.onStatusChanged(provider, status, extras);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Copies only provider, accuracy, bearing, coordinates, altitude and time; other data on
        // the platform fix is not carried over.
        SteerLocation replacement = LocationFactory.createLocation(location.getProvider());
        replacement.setAccuracy(location.getAccuracy());
        replacement.setBearing(location.getBearing());
        replacement.setLatitude(location.getLatitude());
        replacement.setLongitude(location.getLongitude());
        replacement.setAltitude(location.getAltitude());
        replacement.setTime(location.getTime());
        replacement.setFloorIndex(0);
        onLocationChanged(replacement);
    }

    private static boolean isUsable(SteerLocation location) {
        // Accuracy below 20 counts as usable; 20 itself does not.
        return location.getAccuracy() < 20;
    }

    private static boolean isBetterFix(SteerLocation old, SteerLocation location) {
        // Invalid fixes and a NaN accuracy are dropped before any comparison, even when there is
        // no previous fix.
        if (location == null || !location.isValid() || Double.isNaN(location.getAccuracy())) {
            return false;
        }
        if (old == null) {
            // any fix is better than no fix
            return true;
        }
        // Checked after the null case, so a first fix without accuracy is still accepted but later
        // ones are not.
        if (!location.hasAccuracy()) {
            return false;
        }
        if (old.getSource().equals(location.getSource())) {
            // always use latest location from same source
            return true;
        }
        // A fix more than 15000 ms newer than the kept one wins regardless of accuracy; a gap of
        // exactly 15000 ms does not.
        if ((old.getTime() + 1000 * 15) < location.getTime()) {
            // location expires in 15 seconds
            return true;
        }
        // A fix with a floor index replacing one without wins if it is usable or more accurate.
        // For example, accuracy 18 beats an old 10 because 18 < 20.
        if (!old.hasFloorIndex() && location.hasFloorIndex()) {
            if (isUsable(location) || location.getAccuracy() < old.getAccuracy()) {
                // directed provider is preferred
                return true;
            }
        }
        // When both fixes have a floor index or both lack one, equal or better accuracy wins: old
        // 12 against new 12 accepts.
        if (old.hasFloorIndex() == location.hasFloorIndex() && old.getAccuracy() >= location.getAccuracy()) {
            return true;
        }
        // Last resort for a poor old fix. With old accuracy 30 (not usable), a new 5 wins because
        // 30 > 25, while a new 6 does not because 30 is not > 30.
        if (!isUsable(old) && old.getAccuracy() > 5 * location.getAccuracy()) {
            return true;
        }
        return false;
    }
}
