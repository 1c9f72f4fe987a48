/*
 * Keeps the person markers of a live feature feed in sync with the search provider. Each
 * onFeatures payload, a collection under a features array, replaces all current markers. Old ones
 * are removed from both the local set and SearchManager's provider. Then every feature whose
 * subType is person becomes a MapItem, labelled with the building title and floor name found in
 * the building list given at construction. onStart and onStop pass the layer to LiveSessionHolder.
 */
package com.fenrelio.smart;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PersonLayer implements LifecycleListener, MapTarget {
    private final CopyOnWriteArraySet<MapItem> markers = new CopyOnWriteArraySet<>();
    private final List<IndoorPlace> buildings;

    @Override
    public void onError(String status) {
    }

    PersonLayer(List<IndoorPlace> buildings) {
        this.buildings = buildings;
    }

    private List<MapItem> parseFeatures(String features) throws JSONException {
        List<MapItem> markers = new ArrayList<>();
        JSONObject map = new JSONObject(features);
        JSONArray items = map.getJSONArray("features");
        for (int i = 0; i < items.length(); i++) {
            // getString throws when properties or subType is missing, which aborts the whole
            // parse. Because clearMarkers has already run, the layer stays empty until the next
            // payload.
            if (items.getJSONObject(i).getJSONObject("properties").getString("subType").compareTo("person") == 0) {
                markers.add(toMarker(items.getJSONObject(i)));
            }
        }
        return markers;
    }

    private void clearMarkers() {
        // Removing inside the loop is allowed because a CopyOnWriteArraySet iterator walks a
        // snapshot.
        for (MapItem marker : this.markers) {
            this.markers.remove(marker);
            SearchManager.getProvider().remove(marker);
        }
    }

    @Override
    public void onStart() {
        LiveSessionHolder.get().onFailure(this);
    }

    @Override
    public void onStop() {
        LiveSessionHolder.get().onRetry(this);
    }

    private void addMarker(MapItem marker) {
        this.markers.add(marker);
        SearchManager.getProvider().add(marker);
    }

    @Override
    public void onFeatures(String response) {
        try {
            clearMarkers();
            for (MapItem marker : parseFeatures(response)) {
                addMarker(marker);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private MapItem toMarker(JSONObject from) throws JSONException {
        JSONObject properties = from.getJSONObject("properties");
        String title = properties.getString("title");
        int level = properties.getInt("layerIndex");
        String building = properties.getString("buildingRef");
        String id = from.getString("id");
        JSONArray coord = from.getJSONObject("geometry").getJSONArray("coordinates");
        // Coordinates are in GeoJSON order, longitude first, so index 1 holds the latitude.
        double lat = coord.getDouble(1);
        double lon = coord.getDouble(0);
        IndoorPlace buildingFeature = findBuilding(building, this.buildings);
        String buildingName = null;
        String levelName = null;
        // When no building matches, the building title and the floor name stay null and are passed
        // on as null.
        if (buildingFeature != null) {
            buildingName = buildingFeature.getTitle();
            levelName = findFloorName(level, buildingFeature);
        }

        return new StepBuilder().setLabel(id)
                .setStep(LocationFactory.create("live", lat, lon, building, level))
                .setFloorName(title)
                .setSubtitle(levelName)
                .setIcon(buildingName)
                .setDefaultLayer(R.drawable.ic_sp_live_user)
                .setFloorIndex(6).build();
    }

    private static IndoorPlace findBuilding(String name, List<IndoorPlace> buildings) {
        for (IndoorPlace feature : buildings) {
            if (name.equals(feature.getBuildingRef())) {
                return feature;
            }
        }
        return null;
    }

    private static String findFloorName(int level, IndoorPlace building) {
        int[] floorIndexes = building.getFloorIndexes();
        String[] floorNames = building.getFloorNames();
        // floorIndexes and floorNames are parallel arrays. For indexes {0, 1} and names {"G",
        // "F1"}, level 1 yields "F1", and an unlisted level yields null.
        for (int i = 0; i < floorIndexes.length; i++) {
            if (level == floorIndexes[i]) {
                return floorNames[i];
            }
        }
        return null;
    }
}
