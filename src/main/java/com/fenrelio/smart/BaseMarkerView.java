/*
 * Positions a FrameLayout over a Mapbox map at a coordinate decoded from a byte holder, centering
 * it on the projected screen point and tilting it with the camera. Before updatePosition does
 * anything it needs three things: data through setZ, the map through bindMapboxMap, and a MapView
 * found as its parent or grandparent when attached. Detaching clears the MapView, so updates stop
 * until the view is attached again. Subclasses react to each move through onPositionUpdated.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

class BaseMarkerView extends FrameLayout {

    /**
     * Holds the encoded coordinates. It is null until setZ is called, and updatePosition skips
     * while it or its bytes are null.
     */
    protected ByteHolder data = null;
    private MapboxMap mapboxMap;
    private MapView mapView;

    public BaseMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupMapView(findMapView());
    }

    void bindMapboxMap(SteerMapController mapController) {
        // Stores the controller's map; without it updatePosition cannot project coordinates and
        // does nothing.
        mapboxMap = mapController.getMap();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // In the layout editor no children are added at all.
        if (isInEditMode()) return;
        // Every added child is centered. Null params become wrap-content centered params,
        // FrameLayout params get their gravity overwritten, and any other params type passes
        // through unchanged.
        if (params == null) {
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            ((LayoutParams) params).gravity = Gravity.CENTER;
            child.setLayoutParams(params);
        } else if (params instanceof LayoutParams) {
            ((LayoutParams) params).gravity = Gravity.CENTER;
            child.setLayoutParams(params);
        }
        super.addView(child, index, params);
    }

    void setMapView(MapView mapView) {
        if (mapView == null) {
            return;
        }

        // Moves the compass to the front of its parent inside the MapView, if the map has one.
        View compassView = mapView.findViewById(com.mapbox.mapboxsdk.R.id.compassView);
        if (compassView != null) {
            compassView.bringToFront();
        }

        this.mapView = mapView;
    }

    public void updatePosition() {
        if (data != null && data.getBytes() != null && mapboxMap != null && mapView != null) {
            // Index 0 of the decoded array is used as latitude and index 1 as longitude.
            double[] latLngCoordinates = GeoCodec.getInstance().decodeBytes(data.getBytes());
            LatLng latLng = new LatLng(latLngCoordinates[0], latLngCoordinates[1]);
            PointF anchor = mapboxMap.getProjection().toScreenLocation(latLng);
            CameraPosition cameraPosition = mapboxMap.getCameraPosition();
            // Meters per screen pixel at this latitude, handed to subclasses as scale.
            float scale = (float) mapboxMap.getProjection().getMetersPerPixelAtLatitude(latLng.getLatitude());

            // Camera tilt, in degrees, becomes rotation about the view's X axis.
            setRotationX((float) cameraPosition.tilt);
            // The offsets center the view on the anchor. For an anchor at (500, 300) and a 200 by
            // 100 view, the translations are 400 and 250. The halves use integer division.
            setTranslationX(anchor.x - getWidth() / 2);
            setTranslationY(anchor.y - getHeight() / 2);
            onPositionUpdated(anchor, cameraPosition, scale);
        }
    }

    /**
     * Hook run after each successful reposition with the screen anchor, the camera and meters per
     * pixel. It does nothing here.
     */
    protected void onPositionUpdated(PointF pointF, CameraPosition cameraPosition, float scale) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.setMapView(findMapView());
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With no MapView, updatePosition does nothing until onAttachedToWindow finds one again.
        mapView = null;
    }

    /**
     * Replaces the data and repositions at once if the map and MapView are already set.
     */
    public void setZ(ByteHolder data) {
        this.data = data;
        updatePosition();
    }

    private void setupMapView(MapView mapView) {
        setMapView(mapView);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Makes a square layout from the shorter display side; a 1080 by 1920 pixel display gives
        // 1080 by 1080.
        int smallestSideInPixels = Math.min(metrics.widthPixels, metrics.heightPixels);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(smallestSideInPixels, smallestSideInPixels);
        setLayoutParams(layoutParams);
    }

    ByteHolder getData() {
        return data;
    }

    public BaseMarkerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupMapView(findMapView());
    }

    /**
     * Checks only the parent and the grandparent, and returns null when there is no parent or
     * neither is a MapView.
     */
    private MapView findMapView() {
        MapView mapView = null;
        ViewParent parent = getParent();
        if (parent instanceof MapView) {
            mapView = (MapView) parent;
        } else if (parent != null && parent.getParent() instanceof MapView) {
            mapView = (MapView) parent.getParent();
        }
        return mapView;
    }

    public BaseMarkerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupMapView(findMapView());
    }

    /**
     * Mutable byte container that starts as an empty array; setBytes stores the given array
     * reference.
     */
    static final class ByteHolder {
        private byte[] bytes = new byte[0];

        void setBytes(byte[] bytes) {
            this.bytes = bytes;
        }

        byte[] getBytes() {
            return bytes;
        }
    }
}
