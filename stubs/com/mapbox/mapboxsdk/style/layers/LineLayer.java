// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): a layer of type
// "line"; its state is kept by Layer.
package com.mapbox.mapboxsdk.style.layers;

import androidx.annotation.NonNull;

public class LineLayer extends Layer {

  public LineLayer(@NonNull String layerId, @NonNull String sourceId) {
    super(layerId, sourceId);
  }

  @NonNull
  public LineLayer withProperties(@NonNull PropertyValue<?>... properties) {
    setProperties(properties);
    return this;
  }
}
