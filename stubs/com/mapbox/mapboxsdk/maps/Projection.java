// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): a plain Web Mercator
// projection of the camera (target, zoom, bearing, padding; tilt is ignored) onto the MapView's pixels.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import androidx.annotation.NonNull;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class Projection {
  /** Size of a tile in the SDK's logical pixels (dp). */
  private static final double TILE_SIZE = 512;
  private static final double EARTH_RADIUS = 6378137;
  private static final double MAX_LATITUDE = 85.051128779806604;

  private final MapboxMap mapboxMap;
  private final MapView mapView;

  Projection(MapboxMap mapboxMap, MapView mapView) {
    this.mapboxMap = mapboxMap;
    this.mapView = mapView;
  }

  /** The view's width, or the display's while the view has not been laid out. */
  float getWidth() {
    return mapView.getWidth() > 0 ? mapView.getWidth() : mapView.getResources().getDisplayMetrics().widthPixels;
  }

  float getHeight() {
    return mapView.getHeight() > 0 ? mapView.getHeight() : mapView.getResources().getDisplayMetrics().heightPixels;
  }

  /** Pixels across the whole world at the given zoom. */
  double worldSize(double zoom) {
    return TILE_SIZE * Math.pow(2, zoom) * mapView.getResources().getDisplayMetrics().density;
  }

  static double mercatorX(double longitude) {
    return (longitude + 180) / 360;
  }

  static double mercatorY(double latitude) {
    double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
    return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
  }

  static LatLng fromMercator(double x, double y) {
    return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
  }

  /** Where the camera target sits: the middle of the view inside the camera padding. */
  PointF getCenter() {
    double[] padding = mapboxMap.getCameraPosition().padding;
    return new PointF((float) (getWidth() + padding[0] - padding[2]) / 2, (float) (getHeight() + padding[1] - padding[3]) / 2);
  }

  @NonNull
  public PointF toScreenLocation(@NonNull LatLng location) {
    CameraPosition camera = mapboxMap.getCameraPosition();
    double scale = worldSize(camera.zoom);
    double dx = (mercatorX(location.getLongitude()) - mercatorX(camera.target.getLongitude())) * scale;
    double dy = (mercatorY(location.getLatitude()) - mercatorY(camera.target.getLatitude())) * scale;
    double bearing = Math.toRadians(camera.bearing);
    PointF center = getCenter();
    return new PointF((float) (center.x + dx * Math.cos(bearing) + dy * Math.sin(bearing)),
        (float) (center.y - dx * Math.sin(bearing) + dy * Math.cos(bearing)));
  }

  @NonNull
  public LatLng fromScreenLocation(@NonNull PointF point) {
    CameraPosition camera = mapboxMap.getCameraPosition();
    double scale = worldSize(camera.zoom);
    PointF center = getCenter();
    double sx = point.x - center.x;
    double sy = point.y - center.y;
    double bearing = Math.toRadians(camera.bearing);
    double dx = sx * Math.cos(bearing) - sy * Math.sin(bearing);
    double dy = sx * Math.sin(bearing) + sy * Math.cos(bearing);
    return fromMercator(mercatorX(camera.target.getLongitude()) + dx / scale,
        mercatorY(camera.target.getLatitude()) + dy / scale);
  }

  public double getMetersPerPixelAtLatitude(double latitude) {
    return Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * EARTH_RADIUS / worldSize(mapboxMap.getCameraPosition().zoom);
  }
}
