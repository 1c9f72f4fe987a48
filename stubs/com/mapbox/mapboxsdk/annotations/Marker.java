// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): a marker on the map at
// its position, known by the id MapboxMap gives it.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Marker {
  private final LatLng position;
  private long id = -1;

  Marker(LatLng position) {
    this.position = position;
  }

  public LatLng getPosition() {
    return position;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }
}
