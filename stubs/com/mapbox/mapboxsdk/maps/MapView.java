// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): a FrameLayout that draws
// no map; it holds the compass child (id compassView) and its MapboxMap, and turns taps and drags into map events.
package com.mapbox.mapboxsdk.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.android.gestures.MoveGestureDetector;

public class MapView extends FrameLayout {
  private final MapboxMap mapboxMap;
  private final MoveGestureDetector moveGestureDetector = new MoveGestureDetector();
  private final int touchSlop;
  private float downX;
  private float downY;
  private float lastX;
  private float lastY;
  private boolean dragged;
  private boolean moving;

  public MapView(@NonNull Context context, @Nullable MapboxMapOptions options) {
    super(context);
    ImageView compassView = new ImageView(context);
    compassView.setId(com.mapbox.mapboxsdk.R.id.compassView);
    addView(compassView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    mapboxMap = new MapboxMap(this);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  /** The callback gets the map next on the main looper. */
  public void getMapAsync(@NonNull OnMapReadyCallback callback) {
    new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(mapboxMap));
  }

  public void onCreate(@Nullable Bundle savedInstanceState) {
  }

  public void onStart() {
  }

  public void onResume() {
  }

  public void onPause() {
  }

  public void onStop() {
  }

  public void onLowMemory() {
  }

  public void onDestroy() {
  }

  public void onSaveInstanceState(@NonNull Bundle outState) {
  }

  /** A tap becomes a map click; a drag past the touch slop moves the camera while scrolling is enabled. */
  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = lastX = event.getX();
        downY = lastY = event.getY();
        dragged = false;
        moving = false;
        return true;
      case MotionEvent.ACTION_MOVE:
        if (!dragged && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
          dragged = true;
          moving = mapboxMap.getUiSettings().isScrollGesturesEnabled();
          if (moving) {
            mapboxMap.onMoveBegin(moveGestureDetector);
          }
        }
        if (moving) {
          mapboxMap.onMove(moveGestureDetector, event.getX() - lastX, event.getY() - lastY);
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (moving) {
          mapboxMap.onMoveEnd(moveGestureDetector);
        } else if (!dragged && event.getActionMasked() == MotionEvent.ACTION_UP) {
          mapboxMap.onTap(new PointF(event.getX(), event.getY()));
        }
        moving = false;
        return true;
      default:
        return super.onTouchEvent(event);
    }
  }
}
