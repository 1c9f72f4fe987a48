/*
 * Turns a route's steps into map overlays: line or polyline pieces, plus markers for origins, the
 * destination, floor changes and waypoints. groupSteps first cuts the steps into per-floor
 * segments, starting a new one after each waypoint, and resolveStyles gives every segment a marker
 * style. createRouteFeatures wraps the segments in groups according to layer type and emits lines
 * in reverse order. It then adds markers, judging each floor change against the next segment. Each
 * marker builder makes a GeoJSON symbol layer when the style's icon id is 2 and a plain marker
 * otherwise, and shouldShowStyle sets visibility from the layer type and the multi-building flag.
 */
package com.fenrelio.smart;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Utility class to provide specific feature factory methods.
 */
final class FeatureFactory {
    /**
     * Returns overlays in a fixed order: lines, floor-up markers, floor-down markers, origins, the
     * destination, then waypoints other than the destination. provider.getSteps() must be
     * non-empty, since its last step is read as the destination.
     */
    public static List<MapOverlay> createRouteFeatures(@NonNull Context context, @NonNull RouteProvider provider,@NonNull RouteProgress routeProgress, @Nullable HashMap<Waypoint, MarkerStyleFactory> waypointStyles, @NonNull MarkerStyleFactory routeStyle) {
        Logger.write("[  MAP  ]", "create route line: " + routeProgress);
        final List<RouteSegment> groupedSteps = groupSteps(routeProgress, provider.getSteps(), waypointStyles, routeStyle);
        final List<RouteGroup> segmentTree = new ArrayList<>();
        for (RouteSegment step : groupedSteps) {
            // Each group is tagged with the floor of the segment it was made for.
            final RouteGroup segmentGroup = new RouteGroup(step.index);

            // Layer type 1 puts every segment in every group, so 3 segments give 3 groups and 9
            // line overlays. Type 2 does the same only for multi-building routes; any other type
            // draws one segment per group.
            if (routeStyle.getLayerType() == 1) {
                segmentGroup.segments.addAll(groupedSteps);

            } else if (routeStyle.getLayerType() == 2) {
                if (routeProgress.isMultiBuilding()) {
                    segmentGroup.segments.addAll(groupedSteps);
                } else {
                    segmentGroup.segments.add(step);
                }

            } else {
                segmentGroup.segments.add(step);
            }

            segmentTree.add(segmentGroup);
        }

        final List<MapOverlay> features = new ArrayList<>();
        // Reversing the groups, and each group's own list, puts later items first in the output.
        // groupedSteps keeps its order because group.segments is a separate list.
        Collections.reverse(segmentTree);
        for (RouteGroup group : segmentTree) {
            List<RouteSegment> segments = group.segments;
            Collections.reverse(segments);
            for (RouteSegment segment : segments) {
                // Text size 1 selects the GeoJSON line layer; any other value uses the deprecated
                // polyline.
                switch(segment.style.getTextSize()) {
                    case 1:
                        features.add(createLineOverlay(context, group, segment, routeProgress, segment.style));
                        break;
                    default:
                        features.add(createPolylineOverlay(context, group, segment, routeProgress, segment.style));
                }
            }
        }

        final List<GeoFeature> points = provider.getSteps();
        // The last provider step serves as the destination for floor comparisons, its marker and
        // waypoint exclusion.
        final GeoFeature destination = points.get(points.size() - 1);
        final List<GeoFeature> floorUpPoints = findFloorUpSteps(groupedSteps, destination);
        for (GeoFeature step : floorUpPoints) {
            // findSegmentOf returns null for a step held by no segment; floor-change steps are
            // taken from groupedSteps itself.
            features.add(createFloorUpOverlay(context, step, routeProgress, findSegmentOf(groupedSteps, step).style));
        }

        final List<GeoFeature> floorDownPoints = findFloorDownSteps(groupedSteps, destination);
        for (GeoFeature step : floorDownPoints) {
            features.add(createFloorDownOverlay(context, step, routeProgress, findSegmentOf(groupedSteps, step).style));
        }

        for(RouteSegment step : groupedSteps) {
            final GeoFeature origin = step.steps.get(0);
            // indexOf compares with equals, which RouteSegment does not override, so this matches
            // the same object.
            final boolean isOriginSegment = groupedSteps.indexOf(step) == 0; // The very first segment of route

            // With an always visible style, only the first segment gets an origin point
            boolean styleVisible = shouldShowStyle(routeProgress, step.style);
            if (!styleVisible) {
                features.add(createOriginOverlay(context, origin, routeProgress, step.style));
            } else if (isOriginSegment) {
                features.add(createOriginOverlay(context, origin, routeProgress, step.style));
            }
        }

        features.add(createDestinationOverlay(context, destination, routeProgress, findSegmentOf(groupedSteps, destination).style));

        // Waypoints that are the destination object are skipped, since the destination marker
        // already covers them.
        final List<GeoFeature> waypoints = findWaypointsExcept(groupedSteps, destination);
        for (GeoFeature step : waypoints) {
            features.add(createWaypointOverlay(context, step, routeProgress, findSegmentOf(groupedSteps, step).style));
        }

        return features;
    }

