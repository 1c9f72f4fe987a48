// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): a named layout or
// paint property value of a layer.
package com.mapbox.mapboxsdk.style.layers;

import androidx.annotation.NonNull;

public class PropertyValue<T> {

  public final String name;
  public final T value;

  public PropertyValue(@NonNull String name, T value) {
    this.name = name;
    this.value = value;
  }
}
