// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): the property value
// constants the project's code uses.
package com.mapbox.mapboxsdk.style.layers;

public final class Property {

  public static final String VISIBLE = "visible";
  public static final String NONE = "none";
  public static final String LINE_CAP_ROUND = "round";
  public static final String LINE_JOIN_ROUND = "round";

  private Property() {
  }
}