    /**
     * Concatenates every step's points, in step order, into the polyline options made by the
     * style; the floor comes from the group and the style index from the segment.
     */
    @Deprecated
    private static MapOverlay createPolylineOverlay(@NonNull Context context, @NonNull RouteGroup group, @NonNull RouteSegment segment, @NonNull RouteProgress routeProgress, @NonNull MarkerStyleFactory style) {
        final PolylineOptions options = style.createPolyline(context, group.index, segment.index);
        final MapOverlay overlay = new MapOverlay.OverlayBuilder()
                .withOptions(options)
                .withFloor(group.index)
                .withVisible(shouldShowStyle(routeProgress, style))
                .build();
        final List<GeoFeature> steps = segment.steps;
        for (GeoFeature step : steps) {
            options.addAll(step.getPoints());
        }
        return overlay;
    }

    private static MapOverlay createFloorUpOverlay(@NonNull Context context, @NonNull GeoFeature point, @NonNull RouteProgress routeProgress, @NonNull MarkerStyleFactory routeStyle) {
        final List<LatLng> points = point.getPoints();
        // The floor-up marker sits at the step's last point.
        final LatLng currentPoint = points.get(points.size() - 1);
        final Object options;
        // Icon id 2 builds a GeoJSON source and symbol layer; any other id builds a pin marker at
        // the same point.
        if (routeStyle.getIconId() == 2) {
            final Feature feature = Feature.fromGeometry(Point.fromLngLat(currentPoint.getLongitude(), currentPoint.getLatitude()), createFloorProperties(point.getFloor(), context.getString(R.string.sp_route_floor_up_text)));
            final int id = SdkUtils.nextId();
            // nextId keeps source and layer ids unique even when the same point is drawn more than
            // once.
            final String sourceId = "route-floor-up-source-" + id + "-" + point.getId();
            final GeoJsonSource source = new GeoJsonSource(sourceId, feature);

            final String layerId = "route-floor-up-layer-" + id + "-" + point.getId();
            final SymbolLayer floorUpLayer = new SymbolLayer(layerId, sourceId).withProperties(routeStyle.createIconProperties(context, point.getFloor()));
            // The property name matches the layerIndex key that createFloorProperties writes into
            // the feature.
            options = new FilterBuilder()
                    .setPropertyNames("layerIndex")
                    .setImage("route-floor-up-image", routeStyle.getOpacity())
                    .setSource(source)
                    .setLayer(floorUpLayer);
        } else {
            options = routeStyle.createPinMarker(context, point.getFloor())
                    .position(currentPoint);
        }
        return new MapOverlay.OverlayBuilder()
                .withOptions(options)
                .withFloor(point.getFloor())
                .withVisible(shouldShowStyle(routeProgress, routeStyle))
                .build();
    }

