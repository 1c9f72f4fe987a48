// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): holds the features of
// a GeoJSON source and picks those a filter (legacy "filter-*" forms or expressions) matches.
package com.mapbox.mapboxsdk.style.sources;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.gson.GeometryGeoJson;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GeoJsonSource extends Source {
  private List<Feature> features = Collections.emptyList();

  public GeoJsonSource(@NonNull String id) {
    super(id);
  }

  public GeoJsonSource(@NonNull String id, @Nullable Feature feature) {
    super(id);
    features = feature != null ? Collections.singletonList(feature) : Collections.emptyList();
  }

  public GeoJsonSource(@NonNull String id, @Nullable FeatureCollection features) {
    super(id);
    setGeoJson(features);
  }

  public void setGeoJson(@Nullable FeatureCollection featureCollection) {
    features = featureCollection != null && featureCollection.features() != null
        ? new ArrayList<>(featureCollection.features()) : Collections.emptyList();
  }

  /** A FeatureCollection, a Feature or a bare geometry as GeoJSON text. */
  public void setGeoJson(@NonNull String json) {
    String type = JsonParser.parseString(json).getAsJsonObject().get("type").getAsString();
    if (type.equals("FeatureCollection")) {
      setGeoJson(FeatureCollection.fromJson(json));
    } else if (type.equals("Feature")) {
      features = Collections.singletonList(Feature.fromJson(json));
    } else {
      features = Collections.singletonList(Feature.fromGeometry(GeometryGeoJson.fromJson(json)));
    }
  }

  /** The features that the filter matches; all of them for a null filter. */
  @NonNull
  public List<Feature> querySourceFeatures(@Nullable Expression filter) {
    Object[] expression = filter != null ? filter.toArray() : null;
    List<Feature> result = new ArrayList<>();
    for (Feature feature : features) {
      if (expression == null || Boolean.TRUE.equals(evaluate(expression, feature))) {
        result.add(feature);
      }
    }
    return result;
  }

  private static Object evaluate(Object expression, Feature feature) {
    if (!(expression instanceof Object[])) {
      return expression;
    }
    Object[] e = (Object[]) expression;
    String op = (String) e[0];
    switch (op) {
      case "all":
      case "any":
        for (int i = 1; i < e.length; i++) {
          if (Boolean.TRUE.equals(evaluate(e[i], feature)) == op.equals("any")) {
            return op.equals("any");
          }
        }
        return op.equals("all");
      case "!":
        return !Boolean.TRUE.equals(evaluate(e[1], feature));
      case "literal":
        return e[1];
      case "get":
        return property(feature, (String) evaluate(e[1], feature));
      case "has":
        return feature.hasProperty((String) evaluate(e[1], feature));
      case "==":
      case "!=":
      case "<":
      case "<=":
      case ">":
      case ">=":
        return compare(op, evaluate(e[1], feature), evaluate(e[2], feature));
      case "filter-has":
        return feature.hasProperty((String) e[1]);
      case "filter-has-id":
        return feature.id() != null;
      case "filter-type-==":
        return compare("==", geometryType(feature), e[1]);
      case "filter-id-==":
        return compare("==", feature.id(), e[1]);
      case "filter-in-small":
        return Arrays.asList(e).subList(2, e.length).stream().anyMatch(v -> compare("==", property(feature, (String) e[1]), v));
      case "filter-type-in":
        return Arrays.asList(e).subList(1, e.length).contains(geometryType(feature));
      case "filter-id-in":
        return Arrays.asList(e).subList(1, e.length).stream().anyMatch(v -> compare("==", feature.id(), v));
      default:
        if (op.startsWith("filter-")) {
          return compare(op.substring("filter-".length()), property(feature, (String) e[1]), e[2]);
        }
        return null;
    }
  }

  private static Object property(Feature feature, String name) {
    JsonElement value = feature.getProperty(name);
    if (value == null || !value.isJsonPrimitive()) {
      return value == null || value.isJsonNull() ? null : value.toString();
    }
    JsonPrimitive primitive = value.getAsJsonPrimitive();
    return primitive.isNumber() ? (Object) primitive.getAsDouble()
        : primitive.isBoolean() ? (Object) primitive.getAsBoolean() : primitive.getAsString();
  }

  private static String geometryType(Feature feature) {
    String type = feature.geometry() != null ? feature.geometry().type() : "";
    return type.startsWith("Multi") ? type.substring("Multi".length()) : type;
  }

  /** Numbers by value, strings and booleans by equality or order; other pairs are unequal. */
  private static boolean compare(String op, Object a, Object b) {
    int order;
    if (a instanceof Number && b instanceof Number) {
      order = Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    } else if (a instanceof String && b instanceof String) {
      order = ((String) a).compareTo((String) b);
    } else if (a instanceof Boolean && a.equals(b)) {
      order = 0;
    } else {
      return op.equals("!=");
    }
    switch (op) {
      case "==": return order == 0;
      case "!=": return order != 0;
      case "<": return order < 0;
      case "<=": return order <= 0;
      case ">": return order > 0;
      default: return order >= 0;
    }
  }
}
