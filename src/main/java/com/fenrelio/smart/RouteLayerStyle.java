/*
 * Builds the Mapbox line-layer properties for one route segment: round caps and joins, a fixed
 * width of 6, a color resource and an opacity that fades with how far n lies from min.
 */
package com.fenrelio.smart;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;

class RouteLayerStyle extends RouteStyleProvider {

    @Override
    public PropertyValue[] createProperties(final Context context, final int min, final int n) {
        return new PropertyValue[] {
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND), PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                PropertyFactory.lineWidth(6f),
                PropertyFactory.lineColor(ContextCompat.getColor(context, colorFor(min, n))),
                PropertyFactory.lineOpacity(opacityForDistance(min, n)), };
    }

    private static int colorFor(final int min, final int n) {
        return min == n ? R.color.next_waypoint : R.color.next_waypoint;
    }

    /**
     * Opacity falls with the absolute gap between min and n: 0 gives 1, 1 gives 0.3, 2 gives 0.2
     * and any larger gap 0.1, so min 5 and n 2 give a gap of 3 and 0.1.
     */
    private static float opacityForDistance(final int min, final int n) {
        if (min == n) {
            return 1f;
        }
        final int distance = Math.abs(min - n);
        if (distance == 1) {
            return 0.3f;
        } else if (distance == 2) {
            return 0.2f;
        } else {
            return 0.1f;
        }
    }
}
