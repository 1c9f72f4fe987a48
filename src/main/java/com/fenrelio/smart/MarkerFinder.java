/*
 * Resolves a map position to a MarkerHolder. The position is projected to a screen pixel, and the
 * rendered features of the tracked layers are queried there. The first feature flagged as a marker
 * is then matched against the grouped MarkerHolder lists by id or localRef.
 */
package com.fenrelio.smart;

import android.graphics.PointF;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class MarkerFinder {
    private final SteerMapController map;
    private final List<MarkerGroup> markerGroups = new ArrayList<>();
    private final Set<String> layerIds = new HashSet<>();

    MarkerFinder(SteerMapController map) {
        this.map = map;
    }

    /**
     * Returns null when no layer ids are tracked, when no rendered feature has isMarker set, or
     * when the first marker feature matches no holder. No later feature is tried once a marker
     * feature is found.
     */
    MarkerHolder findMarker(LatLng location) {
        if (!layerIds.isEmpty()) {
            PointF pixel = map.getMap().getProjection().toScreenLocation(location);
            List<Feature> features = map.getMap().queryRenderedFeatures(pixel, layerIds.toArray(new String[0]));
            for (Feature feature : features) {
                if (feature != null) {
                    if (feature.getBooleanProperty("isMarker")) {
                        String id = feature.getStringProperty("id");
                        String localRef = feature.getStringProperty("localRef");
                        return findMarkerByIdOrRef(id, localRef);
                    }
                }
            }
        }
        return null;
    }

    private MarkerHolder findMarkerByIdOrRef(String id, String ref) {
        for (MarkerGroup entry : markerGroups) {
            for (MarkerHolder marker : entry.markers) {
                String markerId = marker.getOptions().getId();
                // Ids match only when both are non-empty, so two empty ids never count as equal;
                // otherwise localRef decides. The first holder in group order wins.
                if ((!markerId.isEmpty() && !id.isEmpty() && markerId.compareTo(id) == 0) || marker.getOptions().getLocalRef().compareTo(ref) == 0) {
                    return marker;
                }
            }
        }
        return null;
    }

    private static class MarkerGroup {
        private List<MarkerHolder> markers;
    }
}
