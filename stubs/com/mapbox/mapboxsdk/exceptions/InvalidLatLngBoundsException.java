// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): thrown by
// LatLngBounds.Builder.build() for fewer than two points.
package com.mapbox.mapboxsdk.exceptions;

public class InvalidLatLngBoundsException extends RuntimeException {

  public InvalidLatLngBoundsException(int latLngsListSize) {
    super("Cannot create a LatLngBounds from " + latLngsListSize + " items");
  }
}
