// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): a camera value. Fields
// a Builder leaves unset (zoom, bearing, tilt -1, target and padding null) keep the map's current value.
package com.mapbox.mapboxsdk.camera;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraPosition {

  public static final CameraPosition DEFAULT = new CameraPosition(new LatLng(0, 0), 0, 0, 0, new double[] {0, 0, 0, 0});

  public final LatLng target;
  public final double zoom;
  public final double tilt;
  public final double bearing;
  public final double[] padding;

  public CameraPosition(@Nullable LatLng target, double zoom, double tilt, double bearing, @Nullable double[] padding) {
    this.target = target;
    this.zoom = zoom;
    this.tilt = tilt;
    this.bearing = bearing;
    this.padding = padding;
  }

  public static final class Builder {
    private LatLng target = null;
    private double zoom = -1;
    private double tilt = -1;
    private double bearing = -1;
    private double[] padding = null;

    public Builder() {
    }

    public Builder(@Nullable CameraPosition previous) {
      if (previous != null) {
        target = previous.target;
        zoom = previous.zoom;
        tilt = previous.tilt;
        bearing = previous.bearing;
        padding = previous.padding;
      }
    }

    @NonNull
    public Builder target(@Nullable LatLng location) {
      target = location;
      return this;
    }

    @NonNull
    public Builder zoom(double zoom) {
      this.zoom = zoom;
      return this;
    }

    /** Normalised to [0, 360). */
    @NonNull
    public Builder bearing(double bearing) {
      double direction = bearing;
      while (direction >= 360) {
        direction -= 360;
      }
      while (direction < 0) {
        direction += 360;
      }
      this.bearing = direction;
      return this;
    }

    /** Clamped to [0, 60]. */
    @NonNull
    public Builder tilt(double tilt) {
      this.tilt = Math.max(0, Math.min(60, tilt));
      return this;
    }

    @NonNull
    public Builder padding(double left, double top, double right, double bottom) {
      padding = new double[] {left, top, right, bottom};
      return this;
    }

    @NonNull
    public CameraPosition build() {
      return new CameraPosition(target, zoom, tilt, bearing, padding);
    }
  }
}
