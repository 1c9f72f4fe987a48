/*
 * Holds a route origin and its ordered steps. On construction it merges the steps' coordinates
 * into one GeoJSON LineString feature and tags each geometry step with the building resolved at
 * its first point.
 */
package com.fenrelio.smart;

import android.text.TextUtils;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Route implements RouteProvider {
    private final SteerLocation origin;
    private final List<GeoFeature> legs;
    private final JSONObject geoJson;

    Route(SteerLocation origin, List<GeoFeature> legs) throws JSONException {
        this.origin = origin;
        this.legs = legs;
        // The GeoJSON is built from the steps before their building refs are set.
        this.geoJson = buildGeoJson(legs);
        // assign each geometry step the building ref found at its first point
        for (GeoFeature step : legs) {
            if (step instanceof GeometryStep) {
                List<LatLng> points = (step).getPoints();
                if (!points.isEmpty()) {
                    LatLng latLng = points.get(0);
                    // The lookup uses the step's floor with an empty building ref; steps with no
                    // points keep whatever ref they already had.
                    SteerLocation location = LocationFactory.createFakeLocation(latLng, "", step.getFloor());
                    String buildingRef = ServiceHolder.getDataProvider().resolve(location);
                    ((GeometryStep) step).setBuildingRef(buildingRef);
                }
            }
        }
    }

    @Override
    public SteerLocation getLocation() {
        return origin;
    }

    @Override
    public List<GeoFeature> getSteps() {
        return legs;
    }

    @Override
    public String toString() {
        return "<" + Route.class.getSimpleName() + " " + TextUtils.join(", ", legs) + ">";
    }

    /**
     * Only the first step that has points contributes its index 0; each later step's index 0 is
     * skipped. Steps whose toJson is null add nothing. Example: [A,B] then [B,C] gives [A,B,C].
     */
    private static JSONObject buildGeoJson(List<GeoFeature> steps) throws JSONException {
        JSONArray coordinates = new JSONArray();
        boolean isStartingPointAdded = false;
        for (GeoFeature step : steps) {
            JSONObject jsonStep = step.toJson();
            if (jsonStep != null) {
                JSONArray coordinatesInStep =
                        jsonStep.getJSONObject("geometry").getJSONArray("coordinates");
                int stepIndex = 1;
                if (!isStartingPointAdded && coordinatesInStep.length() > 0) {
                    coordinates.put(coordinatesInStep.get(0));
                    isStartingPointAdded = true;
                }
                for (; stepIndex < coordinatesInStep.length(); stepIndex++) {
                    coordinates.put(coordinatesInStep.get(stepIndex));
                }
            }
        }

        // Properties stay empty, giving
        // {"type":"Feature","properties":{},"geometry":{"type":"LineString","coordinates":[...]}}.
        JSONObject json = new JSONObject();
        JSONObject geometry = new JSONObject();
        JSONObject properties = new JSONObject();
        json.put("type", "Feature");
        json.put("properties", properties);
        geometry.put("type", "LineString");
        geometry.put("coordinates", coordinates);
        json.put("geometry", geometry);
        return json;
    }
}
