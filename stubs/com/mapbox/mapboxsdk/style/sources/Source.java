// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): a style source known
// by its id; sources of other types than GeoJSON hold nothing here.
package com.mapbox.mapboxsdk.style.sources;

import androidx.annotation.NonNull;

public abstract class Source {
  private final String id;

  protected Source(@NonNull String id) {
    this.id = id;
  }

  @NonNull
  public String getId() {
    return id;
  }
}
