// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): the map's UI and
// gesture flags. Nothing is drawn, so only the flags read back are kept: the compass flag, and the
// scroll flag that MapView reads for its drag gesture.
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {
  private boolean compassEnabled = true;
  private boolean scrollGesturesEnabled = true;

  UiSettings() {
  }

  public void setCompassEnabled(boolean compassEnabled) {
    this.compassEnabled = compassEnabled;
  }

  public boolean isCompassEnabled() {
    return compassEnabled;
  }

  public void setCompassMargins(int left, int top, int right, int bottom) {
  }

  public void setAttributionMargins(int left, int top, int right, int bottom) {
  }

  public void setLogoEnabled(boolean enabled) {
  }

  public void setTiltGesturesEnabled(boolean tiltGesturesEnabled) {
  }

  public boolean isScrollGesturesEnabled() {
    return scrollGesturesEnabled;
  }

  public void setAllGesturesEnabled(boolean enabled) {
    scrollGesturesEnabled = enabled;
  }
}
