/*
 * Wraps a LocationCallback and throttles it by a LocationRequestOptions. checkThrottle rejects
 * fixes that arrive sooner than the fastest interval or fail the priority checks, and onStop is
 * rate-limited by the same interval test. Other callbacks pass straight through. onLocationChanged
 * filters nothing itself but records the delivery time that the next checkThrottle measures from.
 */
package com.fenrelio.smart;

import android.os.Bundle;

class ThrottledLocationListener implements LocationCallback {
    private long lastLocationTime = 0L;
    private long lastRequestTime = 0L;
    private final LocationCallback listener;
    private final LocationRequestOptions request;

    ThrottledLocationListener(LocationRequestOptions request, LocationCallback listener) {
        this.listener = listener;
        this.request = request;
    }

    /**
     * Elapsed time gets 300 ms of slack; e.g. with a fastest interval of 1000 ms, 600 ms elapsed
     * gives 1000 > 900, so -1, while 800 ms gives 1000 > 1100 false, so 0. A lastTime of 0 makes
     * elapsed the whole clock value, so the first call passes.
     */
    private int checkInterval(SteerLocation location, long lastTime) {
        long now = System.currentTimeMillis();
        long threshold = now - lastTime;
        return request.getFastestInterval() > threshold + 300 ? -1 : 0;
    }

    /**
     * Returns 0 to accept, -1 if too soon, -2 if priority 200 and the source is not "Fenrelio",
     * -3 if priority 100 or 102 fails the accuracy check.
     */
    int checkThrottle(SteerLocation location) {
        int result = checkInterval(location, lastLocationTime);
        if(result != 0) {
            return result;
        }

        switch (request.getPriority()) {
            case 200:
                if(!location.getSource().equals("Fenrelio")) {
                    return -2;
                }
                break;

            case 100:
            case 102:
                // Non-Fenrelio locations are rejected unless their accuracy value is below the request's limit
                if(!location.getSource().equals("Fenrelio")) {
                    if(!(location.getAccuracy() < request.getNumUpdates())) {
                        return -3;
                    }
                }
                break;
        }
        return 0;
    }

    public LocationRequestOptions getRequest() {
        return request;
    }

    @Override
    public void onLocationAgeChanged(float ageSeconds) {
        listener.onLocationAgeChanged(ageSeconds);
    }

    @Override
    public void onLocationChanged(SteerLocation location) {
        lastLocationTime = System.currentTimeMillis();
        // Clearing lastRequestTime lets the next onStop through right after a delivered fix.
        lastRequestTime = 0L;
        listener.onLocationChanged(location);
    }

    @Override
    public void onStart() {
        listener.onStart();
    }

    @Override
    public void onStop() {
        if(checkInterval(null, lastRequestTime) == 0) {
            listener.onStop();

            // Stamped only when onStop was forwarded, so the window counts from the last forwarded
            // stop.
            lastRequestTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        listener.onProviderDisabled(provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        listener.onProviderEnabled(provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        listener.onStatusChanged(provider, status, extras);
    }

    @Override
    public String toString() {
        return SdkUtils.describeObject(this, "request=" + request, "listener=" + listener);
    }

    public LocationCallback getListener() {
        return listener;
    }

    /**
     * Delegates to the wrapped listener's equals, so callers can find the wrapper registered for a
     * given listener.
     */
    public boolean wrapsListener(LocationCallback requestListener) {
        return listener.equals(requestListener);
    }
}
