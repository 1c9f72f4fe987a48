// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): the icon factory
// singleton; the project's code applies no icon from it.
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;

import androidx.annotation.NonNull;

public final class IconFactory {
  private static IconFactory instance;

  private IconFactory() {
  }

  public static synchronized IconFactory getInstance(@NonNull Context context) {
    if (instance == null) {
      instance = new IconFactory();
    }
    return instance;
  }
}
