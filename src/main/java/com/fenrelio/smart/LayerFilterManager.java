/*
 * Reads a style JSON's layer list and keeps an entry for each layer whose filter has an "==" test
 * on layerIndex. applyLayerFilters then rebuilds each kept layer's filter on the map for a given
 * buildingRef and floor through FilterExpressionBuilder, after storing those values. Layers whose
 * id starts with "highlight_" keep editable stored JSON: updateHighlightFilters adds localRef
 * tests to it and resetHighlightFilters empties it. Both then call refresh, which re-applies the
 * last stored building and floor. parseLayers must run before applyLayerFilters, or there are no
 * entries to rewrite.
 */
package com.fenrelio.smart;

import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LayerFilterManager {

    /**
     * Used on every apply to look up each layer by id in the current style.
     */
    private final SteerMapController mapController;
    /**
     * Filled by parseLayers in the order of the JSON; a second parseLayers call appends rather
     * than replaces.
     */
    private final List<LayerEntry> layerEntries = new ArrayList<>();
    private final List<Layer> layers = new ArrayList<>();

    /**
     * Stays null until the first apply; refresh checks it to know whether an apply has happened.
     */
    private String buildingRef = null;
    /**
     * Also written into highlight filters by filterJson.
     */
    private int floorIndex;
    /**
     * Stored so refresh can pass the same value back into applyLayerFilters.
     */
    private boolean active;

    LayerFilterManager(SteerMapController mapController) {
        this.mapController = mapController;
    }

    void parseLayers(JSONObject json) {
        // A missing "layers" array or any malformed layer throws; the exception is logged and ends
        // the loop, so entries added before it stay.
        try {
            JSONArray layersJson = json.getJSONArray("layers");
            for (int i = 0; i < layersJson.length(); i++) {
                JSONObject layer = layersJson.getJSONObject(i);
                // optJSONArray gives null for a missing or non-array filter, so those layers are
                // skipped.
                JSONArray filterJson = layer.optJSONArray("filter");

                // For example, ["all",["==","buildingRef","B1"],["==","layerIndex",2]] with a
                // "type" is kept, while ["==","floor",2] is not.
                if (filterJson != null && hasFilterOn(filterJson, "layerIndex") && layer.has("type")) {
                    LayerEntry entry = new LayerEntry(layer.getString("id"), layer.getString("type"), filterJson);
                    // Highlight entries keep both indices at -1, since their filter is rewritten
                    // later.
                    if (!entry.layerId.startsWith("highlight_")) {
                        // For the example filter above, this gives 1 and the layerIndex lookup
                        // gives 2.
                        entry.buildingIndex = findBuildingRefIndex(entry.filter);
                        entry.floorIndex = findLayerIndexRef(entry.filter);
                    }
                    layerEntries.add(entry);
                }
            }
        } catch (JSONException e) {
            Logger.logException(e);
        }

    }

    /**
     * Looks only one level deep: it returns the position of the first direct child array holding
     * the string anywhere, or -1. A flat filter like ["==","buildingRef","B1"] gives -1 because
     * its children are strings. A failing element is logged and the scan goes on.
     */
    private static int findBuildingRefIndex(JSONArray filter) {
        for (int i = 0; i < filter.length(); i++) {
            try {
                Object o = filter.get(i);
                if (o instanceof JSONArray) {
                    JSONArray item = (JSONArray) o;
                    for (int j = 0; j < item.length(); j++) {
                        Object o2 = item.get(j);
                        if (o2 instanceof String && o2.equals("buildingRef")) {
                            return i;
                        }

                    }
                }
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }

        return -1;
    }

    /**
     * Same one-level scan as findBuildingRefIndex, for "layerIndex".
     */
    private static int findLayerIndexRef(JSONArray filter) {
        for (int i = 0; i < filter.length(); i++) {
            try {
                Object o = filter.get(i);
                if (o instanceof JSONArray) {
                    JSONArray item = (JSONArray) o;
                    for (int j = 0; j < item.length(); j++) {
                        Object o2 = item.get(j);
                        if (o2 instanceof String && o2.equals("layerIndex")) {
                            return i;
                        }

                    }
                }
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }

        return -1;
    }

    void applyLayerFilters(String buildingRef, int floorIndex, boolean active) {
        // Stored before the loop, so filterJson reads the new floor and refresh can repeat this
        // call.
        this.buildingRef = buildingRef;
        this.floorIndex = floorIndex;
        this.active = active;

        for (LayerEntry layer : layerEntries) {
            // layerType is the style JSON's "type" string. The five handled cases share the same
            // steps; a layer missing from the style is logged and skipped, and any other type is
            // only logged.
            switch (layer.layerType) {
                case "line":
                    LineLayer lineLayer = (LineLayer) mapController.getMap().getStyle().getLayerAs(layer.layerId);
                    if (lineLayer != null) {
                        // The new filter is built from the layer's current filter on the map, except
                        // for highlight layers, which are built from their stored JSON with the shown
                        // floor, so each call rewrites whatever the previous call left.
                        lineLayer.setFilter(FilterExpressionBuilder.buildExpression(filterJson(layer, lineLayer.getFilter()), this.buildingRef, this.floorIndex));

                    } else {
                        Logger.logError("failed to set map filter: " + layer.layerId);
                    }
                    break;
                case "circle":
                    CircleLayer circleLayer = (CircleLayer) mapController.getMap().getStyle().getLayerAs(layer.layerId);
                    if (circleLayer != null) {
                        circleLayer.setFilter(FilterExpressionBuilder.buildExpression(filterJson(layer, circleLayer.getFilter()), this.buildingRef, this.floorIndex));
                    } else {
                        Logger.logError("failed to set map filter: " + layer.layerId);
                    }
                    break;
                case "fill":
                    FillLayer fillLayer = (FillLayer) mapController.getMap().getStyle().getLayerAs(layer.layerId);
                    if (fillLayer != null) {
                        fillLayer.setFilter(FilterExpressionBuilder.buildExpression(filterJson(layer, fillLayer.getFilter()), this.buildingRef, this.floorIndex));
                    } else {
                        Logger.logError("failed to set map filter: " + layer.layerId);
                    }
                    break;
                case "symbol":
                    SymbolLayer symbolLayer = (SymbolLayer) mapController.getMap().getStyle().getLayerAs(layer.layerId);
                    if (symbolLayer != null) {
                        symbolLayer.setFilter(FilterExpressionBuilder.buildExpression(filterJson(layer, symbolLayer.getFilter()), this.buildingRef, this.floorIndex));
                    } else {
                        Logger.logError("failed to set map filter: " + layer.layerId);
                    }
                    break;
                case "fill-extrusion":
                    FillExtrusionLayer fillExtrusionLayer = (FillExtrusionLayer) mapController.getMap().getStyle().getLayerAs(layer.layerId);
                    if (fillExtrusionLayer != null) {
                        fillExtrusionLayer.setFilter(FilterExpressionBuilder.buildExpression(filterJson(layer, fillExtrusionLayer.getFilter()), this.buildingRef, this.floorIndex));
                    } else {
                        Logger.logError("failed to set map filter: " + layer.layerId);
                    }
                    break;
                default:
                    Logger.logError("unsupported layer type: " + layer.layerType);
            }
        }
        // The held Layer objects are rewritten after the parsed entries, with the same building
        // and floor.
        applyFilters();
    }

    /**
     * Each held symbol or fill layer has its current filter string passed through
     * FilterExpressionBuilder. A layer with no filter is logged and left unchanged; other layer
     * classes only get a warning.
     */
    private void applyFilters() {
        for (Layer layer : layers) {
            if (layer instanceof SymbolLayer) {
                SymbolLayer symbolLayer = (SymbolLayer) layer;
                if (symbolLayer.getFilter() != null) {
                    symbolLayer.setFilter(FilterExpressionBuilder.buildExpression(symbolLayer.getFilter().toString(), this.buildingRef, this.floorIndex));
                } else {
                    Logger.logError("failed to set map filter: id=" + symbolLayer.getId() + ", source=" + symbolLayer.getSourceId());
                }
            } else if (layer instanceof FillLayer) {
                FillLayer fillLayer = (FillLayer) layer;
                if (fillLayer.getFilter() != null) {
                    fillLayer.setFilter(FilterExpressionBuilder.buildExpression(fillLayer.getFilter().toString(), this.buildingRef, this.floorIndex));
                } else {
                    Logger.logError("failed to set map filter: id=" + fillLayer.getId() + ", source=" + fillLayer.getSourceId());
                }
            } else {
                Logger.logWarning("Unsupported Layer type: " + layer);
            }
        }
    }

    /**
     * The filter a layer's new filter is built from: the map's current one, or for a highlight
     * layer its stored filter with the shown floor written into its layerIndex test.
     */
    private String filterJson(LayerEntry layer, Expression mapFilter) {
        if (layer.layerId.startsWith("highlight_")) {
            // Example: a stored ["==","layerIndex",0] with floorIndex 3 becomes
            // ["==","layerIndex",3]; the pattern also matches -1 or 2.0. Every matching test is
            // replaced, and the pattern needs the compact JSONArray text with no spaces between
            // items.
            return layer.filter.toString().replaceAll("(\"==\",\"layerIndex\",)-?[0-9.]+", "$1" + this.floorIndex);
        }
        return mapFilter.toString();
    }

    /**
     * Does nothing until applyLayerFilters has run once with a non-null buildingRef.
     */
    private void refresh() {
        if (buildingRef != null) {
            applyLayerFilters(buildingRef, floorIndex, active);
        }
    }

    /**
     * Only the stored JSON of highlight layers changes here. The map is refreshed through
     * applyLayerFilters, which builds highlight layers from these stored arrays.
     */
    void updateHighlightFilters(String localRef, String buildingRef) {
        // A highlight entry that fails is logged and keeps its old filter; the others are still
        // updated.
        for (LayerEntry layer : layerEntries) {
            if (layer.layerId.startsWith("highlight_")) {
                try {
                    layer.filter = buildHighlightFilter(layer.filter, localRef, buildingRef);
                } catch (JSONException e) {
                    Logger.logError("failed to update Filter: " + e);
                }
            }
        }
        refresh();
    }

    private static JSONArray buildHighlightFilter(JSONArray filter, String localRef, String buildingRef) throws JSONException {
        // Only a three-item filter is edited, and its third item must be an array, or getJSONArray
        // throws.
        if (filter.length() != 3) {
            // Continue without editing the filter.
            return filter;
        }
        JSONArray newFilter = new JSONArray();
        newFilter.put("any");

        // Example: ["all",["==","layerIndex",0],["any"]] with localRef "A1" and buildingRef "B"
        // gets third item ["any",["all",["==","buildingRef","B"],["==","localRef","A1"]]]. A later
        // call with "A2" keeps that test and adds one for A2, so tests pile up until
        // resetHighlightFilters.
        JSONArray currentFilterParams = filter.getJSONArray(2);
        if (currentFilterParams.length() > 0) {
            // Add already existing filters to our new json array
            for (int i = 1; i < currentFilterParams.length(); i++) {
                newFilter.put(currentFilterParams.getJSONArray(i));
            }
        }

        // With no buildingRef, only a bare localRef test is added, matching that localRef in any
        // building.
        if (buildingRef != null) {
            // An array which contains all the parameters.
            JSONArray allFilter = new JSONArray();
            allFilter.put("all");

            // Add buildingRef query to match highlighted buildingRef.
            JSONArray buildingFilter = new JSONArray();
            buildingFilter.put("==");
            buildingFilter.put("buildingRef");
            buildingFilter.put(buildingRef);
            allFilter.put(buildingFilter);

            // Add localRef which identifies a specific highlighted area.
            JSONArray selectedAreaFilter = new JSONArray();
            selectedAreaFilter.put("==");
            selectedAreaFilter.put("localRef");
            selectedAreaFilter.put(localRef);
            allFilter.put(selectedAreaFilter);

            newFilter.put(allFilter);
            // Edits the stored array in place and returns that same array.
            filter.put(2, newFilter);
        } else {
            JSONArray selectedAreaFilter = new JSONArray();
            selectedAreaFilter.put("==");
            selectedAreaFilter.put("localRef");
            selectedAreaFilter.put(localRef);
            newFilter.put(selectedAreaFilter);
            filter.put(2, newFilter);
        }

        return filter;
    }

    /**
     * Undoes every updateHighlightFilters call at once, then refreshes with the last building and
     * floor.
     */
    void resetHighlightFilters() {
        for (LayerEntry layer : layerEntries) {
            if (layer.layerId.startsWith("highlight_")) {
                try {
                    layer.filter = emptyFilter(layer.filter);
                } catch (JSONException e) {
                    Logger.logError("failed to update Filter: " + layer.filter);
                    Logger.logException(e);
                }
            }
        }
        refresh();
    }

    private static JSONArray emptyFilter(JSONArray filter) throws JSONException {
        // Same three-item rule as buildHighlightFilter; the third item becomes an "any" with no
        // tests.
        if (filter.length() != 3) {
            // continue without editing the filter.
            return filter;
        }

        JSONArray emptyFilter = new JSONArray();
        emptyFilter.put("any");
        filter.put(2, emptyFilter);

        return filter;
    }

    /**
     * @param filter JSONArray
     * @param key    filter key name.
     * @return True if param contains filter with provided key. false if JSONArray does not contain provided key.
     */
    private boolean hasFilterOn(JSONArray filter, String key) throws JSONException {

        if (filter == null) {
            return false;
        }

        // This covers a bare ["any"], which holds no test.
        if (filter.length() < 2) {
            return false;
        }

        // Example: ["any",["all",["==","layerIndex",1]]] gives true through two levels. A child
        // that is not an array, or a first item that is not a string, throws up to parseLayers.
        if (filter.getString(0).equals("all") || filter.getString(0).equals("any")) {
            // Check "all" and "any" branches recursively.
            for (int i = 1; i < filter.length(); i++) {
                if (hasFilterOn(filter.getJSONArray(i), key)) {
                    return true;
                }
            }
        } else {
            // Only an "==" test counts, so ["!=","layerIndex",1] gives false.
            return filter.getString(0).equals("==") && filter.getString(1).equals(key);
        }

        return false;
    }

    /**
     * One parsed style layer. filter is not final because the highlight methods replace it; the -1
     * indices mean no match was found or the layer is a highlight layer.
     */
    private static class LayerEntry {
        private final String layerId;
        private final String layerType;
        private JSONArray filter;

        private int buildingIndex = -1;
        private int floorIndex = -1;

        public LayerEntry(String layerId, String layerType, JSONArray filter) {
            this.layerId = layerId;
            this.layerType = layerType;
            this.filter = filter;
        }

        @Override
        public String toString() {
            return SdkUtils.describeObject(this, "id=" + layerId, "type=" + layerType, "buildingJson=" + buildingIndex, "floorJson=" + floorIndex, "json=" + filter.toString());
        }
    }
}
