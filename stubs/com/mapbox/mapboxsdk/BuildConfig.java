// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): the version constant
// of the library's BuildConfig. The stand-in follows the 9.2.0 API.
package com.mapbox.mapboxsdk;

public final class BuildConfig {
  public static final String MAPBOX_SDK_VERSION = "9.2.0-stand-in";
}
