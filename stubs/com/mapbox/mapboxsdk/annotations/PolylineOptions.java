// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): the builder of a line's
// points, colour and width. The project's code never puts a polyline on the map, so nothing is kept.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class PolylineOptions {

  public PolylineOptions addAll(Iterable<LatLng> points) {
    return this;
  }

  public PolylineOptions color(int color) {
    return this;
  }

  public PolylineOptions width(float width) {
    return this;
  }
}