    private static MapOverlay createOriginOverlay(@NonNull Context context, @NonNull GeoFeature point, @NonNull RouteProgress routeProgress, @NonNull MarkerStyleFactory routeStyle) {
        final List<LatLng> points = point.getPoints();
        // The origin uses the step's first point, unlike the floor markers and the destination,
        // which use the last.
        final LatLng currentPoint = points.get(0);
        final Object options;
        if (routeStyle.getIconId() == 2) {
            // No text property is set for the origin.
            final Feature feature = Feature.fromGeometry(Point.fromLngLat(currentPoint.getLongitude(), currentPoint.getLatitude()), createFloorProperties(point.getFloor(), null));
            final int id = SdkUtils.nextId();
            final String sourceId = "route-origin-source-" + id + "-" + point.getId();
            final GeoJsonSource source = new GeoJsonSource(sourceId, feature);

            final String layerId = "route-origin-layer-" + id + "-" + point.getId();
            final SymbolLayer destinationLayer = new SymbolLayer(layerId, sourceId).withProperties(routeStyle.createTextProperties(context, point.getFloor()));
            options = new FilterBuilder()
                    .setPropertyNames("layerIndex")
                    .setImage("route-origin-image", routeStyle.getMaxZoom())
                    .setSource(source)
                    .setLayer(destinationLayer);
        } else {
            options = routeStyle.createOpacityMarker(context, point.getFloor())
                    .position(currentPoint);
        }
        return new MapOverlay.OverlayBuilder()
                .withOptions(options)
                .withFloor(point.getFloor())
                .withVisible(shouldShowStyle(routeProgress, routeStyle))
                .build();
    }

    private static MapOverlay createWaypointOverlay(@NonNull Context context, @NonNull GeoFeature point, @NonNull RouteProgress routeProgress, @NonNull MarkerStyleFactory routeStyle) {
        // The cast holds because findWaypointsExcept passes only RouteWaypoint steps.
        final Waypoint waypoint = ((RouteWaypoint) point).getWaypoint();
        final List<LatLng> points = point.getPoints();
        final LatLng currentPoint = points.get(0);
        final Object options;
        if (routeStyle.getIconId() == 2) {
            final Feature feature = Feature.fromGeometry(Point.fromLngLat(currentPoint.getLongitude(), currentPoint.getLatitude()), createFloorProperties(point.getFloor(), null));
            final int id = SdkUtils.nextId();
            final String sourceId = "route-waypoint-source-" + id + "-" + point.getId();
            final GeoJsonSource source = new GeoJsonSource(sourceId, feature);

            final String layerId = "route-waypoint-layer-" + id + "-" + point.getId();
            final SymbolLayer destinationLayer = new SymbolLayer(layerId, sourceId).withProperties(routeStyle.createFillProperties(context, point.getFloor()));
            options = new FilterBuilder()
                    .setPropertyNames("layerIndex")
                    .setImage("route-waypoint-image", routeStyle.getFillColor())
                    .setSource(source)
                    .setLayer(destinationLayer);
        } else {
            // This marker builder also receives the waypoint itself, unlike the other marker
            // builders.
            options = routeStyle.createMarkerForLevel(context, waypoint, point.getFloor())
                    .position(currentPoint);
        }
        return new MapOverlay.OverlayBuilder()
                .withOptions(options)
                .withFloor(point.getFloor())
                .withVisible(shouldShowStyle(routeProgress, routeStyle))
                .build();
    }

