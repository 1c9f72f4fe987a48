// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): a layer of type
// "circle"; its state is kept by Layer.
package com.mapbox.mapboxsdk.style.layers;

import androidx.annotation.NonNull;

public class CircleLayer extends Layer {

  public CircleLayer(@NonNull String layerId, @NonNull String sourceId) {
    super(layerId, sourceId);
  }
}
