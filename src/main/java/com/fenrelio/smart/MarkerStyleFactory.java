package com.fenrelio.smart;

import android.content.Context;

import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;

/**
 * Route style: the layer properties, markers and polylines a route is drawn with, and the image
 * resources of its points.
 */
interface MarkerStyleFactory {

    PropertyValue[] createProperties(Context context, int roundCap, int roundJoin);

    PropertyValue[] createFillProperties(Context context, int opacity);

    PropertyValue[] createTextProperties(Context context, int fillColor);

    PropertyValue[] createIconProperties(Context context, int fillColor);

    PropertyValue[] createSymbolProperties(Context context, int fillColor);

    PropertyValue[] createLineProperties(Context context, int fillColor);

    MarkerOptions createMarker(Context context, int iconSize);

    MarkerOptions createClusterMarker(Context context, int fillColor);

    MarkerOptions createOpacityMarker(Context context, int fillColor);

    MarkerOptions createMarkerForLevel(Context context, Waypoint waypoint, int level);

    MarkerOptions createPinMarker(Context context, int fillColor);

    PolylineOptions createPolyline(Context context, int color, int size);

    int getLineColor();

    int getFillColor();

    int getIconId();

    int getTextSize();

    int getZIndex();

    int getMaxZoom();

    int getOpacity();

    /**
     * 1: each floor group holds the whole route; 2: only on multi-building routes; else per floor.
     */
    int getLayerType();
}