    private static MapOverlay createFloorDownOverlay(@NonNull Context context, @NonNull GeoFeature point, @NonNull RouteProgress routeProgress, @NonNull MarkerStyleFactory routeStyle) {
        final List<LatLng> points = point.getPoints();
        // The floor-down marker sits at the step's last point.
        final LatLng currentPoint = points.get(points.size() - 1);
        final Object options;
        if (routeStyle.getIconId() == 2) {
            final Feature feature = Feature.fromGeometry(Point.fromLngLat(currentPoint.getLongitude(), currentPoint.getLatitude()), createFloorProperties(point.getFloor(), context.getString(R.string.sp_route_floor_down_text)));
            final int id = SdkUtils.nextId();
            final String sourceId = "route-floor-down-source-" + id + "-" + point.getId();
            final GeoJsonSource source = new GeoJsonSource(sourceId, feature);

            final String layerId = "route-floor-down-layer-" + id + "-" + point.getId();
            final SymbolLayer floorDownLayer = new SymbolLayer(layerId, sourceId).withProperties(routeStyle.createSymbolProperties(context, point.getFloor()));
            options = new FilterBuilder()
                    .setPropertyNames("layerIndex")
                    .setImage("route-floor-down-image", routeStyle.getLineColor())
                    .setSource(source)
                    .setLayer(floorDownLayer);
        } else {
            options = routeStyle.createClusterMarker(context, point.getFloor())
                    .position(currentPoint);
        }
        return new MapOverlay.OverlayBuilder()
                .withOptions(options)
                .withFloor(point.getFloor())
                .withVisible(shouldShowStyle(routeProgress, routeStyle))
                .build();
    }
    /**
     * Collects each segment's last step when the next floor is higher. Example: a segment ending
     * on floor 0 followed by one ending on floor 2 gives a floor-up point; 2 followed by 0 goes to
     * findFloorDownSteps instead.
     */
    private static List<GeoFeature> findFloorUpSteps(List<RouteSegment> groupedSteps, GeoFeature destination) {
        final List<GeoFeature> list = new ArrayList<>();
        for (RouteSegment step : groupedSteps) {
            final GeoFeature point = step.steps.get(step.steps.size() - 1);
            final int nextFloor = getNextFloor(groupedSteps, step, destination);
            if (point.getFloor() < nextFloor) {
                list.add(point);
            }
        }
        return list;
    }

    /**
     * Linear search by list containment; returns null when no segment holds the step.
     */
    private static RouteSegment findSegmentOf(List<RouteSegment> groupedSteps, GeoFeature step) {
        for (RouteSegment segment : groupedSteps) {
            if (segment.steps.contains(step)) {
                return segment;
            }
        }
        return null;
    }

    /**
     * Waypoints are compared to the destination by reference.
     */
    private static List<GeoFeature> findWaypointsExcept(List<RouteSegment> groupedSteps, GeoFeature destination) {
        final List<GeoFeature> list = new ArrayList<>();
        for (RouteSegment step : groupedSteps) {
            for (GeoFeature point : step.steps) {
                if (point instanceof RouteWaypoint && point != destination) {
                    list.add(point);
                }
            }
        }
        return list;
    }

    /**
     * Mirror of findFloorUpSteps for a lower next floor; equal floors produce neither marker.
     */
    private static List<GeoFeature> findFloorDownSteps(List<RouteSegment> groupedSteps, GeoFeature destination) {
        final List<GeoFeature> list = new ArrayList<>();
        for (RouteSegment step : groupedSteps) {
            final GeoFeature point = step.steps.get(step.steps.size() - 1);
            final int nextFloor = getNextFloor(groupedSteps, step, destination);

            if (point.getFloor() > nextFloor) {
                list.add(point);
            }
        }
        return list;
    }

    /**
     * The next floor is the floor of the following segment's last step, not its first. For the
     * last segment it falls back to the destination's floor.
     */
    private static int getNextFloor(List<RouteSegment> groupedSteps, RouteSegment step, GeoFeature destination) {
        final int itemIndex = groupedSteps.indexOf(step);
        if (itemIndex < groupedSteps.size() - 1) {
            final RouteSegment segment = groupedSteps.get(itemIndex + 1);
            return segment.steps.get(segment.steps.size() - 1).getFloor();
        } else {
            return destination.getFloor();
        }
    }

