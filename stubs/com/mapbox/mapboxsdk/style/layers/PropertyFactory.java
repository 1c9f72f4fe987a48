// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): factories of the layer
// properties the project's code sets, under the style specification's names.
package com.mapbox.mapboxsdk.style.layers;

import java.util.Locale;

public final class PropertyFactory {

  private PropertyFactory() {
  }

  public static PropertyValue<String> visibility(String value) {
    return new PropertyValue<>("visibility", value);
  }

  public static PropertyValue<String> lineCap(String value) {
    return new PropertyValue<>("line-cap", value);
  }

  public static PropertyValue<String> lineJoin(String value) {
    return new PropertyValue<>("line-join", value);
  }

  public static PropertyValue<Float> lineWidth(Float value) {
    return new PropertyValue<>("line-width", value);
  }

  public static PropertyValue<Float> lineOpacity(Float value) {
    return new PropertyValue<>("line-opacity", value);
  }

  /** The colour as "rgba(r, g, b, a)". */
  public static PropertyValue<String> lineColor(int value) {
    return new PropertyValue<>("line-color", String.format(Locale.US, "rgba(%d, %d, %d, %s)",
        (value >> 16) & 0xFF, (value >> 8) & 0xFF, value & 0xFF, ((value >>> 24) & 0xFF) / 255f));
  }

  public static PropertyValue<String> iconImage(String value) {
    return new PropertyValue<>("icon-image", value);
  }

  public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) {
    return new PropertyValue<>("icon-allow-overlap", value);
  }
}
