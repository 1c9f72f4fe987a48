// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): options that
// MapboxMap.addMarker turns into a Marker.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public abstract class BaseMarkerOptions {
  protected LatLng position;

  public BaseMarkerOptions position(LatLng position) {
    this.position = position;
    return this;
  }

  public abstract Marker getMarker();
}
