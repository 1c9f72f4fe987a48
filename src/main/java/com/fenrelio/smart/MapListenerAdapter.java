/*
 * Base class for map event listeners: subclasses must handle the abstract start, tap, camera,
 * layer and stop events, while the remaining hooks default to doing nothing or returning false.
 */
package com.fenrelio.smart;

abstract class MapListenerAdapter {
    public void onAttach() {
    }

    public abstract void onStart();

    public abstract void onTap(Waypoint waypoint);

    public abstract void onCameraChanged(ItemProvider itemProvider);

    public abstract void onLayerChanged(RouteException routeException);

    public abstract void onStop();

    public void onPinch(GeoFeature geoFeature) {
    }

    public void onRotate(Guidance guidance) {
    }

    public boolean onLongPress(Route2 marker) {
        return false;
    }
}