    /**
     * Placed at the last point of the destination step.
     */
    private static MapOverlay createDestinationOverlay(@NonNull Context context, @NonNull GeoFeature point, @NonNull RouteProgress routeProgress, @NonNull MarkerStyleFactory routeStyle) {
        final List<LatLng> points = point.getPoints();
        final LatLng currentPoint = points.get(points.size() - 1);
        final Object options;
        if (routeStyle.getIconId() == 2) {
            final Feature feature = Feature.fromGeometry(Point.fromLngLat(currentPoint.getLongitude(), currentPoint.getLatitude()), createFloorProperties(point.getFloor(), null));
            final int id = SdkUtils.nextId();
            final String sourceId = "route-destination-source-" + id + "-" + point.getId();
            final GeoJsonSource source = new GeoJsonSource(sourceId, feature);

            final String layerId = "route-destination-layer-" + id + "-" + point.getId();
            final SymbolLayer destinationLayer = new SymbolLayer(layerId, sourceId).withProperties(routeStyle.createLineProperties(context, point.getFloor()));
            options = new FilterBuilder()
                    .setPropertyNames("layerIndex")
                    .setImage("route-destination-image", routeStyle.getZIndex())
                    .setSource(source)
                    .setLayer(destinationLayer);
        } else {
            options = routeStyle.createMarker(context, point.getFloor())
                    .position(currentPoint);
        }
        return new MapOverlay.OverlayBuilder()
                .withOptions(options)
                .withFloor(point.getFloor())
                .withVisible(shouldShowStyle(routeProgress, routeStyle))
                .build();
    }

    /**
     * Walks the steps in order and starts a segment on every floor change and right after every
     * waypoint, so each waypoint ends its segment. Example: steps on floor 0, 0, waypoint on 0,
     * then 0 and 1 give segments [0, 0, wp], [0] and [1].
     */
    private static List<RouteSegment> groupSteps(@NonNull RouteProgress routeProgress, @NonNull List<GeoFeature> points, @Nullable HashMap<Waypoint, MarkerStyleFactory> waypointStyles, @NonNull MarkerStyleFactory routeStyle) {
        List<RouteSegment> groupedSteps = new ArrayList<>();
        // The starting value differs from real floors, so the first step opens a segment.
        int floor = Integer.MIN_VALUE;
        RouteSegment group = null;
        boolean floorUpDown = false;
        for (GeoFeature step : points) {
            if (floor != step.getFloor() || floorUpDown) {
                floor = step.getFloor();
                group = new RouteSegment(floor);
                groupedSteps.add(group);
            }
            if (step instanceof RouteWaypoint) {

                final RouteWaypoint waypoint = ((RouteWaypoint) step);
                if (waypointStyles != null) {
                    // The style is looked up per waypoint; an absent entry gives null.
                    group.style = waypointStyles.get(waypoint.getWaypoint());
                }
                // Preview routes always use the route style at waypoints.
                if (group.style == null || routeProgress.isPreview()) {
                    group.style = routeStyle;
                }
                floorUpDown = true;
            } else {
                floorUpDown = false;
            }

            if (group != null) {
                group.steps.add(step);
            }
        }

        // Segments without a waypoint still have no style at this point.
        resolveStyles(groupedSteps, routeStyle);

        return groupedSteps;
    }

    /**
     * Gives each unstyled segment the style of the nearest styled segment at or after it, or
     * routeStyle if none. Example: [none, S, none] becomes [S, S, route style].
     */
    private static void resolveStyles(@NonNull List<RouteSegment> groupedSteps, @NonNull MarkerStyleFactory routeStyle) {
        for (RouteSegment step : groupedSteps) {
            if (step.style == null) {
                final RouteSegment segmentWithStyle = findNextStyled(groupedSteps, step);
                if (segmentWithStyle != null) {
                    step.style = segmentWithStyle.style;
                }
                if (step.style == null) {
                    step.style = routeStyle;
                }
            }
        }
    }

