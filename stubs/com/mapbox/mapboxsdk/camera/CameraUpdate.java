// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): a change of camera,
// made by CameraUpdateFactory and applied by MapboxMap.
package com.mapbox.mapboxsdk.camera;

import androidx.annotation.NonNull;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {

  @NonNull
  CameraPosition getCameraPosition(@NonNull MapboxMap mapboxMap);
}
