// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): options that
// MapboxMap.addMarker turns into a Marker. No marker is drawn, so the position is not kept.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public abstract class BaseMarkerOptions {

  public BaseMarkerOptions position(LatLng position) {
    return this;
  }
}
