// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): a layer of type
// "symbol"; its state is kept by Layer.
package com.mapbox.mapboxsdk.style.layers;

import androidx.annotation.NonNull;

public class SymbolLayer extends Layer {

  public SymbolLayer(@NonNull String layerId, @NonNull String sourceId) {
    super(layerId, sourceId);
  }

  @NonNull
  public SymbolLayer withProperties(@NonNull PropertyValue<?>... properties) {
    setProperties(properties);
    return this;
  }
}
