/*
 * Turns a solved route held by a native handle into a Route made of GeoJSON LineString steps.
 * buildRoute walks the native steps in order, loading each one into the handle before reading its
 * fields. Points, distance and duration accumulate until a step carries a turning action. That
 * action closes a segment, which is emitted before the accumulators reset. What remains up to the
 * destination becomes a final continue step, and the destination SteerLocation is looked up in the
 * given map by the native destination point id.
 */
package com.fenrelio.smart;

import com.fenrelio.sdk.internal.jni.DirectionsBridge;
import com.fenrelio.sdk.internal.jni.DirectionsConstants;
import com.fenrelio.sdk.internal.jni.NativeHandle2;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RouteBuilder {
    private final NativeHandle2 nativeRoute;

    RouteBuilder(NativeHandle2 nativeRoute) {
        this.nativeRoute = nativeRoute;
    }

    RouteProvider buildRoute(Map<Long, SteerLocation> pointMap) throws JSONException {
        List<GeoFeature> steps = new LinkedList<>();
        List<double[]> routePoints = new LinkedList<>();
        int routeStepCount = DirectionsBridge.getRouteStepCount(nativeRoute);
        // The multiplier is reset for each step, and the value left by the last step also weights
        // the final destination leg.
        float metersPerMinute = 1.0f;
        float destinationDistance = 0.0f;
        float destinationDuration = 0.0f;
        for (int stepIndex = 0; stepIndex < routeStepCount; ++stepIndex) {
            JSONObject actionProperties = null;
            // Every route-step accessor reads the step loaded most recently, so this call must
            // come before them.
            DirectionsBridge.loadSolverRouteStep(nativeRoute, stepIndex);
            routePoints.add(new double[]{DirectionsBridge.getRouteStepSrcLat(nativeRoute), DirectionsBridge.getRouteStepSrcLon(nativeRoute),
                    DirectionsBridge.getRouteStepSrcLvl(nativeRoute)});
            destinationDistance += DirectionsBridge.getRouteStepSrcLengthM(nativeRoute);
            String routeInstructions = DirectionsBridge.getRouteStepInstruction(nativeRoute);
            // bus legs count with a fifth of their length towards the duration
            metersPerMinute = 1.0f;
            if (routeInstructions != null && !routeInstructions.isEmpty()) {
                JSONObject parsedInstructions = new JSONObject(routeInstructions);
                if (parsedInstructions.has("action_properties")) {
                    JSONObject actionPropertiesObj = parsedInstructions.getJSONObject("action_properties");
                    String travelType = actionPropertiesObj.optString("travel_type");
                    if (travelType != null && travelType.equals("bus")) {
                        metersPerMinute = 1.0f / 5.0f;
                    }
                }
            }
            // Example: a 40 m walking step adds 40 to the duration, and a 50 m bus step adds 50 ×
            // 0.2 = 10, while the distance grows by the full 90.
            destinationDuration += DirectionsBridge.getRouteStepSrcLengthM(nativeRoute) * metersPerMinute;
            if (routeInstructions != null && !routeInstructions.isEmpty()) {
                JSONObject instructions = new JSONObject(routeInstructions);
                if (instructions.has("action_properties")) {
                    actionProperties = instructions.getJSONObject("action_properties");
                }
                String action = instructions.getString("action");
                // Empty, continue, none, go up and go down actions do not end a segment; their
                // points stay in routePoints and their lengths keep adding to the running totals.
                if (!(action.isEmpty() || action.equals(DirectionsConstants.ACTION_CONTINUE) || action.equals(DirectionsConstants.ACTION_NONE) || action.equals(DirectionsConstants.ACTION_GO_DOWN) || action.equals(DirectionsConstants.ACTION_GO_UP))) {
                    // The through point ends this segment; the next segment starts from the
                    // following step's source point.
                    routePoints.add(new double[]{DirectionsBridge.getRouteStepThroughLat(nativeRoute),
                            DirectionsBridge.getRouteStepThroughLon(nativeRoute),
                            DirectionsBridge.getRouteStepThroughLvl(nativeRoute)});
                    steps.add(new GeometryStep(buildRouteFeature(routePoints, instructions.getString("action"), actionProperties, destinationDistance, destinationDuration)));
                    routePoints.clear();
                    destinationDuration = 0.0f;
                    destinationDistance = 0.0f;
                }
            }
        }
        // Reloads the final step so its through point, destination point and destination leg
        // length can be read for the closing segment.
        DirectionsBridge.loadSolverRouteStep(this.nativeRoute, routeStepCount - 1);
        routePoints.add(new double[]{DirectionsBridge.getRouteStepThroughLat(this.nativeRoute), DirectionsBridge.getRouteStepThroughLon(this.nativeRoute),
                DirectionsBridge.getRouteStepThroughLvl(this.nativeRoute)});
        routePoints.add(new double[]{DirectionsBridge.getRouteStepDstLat(this.nativeRoute), DirectionsBridge.getRouteStepDstLon(this.nativeRoute),
                DirectionsBridge.getRouteStepDstLvl(this.nativeRoute)});
        destinationDistance += DirectionsBridge.getRouteStepDstLengthM(this.nativeRoute);
        destinationDuration += DirectionsBridge.getRouteStepDstLengthM(this.nativeRoute) * metersPerMinute;
        // the last step runs on to the destination
        steps.add(new GeometryStep(buildRouteFeature(routePoints, "continue", null, destinationDistance, destinationDuration)));
        Long pointId = DirectionsBridge.getRouteStepDstPointId(this.nativeRoute);
        // Map.get gives null when the id is absent, so the Route then carries a null destination.
        SteerLocation destination = pointMap.get(pointId);
        return new Route(destination, steps);
    }

    /**
     * Distance and duration are widened from float to double before being stored in the JSON.
     */
    private static JSONObject buildRouteFeature(List<double[]> geometry, String action, JSONObject actionProperties, float distance, float duration) throws JSONException {
        JSONObject step = new JSONObject();
        JSONObject properties = new JSONObject();
        step.put("type", "Feature");
        step.put("properties", properties);
        properties.put("distance", (double) distance);
        properties.put("duration", (double) duration);
        properties.put("action", action);
        // With a null actionProperties, JSONObject.put removes the key, so such a step has no
        // action_properties entry.
        if (action != null) {
            properties.put("action_properties", actionProperties);
        }
        JSONObject geometryObj = new JSONObject();
        JSONArray coordinates = new JSONArray();
        for (double[] point : geometry) {
            JSONArray coord = new JSONArray();
            // Points are held as [lat, lon, level] but written as [lon, lat, level], the GeoJSON
            // order.
            coord.put(point[1]);
            coord.put(point[0]);
            coord.put(point[2]);
            coordinates.put(coord);
        }
        geometryObj.put("type", "LineString");
        geometryObj.put("coordinates", coordinates);
        step.put("geometry", geometryObj);
        return step;
    }
}
