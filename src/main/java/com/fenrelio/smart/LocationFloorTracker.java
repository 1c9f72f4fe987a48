/*
 * Turns the location stream of SdkController's secondary engine into building and floor change
 * events for a set of ResponseCallback listeners. Adding the first listener subscribes to the
 * engine and removing the last one unsubscribes, so updates flow only while someone listens.
 * buildingRef and floorIndex hold the last reported indoor position; gps and network fixes reset
 * them and notify every listener, while other fixes notify only when the building or the floor
 * differs.
 */
package com.fenrelio.smart;

import java.util.HashSet;
import java.util.Set;

class LocationFloorTracker {
    /**
     * Created lazily on the first addListener; because it is a HashSet, adding the same callback
     * twice keeps a single entry.
     */
    private Set<ResponseCallback> listeners = null;
    private LocationCallback locationListener;
    private String buildingRef = null;
    private int floorIndex = 0;

    void addListener(ResponseCallback responseCallback) {
        if (listeners == null) {
            listeners = new HashSet<>();
        }
        // Checked before the add, so updates start only on the change from empty to non-empty;
        // adding to a set that already has listeners does not restart them.
        final boolean needStart = listeners.size() == 0;
        listeners.add(responseCallback);
        if (needStart) {
            startLocationUpdates();
        }
    }

    void removeListener(ResponseCallback listener) {
        if (listeners != null) {
            listeners.remove(listener);
            if (listeners.isEmpty()) {
                stopLocationUpdates();
            }
        }
    }

    void stopLocationUpdates() {
        if (locationListener != null) {
            SdkController.getSecondaryEngine().removeListener(locationListener);
        }
        locationListener = null;
    }

    void startLocationUpdates() {
        // Any earlier subscription is removed first, so repeated starts do not leave two callbacks
        // from this tracker on the engine.
        if (locationListener != null) {
            SdkController.getSecondaryEngine().removeListener(locationListener);
        }

        // The method reference is stored so that stopLocationUpdates can remove the exact instance
        // that was added.
        locationListener = this::onLocationUpdate;

        SdkController.getSecondaryEngine().addListener(locationListener);
    }

    private void onLocationUpdate(SteerLocation steersteerLocation) {
        if (listeners != null) {
            // GPS and network locations clear the building and floor state
            if (steersteerLocation.getSource().compareTo("gps") == 0
                    || steersteerLocation.getSource().compareTo("network") == 0) {
                buildingRef = null;
                floorIndex = 0;
                // Unlike indoor fixes, outdoor ones notify on every update, even when the state
                // was already cleared, passing floor 0 and a null building.
                for (ResponseCallback responseCallback: listeners) {
                    responseCallback.onEvent(floorIndex, buildingRef);
                }
            } else {
                boolean changed = false;
                final String incomingBuildingRef = steersteerLocation.getBuildingRef();
                final int incomingFloorIndex = steersteerLocation.getFloorIndex();

                if (listeners == null || listeners.isEmpty()) {
                    return;
                }

                // The sentinel no-building counts as no building only while none is stored: null
                // followed by no-building keeps null and reports nothing. Once a building is
                // stored, an incoming no-building differs from it and is stored as the new
                // building ref.
                if (buildingRef == null && incomingBuildingRef.equals("no-building")) {
                    changed = false;
                } else if (buildingRef == null && !incomingBuildingRef.equals("no-building")) {
                    changed = true;
                    buildingRef = incomingBuildingRef;
                } else if (!(incomingBuildingRef.compareTo(buildingRef) == 0)) {
                    changed = true;
                    buildingRef = incomingBuildingRef;
                }
                // The floor is compared on its own, so a floor change inside the same building,
                // for example from 2 to 3, still notifies the listeners.
                if (incomingFloorIndex != floorIndex) {
                    changed = true;
                    floorIndex = incomingFloorIndex;
                }

                if (changed) {
                    for (ResponseCallback responseCallback: listeners) {
                        responseCallback.onEvent(floorIndex, buildingRef);
                    }
                }
            }
        }
    }
}
