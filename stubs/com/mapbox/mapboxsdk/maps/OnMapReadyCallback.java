// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): told when the map of a
// MapView is ready.
package com.mapbox.mapboxsdk.maps;

import androidx.annotation.NonNull;

public interface OnMapReadyCallback {
  void onMapReady(@NonNull MapboxMap mapboxMap);
}
