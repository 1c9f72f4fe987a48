/*
 * Collects a map source, a line or symbol layer, filter property names and a key-to-index map
 * through chained setters. Each setter stores its argument and returns this same builder, so calls
 * can be strung together in any order. Getters hand back the stored references as they are.
 * Property names default to buildingRef and layerIndex until setPropertyNames replaces the whole
 * array.
 */
package com.fenrelio.smart;

import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.HashMap;

@Deprecated
final class FilterBuilder {
    private Source source = null;
    private Layer layer = null;
    private Expression expression = null;
    private HashMap<String, Integer> featureIndices = null;

    private FeatureCollection features = null;

    /**
     * Default keys for getFilterKeys, used until setPropertyNames swaps in another array.
     */
    private String[] propertyNames = new String[]{"buildingRef", "layerIndex"};

    /**
     * Both setLayer overloads write the same field, so whichever ran last wins.
     */
    public FilterBuilder setLayer(LineLayer lineLayer) {
        layer = lineLayer;
        return this;
    }

    public Expression getFilter() {
        return expression;
    }

    public HashMap<String, Integer> getImages() {
        return featureIndices;
    }

    public Layer getLayer() {
        return layer;
    }

    public Source getSource() {
        return source;
    }

    @Override
    public String toString() {
        return SdkUtils.describeObject(
                this,
                "source=" + (source == null ? null : source.getId()),
                "layer=" + (layer == null ? null : layer.getId()));
    }

    public FilterBuilder setLayer(SymbolLayer symbolLayer) {
        layer = symbolLayer;
        return this;
    }

    public FilterBuilder setSource(Source source) {
        this.source = source;
        return this;
    }

    /**
     * The varargs array is kept as is, so setPropertyNames() with no arguments leaves an empty
     * array, not the defaults.
     */
    public FilterBuilder setPropertyNames(String... propertyNames) {
        this.propertyNames = propertyNames;
        return this;
    }

    /**
     * The map is created on first use, so getImages returns null until this has been
     * called. Calling it again with the same key overwrites the earlier index.
     */
    public FilterBuilder setImage(String key, int index) {
        if (featureIndices == null) {
            featureIndices = new HashMap<>();
        }

        featureIndices.put(key, index);
        return this;
    }

    public FilterBuilder setFeatures(FeatureCollection featureCollection) {
        this.features = featureCollection;
        return this;
    }

    /**
     * Returns the stored array itself, so writes into it change the keys held here.
     */
    public String[] getFilterKeys() {
        return propertyNames;
    }

}