    /**
     * The search starts at the segment itself and moves toward the end.
     */
    private static RouteSegment findNextStyled(List<RouteSegment> groupedSteps, RouteSegment step) {
        final int start = groupedSteps.indexOf(step);
        for (int i = start; i < groupedSteps.size(); i++) {
            final RouteSegment segment = groupedSteps.get(i);
            if (segment.style != null) {
                return segment;
            }
        }
        return null;
    }

    private static boolean shouldShowStyle(@NonNull RouteProgress routeProgress, @NonNull MarkerStyleFactory routeStyle) {

        // Any layer type other than 1 and 2 yields false, which hides the overlay.
        if (routeStyle.getLayerType() == 1) {
            return true; // Always visible
        }

        // Otherwise visible only for multi-building routes
        return routeProgress.isMultiBuilding() && routeStyle.getLayerType() == 2;
    }

    /**
     * Flattens all of the segment's step points into one LineString tagged with the group's floor.
     * In shared-segment groups that floor can differ from segment.index, which reaches only the
     * style's properties.
     */
    private static MapOverlay createLineOverlay(@NonNull Context context, @NonNull RouteGroup group, @NonNull RouteSegment segment, @NonNull RouteProgress routeProgress, @NonNull MarkerStyleFactory style) {
        final List<Point> features = new ArrayList<>();
        for (GeoFeature feature : segment.steps) {
            for (LatLng point: feature.getPoints()) {
                features.add(Point.fromLngLat(point.getLongitude(), point.getLatitude()));
            }
        }
        final FeatureCollection collection = FeatureCollection.fromFeatures(new Feature[] {
                Feature.fromGeometry(LineString.fromLngLats(features), createFloorProperties(group.index, null))
        });
        final int id = SdkUtils.nextId();
        // Source and layer share one nextId so that the pair stays matched.
        final String sourceId = "route-line-source-" + id;
        final GeoJsonSource lineSource = new GeoJsonSource(sourceId, collection);

        final String layerId = "route-line-layer-" + id;
        final LineLayer lineLayer = new LineLayer(layerId, sourceId).withProperties(style.createProperties(context, group.index, segment.index));
        final FilterBuilder options = new FilterBuilder()
                .setFeatures(collection)
                .setPropertyNames("layerIndex")
                .setSource(lineSource)
                .setLayer(lineLayer);

        return new MapOverlay.OverlayBuilder()
                .withLayerOptions(options)
                .withFloor(group.index)
                .withVisible(shouldShowStyle(routeProgress, style))
                .build();
    }

    /**
     * Writes the floor under layerIndex and adds text only when given, as it is for floor up and
     * down labels.
     */
    private static JsonObject createFloorProperties(int layerIndex, @Nullable String text) {
        final JsonObject properties = new JsonObject();
        properties.add("layerIndex", new JsonPrimitive(layerIndex));
        if (text != null) {
            properties.add("text", new JsonPrimitive(text));
        }
        return properties;
    }

    /**
     * A run of consecutive steps on one floor, with index holding that floor; style stays null
     * until a waypoint or resolveStyles sets it.
     */
    private static class RouteSegment {
        private MarkerStyleFactory style;
        private final List<GeoFeature> steps = new ArrayList<>();
        private final int index;

        @Override
        public String toString() {
            return SdkUtils.describeObject(this, "index=" + index, "steps=" + steps);
        }

        private RouteSegment(int index) {
            this.index = index;
        }
    }

    /**
     * The segments drawn together for one segment's floor; index holds that floor.
     */
    private static class RouteGroup {
        private final List<RouteSegment> segments = new ArrayList<>();
        private final int index;

        @Override
        public String toString() {
            return SdkUtils.describeObject(this, "index=" + index);
        }

        private RouteGroup(int index) {
            this.index = index;
        }
    }
}
