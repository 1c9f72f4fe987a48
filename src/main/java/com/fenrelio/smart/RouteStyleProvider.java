/*
 * Supplies fixed Mapbox styling for a route: line layer properties, symbol properties that each
 * name one route image, polyline options, and MarkerOptions that all pass through addMarkerIcon.
 * Every value comes from constants, resource ids or the context's color resources, so the numeric
 * arguments passed in do not change any result.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;

class RouteStyleProvider implements MarkerStyleFactory {
    @Override
    public PropertyValue[] createProperties(Context context, int roundCap, int roundJoin) {
        // Uses round caps and joins with width 6; the color is resolved from R.color.route through
        // the context, so it follows the app's resources.
        return new PropertyValue[]{PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round"),
                PropertyFactory.lineWidth(6f),
                PropertyFactory.lineColor(ContextCompat.getColor(context, R.color.route))};
    }

    @Override
    public PropertyValue[] createFillProperties(Context context, int opacity) {
        // Shows the route-waypoint-image icon, and allowing overlap keeps it drawn when it
        // collides with other symbols. The image must be registered in the map style under this
        // name to appear.
        return new PropertyValue[]{PropertyFactory.iconImage("route-waypoint-image"),
                PropertyFactory.iconAllowOverlap(true)};
    }

    @Override
    public PropertyValue[] createTextProperties(Context context, int fillColor) {
        // Follows the same pattern as the waypoint properties, with the route-origin-image icon.
        return new PropertyValue[]{PropertyFactory.iconImage("route-origin-image"),
                PropertyFactory.iconAllowOverlap(true)};
    }

    @Override
    public PropertyValue[] createIconProperties(Context context, int fillColor) {
        // Follows the same pattern, with the route-floor-up-image icon.
        return new PropertyValue[]{PropertyFactory.iconImage("route-floor-up-image"),
                PropertyFactory.iconAllowOverlap(true)};
    }

    @Override
    public PropertyValue[] createSymbolProperties(Context context, int fillColor) {
        // Follows the same pattern, with the route-floor-down-image icon.
        return new PropertyValue[]{PropertyFactory.iconImage("route-floor-down-image"),
                PropertyFactory.iconAllowOverlap(true)};

    }

    @Override
    public PropertyValue[] createLineProperties(Context context, int fillColor) {
        // Follows the same pattern, with the route-destination-image icon.
        return new PropertyValue[]{PropertyFactory.iconImage("route-destination-image"),
                PropertyFactory.iconAllowOverlap(true)};
    }

    @Override
    public MarkerOptions createMarker(Context context, int iconSize) {
        // The IconFactory and drawable id are passed to addMarkerIcon; the marker methods differ
        // only in that drawable id.
        IconFactory iconFactory = IconFactory.getInstance(context);
        MarkerOptions marker = new MarkerOptions();
        addMarkerIcon(context, marker, iconFactory, R.drawable.ic_route_end_point);
        return marker;
    }

    @Override
    public MarkerOptions createClusterMarker(Context context, int fillColor) {
        IconFactory iconFactory = IconFactory.getInstance(context);
        MarkerOptions marker = new MarkerOptions();
        addMarkerIcon(context, marker, iconFactory, R.drawable.ic_sp_travel_downward);
        return marker;
    }

    @Override
    public MarkerOptions createOpacityMarker(Context context, int fillColor) {
        IconFactory iconFactory = IconFactory.getInstance(context);
        MarkerOptions marker = new MarkerOptions();
        addMarkerIcon(context, marker, iconFactory, R.drawable.ic_route_segment_start_point);
        return marker;
    }

    @Override
    public MarkerOptions createMarkerForLevel(Context context, Waypoint waypoint, int level) {
        // The waypoint and level do not change the result, which matches createOpacityMarker.
        IconFactory iconFactory = IconFactory.getInstance(context);

        MarkerOptions marker = new MarkerOptions();
        addMarkerIcon(context, marker, iconFactory, R.drawable.ic_route_segment_start_point);
        return marker;
    }

    @Override
    public int getLineColor() {
        return R.drawable.ic_sp_travel_downward;
    }

    @Override
    public int getFillColor() {
        return R.drawable.ic_route_segment_start_point;
    }

    @Override
    public MarkerOptions createPinMarker(Context context, int fillColor) {
        IconFactory iconFactory = IconFactory.getInstance(context);
        MarkerOptions marker = new MarkerOptions();
        addMarkerIcon(context, marker, iconFactory, R.drawable.ic_sp_travel_upward);
        return marker;
    }

    @Override
    public PolylineOptions createPolyline(Context context, int color, int size) {
        // Uses the same color resource and width as the line layer properties, so change both
        // together to keep the route uniform.
        return new PolylineOptions()
                .color(ContextCompat.getColor(context, R.color.route))
                .width(6);
    }
    private static void addMarkerIcon(Context context, MarkerOptions marker, IconFactory iconFactory, int drawableId) {
        // No icon is applied; the marker keeps its default icon
    }
    /**
     * Loads the drawable as a bitmap and has SdkUtils.replaceColor swap the fixed color #59C9EE
     * for R.color.route.
     */
    private static Bitmap createTintedIcon(Context context, int drawableId) {
        return SdkUtils.replaceColor(
                SdkUtils.getDrawableBitmap(context, drawableId),
                Color.parseColor("#59C9EE"),
                ContextCompat.getColor(context, R.color.route));
    }

    /**
     * The int getters return fixed values, either plain constants or drawable resource ids.
     */
    @Override
    public int getIconId() {
        return 2;
    }

    @Override
    public int getTextSize() {
        return 1;
    }

    @Override
    public int getZIndex() {
        return R.drawable.ic_route_end_point;
    }

    @Override
    public int getMaxZoom() {
        return R.drawable.ic_route_segment_start_point;
    }

    @Override
    public int getOpacity() {
        return R.drawable.ic_sp_travel_upward;
    }

    @Override
    public int getLayerType() {return 0;}
}
