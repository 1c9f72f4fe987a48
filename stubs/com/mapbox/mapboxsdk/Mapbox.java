// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): the SDK's singleton,
// created once by getInstance.
package com.mapbox.mapboxsdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class Mapbox {
  private static Mapbox INSTANCE;

  private Mapbox() {
  }

  public static synchronized Mapbox getInstance(@NonNull Context context, @Nullable String accessToken) {
    if (INSTANCE == null) {
      INSTANCE = new Mapbox();
    }
    return INSTANCE;
  }

  public static synchronized boolean hasInstance() {
    return INSTANCE != null;
  }
}
