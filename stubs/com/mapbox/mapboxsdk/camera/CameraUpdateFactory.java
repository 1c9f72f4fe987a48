// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): the camera updates the
// project's code makes. Bounds are fitted by MapboxMap.getCameraForLatLngBounds.
package com.mapbox.mapboxsdk.camera;

import androidx.annotation.NonNull;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public final class CameraUpdateFactory {

  private CameraUpdateFactory() {
  }

  public static CameraUpdate newCameraPosition(@NonNull CameraPosition cameraPosition) {
    return mapboxMap -> cameraPosition;
  }

  /** Keeps the map's current bearing and tilt. */
  public static CameraUpdate newLatLngBounds(@NonNull LatLngBounds bounds, int padding) {
    return mapboxMap -> mapboxMap.getCameraForLatLngBounds(bounds, new int[] {padding, padding, padding, padding},
        mapboxMap.getCameraPosition().bearing, mapboxMap.getCameraPosition().tilt);
  }

  public static CameraUpdate newLatLngBounds(@NonNull LatLngBounds bounds, double bearing, double tilt, int padding) {
    return mapboxMap -> mapboxMap.getCameraForLatLngBounds(bounds, new int[] {padding, padding, padding, padding},
        bearing, tilt);
  }

  public static CameraUpdate paddingTo(double left, double top, double right, double bottom) {
    return mapboxMap -> new CameraPosition.Builder().padding(left, top, right, bottom).build();
  }
}
