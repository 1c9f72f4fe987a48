// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): the map's state. Camera
// changes apply at once; their callbacks and the idle listeners run next on the main looper.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.annotations.BaseMarkerOptions;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MapboxMap {
  private static final String TAG = "Mbgl-MapboxMap";

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final UiSettings uiSettings = new UiSettings();
  private final Projection projection;
  private CameraPosition cameraPosition = CameraPosition.DEFAULT;
  private double minZoom = 0;
  private double maxZoom = 25.5;
  private LatLngBounds targetBounds = null;
  private Style style = null;
  private Style.Builder loadingStyle = null;

  private final List<OnCameraIdleListener> cameraIdleListeners = new CopyOnWriteArrayList<>();
  private final List<OnCameraMoveListener> cameraMoveListeners = new CopyOnWriteArrayList<>();
  private final List<OnMapClickListener> mapClickListeners = new CopyOnWriteArrayList<>();
  private final List<OnMoveListener> moveListeners = new CopyOnWriteArrayList<>();

  MapboxMap(MapView mapView) {
    projection = new Projection(this, mapView);
  }

  // Camera

  @NonNull
  public CameraPosition getCameraPosition() {
    return cameraPosition;
  }

  public void setCameraPosition(@NonNull CameraPosition cameraPosition) {
    moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), null);
  }

  public void moveCamera(@NonNull CameraUpdate update, @Nullable CancelableCallback callback) {
    applyCamera(update, callback);
  }

  public void easeCamera(@NonNull CameraUpdate update, @Nullable CancelableCallback callback) {
    applyCamera(update, callback);
  }

  public void easeCamera(@NonNull CameraUpdate update, int durationMs, @Nullable CancelableCallback callback) {
    applyCamera(update, callback);
  }

  public void animateCamera(@NonNull CameraUpdate update, int durationMs, @Nullable CancelableCallback callback) {
    applyCamera(update, callback);
  }

  /** Moves without animation: camera move listeners now, then onFinish and the idle listeners. */
  private void applyCamera(CameraUpdate update, @Nullable CancelableCallback callback) {
    cameraPosition = constrain(update.getCameraPosition(this));
    for (OnCameraMoveListener listener : cameraMoveListeners) {
      listener.onCameraMove();
    }
    handler.post(() -> {
      if (callback != null) {
        callback.onFinish();
      }
      notifyCameraIdle();
    });
  }

  private void notifyCameraIdle() {
    for (OnCameraIdleListener listener : cameraIdleListeners) {
      listener.onCameraIdle();
    }
  }

  /** Unset fields keep their current value; zoom and target stay within the limits set. */
  private CameraPosition constrain(CameraPosition next) {
    LatLng target = next.target != null ? next.target : cameraPosition.target;
    if (targetBounds != null) {
      target = new LatLng(Math.max(targetBounds.getLatSouth(), Math.min(targetBounds.getLatNorth(), target.getLatitude())),
          Math.max(targetBounds.getLonWest(), Math.min(targetBounds.getLonEast(), target.getLongitude())));
    }
    double zoom = Math.max(minZoom, Math.min(maxZoom, next.zoom >= 0 ? next.zoom : cameraPosition.zoom));
    return new CameraPosition(target, zoom,
        next.tilt >= 0 ? next.tilt : cameraPosition.tilt,
        next.bearing >= 0 ? next.bearing : cameraPosition.bearing,
        next.padding != null ? next.padding : cameraPosition.padding);
  }

  /** The camera that shows the bounds inside the view less the padding (left, top, right, bottom). */
  @NonNull
  public CameraPosition getCameraForLatLngBounds(@NonNull LatLngBounds bounds, @NonNull int[] padding, double bearing, double tilt) {
    double west = Projection.mercatorX(bounds.getLonWest());
    double east = Projection.mercatorX(bounds.getLonEast());
    double north = Projection.mercatorY(bounds.getLatNorth());
    double south = Projection.mercatorY(bounds.getLatSouth());
    double angle = Math.toRadians(bearing);
    double cos = Math.abs(Math.cos(angle));
    double sin = Math.abs(Math.sin(angle));
    double width = (east - west) * cos + (south - north) * sin;
    double height = (east - west) * sin + (south - north) * cos;
    double scale = Math.min((projection.getWidth() - padding[0] - padding[2]) / width,
        (projection.getHeight() - padding[1] - padding[3]) / height);
    double zoom = Math.log(scale / projection.worldSize(0)) / Math.log(2);
    return new CameraPosition.Builder()
        .target(Projection.fromMercator((west + east) / 2, (north + south) / 2))
        .zoom(Double.isNaN(zoom) ? maxZoom : zoom)
        .bearing(bearing)
        .tilt(tilt)
        .build();
  }

  public void setMinZoomPreference(double minZoom) {
    this.minZoom = minZoom;
  }

  public void setMaxZoomPreference(double maxZoom) {
    this.maxZoom = maxZoom;
  }

  public void setLatLngBoundsForCameraTarget(@Nullable LatLngBounds latLngBounds) {
    targetBounds = latLngBounds;
  }

  @NonNull
  public Projection getProjection() {
    return projection;
  }

  /** Stand-in only, no such member in the library: the middle of the map view. */
  @NonNull
  public PointF l() {
    return new PointF(projection.getWidth() / 2, projection.getHeight() / 2);
  }

  /** Stand-in only, no such member in the library: the size of the map view. */
  @NonNull
  public PointF m() {
    return new PointF(projection.getWidth(), projection.getHeight());
  }

  @NonNull
  public UiSettings getUiSettings() {
    return uiSettings;
  }

  // Style

  /** Loads the style JSON from the builder's URL on a worker thread; the style is null until it is in. */
  public void setStyle(@NonNull Style.Builder builder, @Nullable Style.OnStyleLoaded callback) {
    style = null;
    loadingStyle = builder;
    new Thread(() -> {
      Style loaded;
      try {
        loaded = Style.fromJson(Style.fetch(builder.getUri()));
      } catch (Exception e) {
        Log.e(TAG, "Failed to load the style " + builder.getUri() + ": " + e);
        return;
      }
      handler.post(() -> {
        if (loadingStyle == builder) {
          style = loaded;
          if (callback != null) {
            callback.onStyleLoaded(loaded);
          }
        }
      });
    }, "StyleLoader").start();
  }

  @Nullable
  public Style getStyle() {
    return style;
  }

  @NonNull
  public List<Feature> queryRenderedFeatures(@NonNull PointF coordinates, @Nullable String... layerIds) {
    return queryRenderedFeatures(new RectF(coordinates.x, coordinates.y, coordinates.x, coordinates.y), layerIds);
  }

  @NonNull
  public List<Feature> queryRenderedFeatures(@NonNull RectF coordinates, @Nullable String... layerIds) {
    if (style == null) {
      return new ArrayList<>();
    }
    return style.queryRenderedFeatures(projection, coordinates, layerIds);
  }

  // Annotations: nothing is drawn and the project's code reads nothing back, so none is kept

  @NonNull
  public Marker addMarker(@NonNull BaseMarkerOptions markerOptions) {
    return new Marker();
  }

  @NonNull
  public List<Marker> addMarkers(@NonNull List<? extends BaseMarkerOptions> markerOptionsList) {
    List<Marker> added = new ArrayList<>();
    for (BaseMarkerOptions options : markerOptionsList) {
      added.add(addMarker(options));
    }
    return added;
  }

  public void removeAnnotation(long id) {
  }

  // Listeners

  public void addOnCameraIdleListener(@NonNull OnCameraIdleListener listener) {
    cameraIdleListeners.add(listener);
  }

  public void removeOnCameraIdleListener(@NonNull OnCameraIdleListener listener) {
    cameraIdleListeners.remove(listener);
  }

  /** Camera changes here are never animated, so none is canceled: the listener is not kept. */
  public void addOnCameraMoveCancelListener(@NonNull OnCameraMoveCanceledListener listener) {
  }

  public void addOnCameraMoveListener(@NonNull OnCameraMoveListener listener) {
    cameraMoveListeners.add(listener);
  }

  public void addOnMapClickListener(@NonNull OnMapClickListener listener) {
    mapClickListeners.add(listener);
  }

  public void removeOnMapClickListener(@NonNull OnMapClickListener listener) {
    mapClickListeners.remove(listener);
  }

  public void addOnMoveListener(@NonNull OnMoveListener listener) {
    moveListeners.add(listener);
  }

  public void removeOnMoveListener(@NonNull OnMoveListener listener) {
    moveListeners.remove(listener);
  }

  // Gestures, from MapView

  /** A tap: the click listeners in order until one consumes it. */
  void onTap(PointF point) {
    LatLng latLng = projection.fromScreenLocation(point);
    for (OnMapClickListener listener : mapClickListeners) {
      if (listener.onMapClick(latLng)) {
        return;
      }
    }
  }

  void onMoveBegin(MoveGestureDetector detector) {
    for (OnMoveListener listener : moveListeners) {
      listener.onMoveBegin(detector);
    }
  }

  /** A drag by (dx, dy) pixels: the map follows the finger. */
  void onMove(MoveGestureDetector detector, float dx, float dy) {
    PointF center = projection.getCenter();
    cameraPosition = constrain(new CameraPosition.Builder()
        .target(projection.fromScreenLocation(new PointF(center.x - dx, center.y - dy))).build());
    for (OnMoveListener listener : moveListeners) {
      listener.onMove(detector);
    }
    for (OnCameraMoveListener listener : cameraMoveListeners) {
      listener.onCameraMove();
    }
  }

  void onMoveEnd(MoveGestureDetector detector) {
    for (OnMoveListener listener : moveListeners) {
      listener.onMoveEnd(detector);
    }
    handler.post(this::notifyCameraIdle);
  }

  public interface CancelableCallback {
    void onCancel();

    void onFinish();
  }

  public interface OnCameraIdleListener {
    void onCameraIdle();
  }

  public interface OnCameraMoveCanceledListener {
    void onCameraMoveCanceled();
  }

  public interface OnCameraMoveListener {
    void onCameraMove();
  }

  public interface OnMapClickListener {
    boolean onMapClick(@NonNull LatLng point);
  }

  public interface OnMoveListener {
    void onMoveBegin(@NonNull MoveGestureDetector detector);

    void onMove(@NonNull MoveGestureDetector detector);

    void onMoveEnd(@NonNull MoveGestureDetector detector);
  }
}
