// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): the map's UI and
// gesture flags and margins. Nothing is drawn; MapView reads the scroll flag for its drag gesture.
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {
  private boolean compassEnabled = true;
  private boolean logoEnabled = true;
  private boolean scrollGesturesEnabled = true;
  private boolean rotateGesturesEnabled = true;
  private boolean tiltGesturesEnabled = true;
  private boolean zoomGesturesEnabled = true;
  private final int[] compassMargins = new int[4];
  private final int[] attributionMargins = new int[4];

  UiSettings() {
  }

  public void setCompassEnabled(boolean compassEnabled) {
    this.compassEnabled = compassEnabled;
  }

  public boolean isCompassEnabled() {
    return compassEnabled;
  }

  public void setCompassMargins(int left, int top, int right, int bottom) {
    setMargins(compassMargins, left, top, right, bottom);
  }

  public void setAttributionMargins(int left, int top, int right, int bottom) {
    setMargins(attributionMargins, left, top, right, bottom);
  }

  public void setLogoEnabled(boolean enabled) {
    logoEnabled = enabled;
  }

  public void setTiltGesturesEnabled(boolean tiltGesturesEnabled) {
    this.tiltGesturesEnabled = tiltGesturesEnabled;
  }

  public boolean isScrollGesturesEnabled() {
    return scrollGesturesEnabled;
  }

  public void setAllGesturesEnabled(boolean enabled) {
    scrollGesturesEnabled = enabled;
    rotateGesturesEnabled = enabled;
    tiltGesturesEnabled = enabled;
    zoomGesturesEnabled = enabled;
  }

  private static void setMargins(int[] margins, int left, int top, int right, int bottom) {
    margins[0] = left;
    margins[1] = top;
    margins[2] = right;
    margins[3] = bottom;
  }
}
