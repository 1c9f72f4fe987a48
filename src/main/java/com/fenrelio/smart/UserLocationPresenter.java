/*
 * Keeps a UserLocationView marker in step with SteerLocation updates. setLocation gives a location
 * an encoded point if it lacks one and wraps it as the marker's target state. refresh then hides
 * the marker, places it at once, or animates it there, depending on the enabled flag, the location
 * source and the current building and floor. Animation runs for two seconds through the view's "z"
 * property, interpolating decoded coordinates linearly, and the accuracy follows computeElevation.
 * Camera moves reposition the view.
 */
package com.fenrelio.smart;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.view.View;

import com.mapbox.mapboxsdk.maps.MapboxMap;

class UserLocationPresenter implements MapboxMap.OnCameraMoveListener {
  private final UserLocationView view;
  private SteerLocation location = null;
  private BaseMarkerView.ByteHolder markerState;
  private boolean enabled = true;
  private int floorIndex = 0;
  private String buildingRef = "no-building";
  /**
   * -1 means no override. Any other value replaces the capped accuracy for "Fenrelio" locations
   * until the next visible refresh resets it.
   */
  private float overrideValue = -1.0f;
  private boolean active;
  private float maxElevation = 15.0f;

  UserLocationPresenter(UserLocationView view) {
    this.view = view;
  }

  private boolean shouldBeVisible() {
    // Visible for gps or network sources, for a location in another building than buildingRef, or
    // for one on the shown floor. Example: with buildingRef "B1" and floorIndex 2, an indoor fix
    // in "B1" on floor 1 is hidden.
    return location != null && (location.getSource().compareTo("gps") == 0 ||
        location.getSource().compareTo("network") == 0 ||
        !location.getBuildingRef().equals(buildingRef) ||
        location.getFloorIndex() == floorIndex);
  }

  private void refresh() {
    if (!enabled) {
      view.setVisibility(View.GONE);
      return;
    }

    if (shouldBeVisible()) {
      overrideValue = -1f;
      // A marker with no data, or one not showing, is placed directly because there is no start
      // value to animate from; a visible marker animates from its current data.
      if (view.getData() == null || view.getVisibility() != View.VISIBLE) {
        setActive(false);
        view.setZ(markerState);
        view.setAccuracy(computeElevation(location));
        view.setVisibility(View.VISIBLE);
      } else {
        animateMarker();
      }
    } else {
      if (view.getVisibility() == View.VISIBLE) {
        view.setVisibility(View.GONE);
      }
    }
  }

  void setOverrideValue(float overrideValue) {
    // Ignored until a valid location has been placed on the view.
    if (location != null && location.isValid() && view.getData() != null) {
      this.overrideValue = overrideValue;
      animateMarker();
    }
  }

  void setLocation(SteerLocation location) {
    if (location == null) {
      return;
    }
    this.location = location;

    // Locations with no encoded point get one from latitude and longitude before the marker state
    // is built from it.
    if (GeoCodec.getInstance().encodePoint(this.location).length == 0) {
      GeoCodec.getInstance().writePoint(
          this.location, GeoCodec.getInstance().encodeLatLng(
              this.location.getLatitude(),
              this.location.getLongitude()
          )
      );
    }

    // A fresh holder for each fix, so the end value held by a running animation is not altered by
    // the next fix.
    markerState = new BaseMarkerView.ByteHolder();
    markerState.setBytes(GeoCodec.getInstance().encodePoint(this.location));
    refresh();
  }

  void pause() {
    view.startHeadingUpdates();
  }

  void resume() {
    view.stopHeadingUpdates();
  }


  @Override
  public void onCameraMove() {
    view.updatePosition();
  }

  private void animateMarker() {

    ValueAnimator markerAnimation = ObjectAnimator.ofObject(
        view,
        "z",
        new MarkerEvaluator(),
        view.getData(),
        markerState);
    markerAnimation.setDuration(2000); // milliseconds
    markerAnimation.start();

    view.animateAccuracy(computeElevation(location));
  }

  private static class MarkerEvaluator implements TypeEvaluator<BaseMarkerView.ByteHolder> {
    /**
     * One holder is reused for every frame, so each evaluate overwrites and returns the same
     * object.
     */
    private BaseMarkerView.ByteHolder state = new BaseMarkerView.ByteHolder();

    @Override
    public BaseMarkerView.ByteHolder evaluate(
        float fraction,
        BaseMarkerView.ByteHolder startValue,
        BaseMarkerView.ByteHolder endValue) {

      double[] start = GeoCodec.getInstance().decodeBytes(startValue.getBytes());
      double[] end = GeoCodec.getInstance().decodeBytes(endValue.getBytes());

      double latStart = start[0];
      double lonStart = start[1];

      double latEnd = end[0];
      double lonEnd = end[1];

      // Example: fraction 0.5 from latitude 10 to latitude 20 gives 15.
      double lat = latStart + (latEnd - latStart) * fraction;
      double lon = lonStart + (lonEnd - lonStart) * fraction;

      state.setBytes(GeoCodec.getInstance().encodeLatLng(lat, lon));
      return state;
    }
  }

  /**
   * Fenrelio fixes cap accuracy at maxElevation (15) unless an override is set, so 40 becomes 15;
   * -1 marks no override, and other sources pass through as is.
   */
  private float computeElevation(final SteerLocation location) {
    if (location.getSource().equals("Fenrelio")) {
      if (overrideValue == -1f) {
        float realAccuracy = location.getAccuracy();
        if (realAccuracy > maxElevation) {
          realAccuracy = maxElevation;
        }
        return realAccuracy;
      } else {
        return overrideValue;
      }
    } else {
      return location.getAccuracy();
    }
  }

  void setActive(boolean active) {
    // Acts only on a real change, so repeated calls do not toggle the pointer again.
    if (this.active != active && view != null) {
      view.setPointerShown(active);
      this.active = active;
    }
  }

  boolean isActive() {
    return active;
  }

  void setBuilding(String building, int floor) {
    this.buildingRef = building;
    this.floorIndex = floor;

    // While active, the new building and floor are stored but not applied until refresh runs
    // again, for example on the next setLocation.
    if (!active) {
      refresh();
    }
  }

  /**
   * Only stores the flag; the marker changes on the next refresh.
   */
  void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
