// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): a layer of type
// "fill"; its state is kept by Layer.
package com.mapbox.mapboxsdk.style.layers;

import androidx.annotation.NonNull;

public class FillLayer extends Layer {

  public FillLayer(@NonNull String layerId, @NonNull String sourceId) {
    super(layerId, sourceId);
  }
}
