// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): the box around the
// points given to its Builder.
package com.mapbox.mapboxsdk.geometry;

import androidx.annotation.NonNull;

import com.mapbox.mapboxsdk.exceptions.InvalidLatLngBoundsException;

import java.util.ArrayList;
import java.util.List;

public class LatLngBounds {
  private final double latitudeNorth;
  private final double latitudeSouth;
  private final double longitudeEast;
  private final double longitudeWest;

  LatLngBounds(double northLatitude, double eastLongitude, double southLatitude, double westLongitude) {
    this.latitudeNorth = northLatitude;
    this.longitudeEast = eastLongitude;
    this.latitudeSouth = southLatitude;
    this.longitudeWest = westLongitude;
  }

  public double getLatNorth() {
    return latitudeNorth;
  }

  public double getLatSouth() {
    return latitudeSouth;
  }

  public double getLonEast() {
    return longitudeEast;
  }

  public double getLonWest() {
    return longitudeWest;
  }

  public static final class Builder {
    private final List<LatLng> latLngList = new ArrayList<>();

    @NonNull
    public Builder include(@NonNull LatLng latLng) {
      latLngList.add(latLng);
      return this;
    }

    @NonNull
    public LatLngBounds build() {
      if (latLngList.size() < 2) {
        throw new InvalidLatLngBoundsException(latLngList.size());
      }
      double north = -90;
      double south = 90;
      double east = -180;
      double west = 180;
      for (LatLng latLng : latLngList) {
        north = Math.max(north, latLng.getLatitude());
        south = Math.min(south, latLng.getLatitude());
        east = Math.max(east, latLng.getLongitude());
        west = Math.min(west, latLng.getLongitude());
      }
      return new LatLngBounds(north, east, south, west);
    }
  }
}
