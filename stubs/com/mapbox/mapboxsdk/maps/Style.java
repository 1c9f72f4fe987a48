// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): the sources, layers and
// images of a style loaded from its JSON, and the hit test behind MapboxMap.queryRenderedFeatures.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.GeometryCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Style {

  /** How far from a point or line, in pixels, a query still hits it. */
  private static final float HIT_TOLERANCE = 12;

  private final List<Source> sources = new ArrayList<>();
  private final List<Layer> layers = new ArrayList<>();
  private final Map<String, Bitmap> images = new HashMap<>();

  private Style() {
  }

  /**
   * Reads the style JSON: each source (a GeoJSON source's data inline or from its URL), each layer
   * with its source, filter and visibility. Legacy filters become the "filter-*" forms
   * the library reports for them, e.g. ["==", "layerIndex", 2] gives ["filter-==", "layerIndex", 2.0].
   */
  static Style fromJson(@NonNull String json) throws IOException {
    Style style = new Style();
    JsonObject root = JsonParser.parseString(json).getAsJsonObject();
    JsonObject sources = root.has("sources") ? root.getAsJsonObject("sources") : new JsonObject();
    for (Map.Entry<String, JsonElement> entry : sources.entrySet()) {
      JsonObject source = entry.getValue().getAsJsonObject();
      if ("geojson".equals(source.get("type").getAsString())) {
        GeoJsonSource geoJsonSource = new GeoJsonSource(entry.getKey());
        JsonElement data = source.get("data");
        if (data != null && data.isJsonObject()) {
          geoJsonSource.setGeoJson(data.toString());
        } else if (data != null) {
          geoJsonSource.setGeoJson(fetch(data.getAsString()));
        }
        style.sources.add(geoJsonSource);
      } else {
        style.sources.add(new Source(entry.getKey()) { });
      }
    }
    JsonArray layers = root.has("layers") ? root.getAsJsonArray("layers") : new JsonArray();
    for (JsonElement element : layers) {
      JsonObject layerJson = element.getAsJsonObject();
      String id = layerJson.get("id").getAsString();
      String sourceId = layerJson.has("source") ? layerJson.get("source").getAsString() : null;
      Layer layer;
      switch (layerJson.get("type").getAsString()) {
        case "symbol": layer = new SymbolLayer(id, sourceId); break;
        case "line": layer = new LineLayer(id, sourceId); break;
        case "fill": layer = new FillLayer(id, sourceId); break;
        case "circle": layer = new CircleLayer(id, sourceId); break;
        case "fill-extrusion": layer = new FillExtrusionLayer(id, sourceId); break;
        default: layer = new Layer(id, sourceId) { };
      }
      if (layerJson.has("filter")) {
        JsonElement filter = layerJson.get("filter");
        layer.setFilter(Expression.Converter.convert(isExpression(filter) ? filter : fromLegacyFilter(filter.getAsJsonArray())));
      }
      JsonObject layout = layerJson.getAsJsonObject("layout");
      if (layout != null && layout.has("visibility")) {
        layer.setProperties(new PropertyValue<>("visibility", layout.get("visibility").getAsString()));
      }
      style.layers.add(layer);
    }
    return style;
  }

  static String fetch(@NonNull String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try (InputStream in = connection.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } finally {
      connection.disconnect();
    }
  }

  /** The style specification's test: legacy filters are the bare comparisons, in, has and none. */
  private static boolean isExpression(JsonElement filter) {
    if (!filter.isJsonArray() || filter.getAsJsonArray().size() == 0) {
      return false;
    }
    JsonArray array = filter.getAsJsonArray();
    String op = array.get(0).getAsString();
    switch (op) {
      case "has":
        return array.size() >= 2 && !array.get(1).getAsString().startsWith("$");
      case "in":
      case "!in":
      case "!has":
      case "none":
        return false;
      case "==":
      case "!=":
      case ">":
      case ">=":
      case "<":
      case "<=":
        return array.size() != 3 || array.get(1).isJsonArray() || array.get(2).isJsonArray();
      case "any":
      case "all":
        for (int i = 1; i < array.size(); i++) {
          JsonElement member = array.get(i);
          if (!isExpression(member) && !(member.isJsonPrimitive() && member.getAsJsonPrimitive().isBoolean())) {
            return false;
          }
        }
        return true;
      default:
        return true;
    }
  }

  private static JsonElement fromLegacyFilter(JsonArray filter) {
    String op = filter.get(0).getAsString();
    if (filter.size() <= 1) {
      return new JsonPrimitive(!op.equals("any"));
    }
    JsonArray result = new JsonArray();
    switch (op) {
      case "all":
      case "any":
        result.add(op);
        for (int i = 1; i < filter.size(); i++) {
          result.add(fromLegacyFilter(filter.get(i).getAsJsonArray()));
        }
        return result;
      case "none":
      case "!=":
      case "!in":
      case "!has":
        JsonArray positive = filter.deepCopy();
        positive.set(0, new JsonPrimitive(op.equals("none") ? "any" : op.substring(1).replace("=", "==")));
        result.add("!");
        result.add(fromLegacyFilter(positive));
        return result;
      default:
        String property = filter.get(1).getAsString();
        String key = property.equals("$type") ? "type-" : property.equals("$id") ? "id-" : "";
        result.add(op.equals("has") && !key.isEmpty() ? "filter-has-id"
            : "filter-" + key + (op.equals("in") && key.isEmpty() ? "in-small" : op));
        if (key.isEmpty()) {
          result.add(property);
        }
        for (int i = 2; i < filter.size(); i++) {
          result.add(filter.get(i));
        }
        return result;
    }
  }

  @Nullable
  public Source getSource(@NonNull String id) {
    for (Source source : sources) {
      if (source.getId().equals(id)) {
        return source;
      }
    }
    return null;
  }

  @NonNull
  public List<Source> getSources() {
    return new ArrayList<>(sources);
  }

  public void addSource(@NonNull Source source) {
    sources.add(source);
  }

  /** A source that a layer still uses stays. */
  public boolean removeSource(@NonNull Source source) {
    for (Layer layer : layers) {
      if (source.getId().equals(layer.getSourceId())) {
        return false;
      }
    }
    return sources.remove(source);
  }

  @NonNull
  public List<Layer> getLayers() {
    return new ArrayList<>(layers);
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public <T extends Layer> T getLayerAs(@NonNull String layerId) {
    for (Layer layer : layers) {
      if (layer.getId().equals(layerId)) {
        return (T) layer;
      }
    }
    return null;
  }

  public void addLayer(@NonNull Layer layer) {
    layers.add(layer);
  }

  public boolean removeLayer(@NonNull Layer layer) {
    return layers.remove(layer);
  }

  public void addImage(@NonNull String name, @NonNull Bitmap image) {
    images.put(name, image);
  }

  public void addImage(@NonNull String name, @NonNull Drawable drawable) {
    if (drawable instanceof BitmapDrawable) {
      addImage(name, ((BitmapDrawable) drawable).getBitmap());
      return;
    }
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
        Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);
    addImage(name, bitmap);
  }

  @Nullable
  public Bitmap getImage(@NonNull String id) {
    return images.get(id);
  }

  /**
   * Features of the GeoJSON sources behind the visible layers (all layers, or those named), whose
   * layer filter matches and whose geometry meets the box; the top layer's features come first.
   */
  List<Feature> queryRenderedFeatures(Projection projection, RectF box, String... layerIds) {
    RectF area = new RectF(box);
    area.sort();
    List<Feature> result = new ArrayList<>();
    for (int i = layers.size() - 1; i >= 0; i--) {
      Layer layer = layers.get(i);
      Source source = layer.getSourceId() != null ? getSource(layer.getSourceId()) : null;
      if (!(source instanceof GeoJsonSource)
          || (layerIds != null && layerIds.length > 0 && !Arrays.asList(layerIds).contains(layer.getId()))
          || Property.NONE.equals(layer.getVisibility().value)) {
        continue;
      }
      for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(layer.getFilter())) {
        if (hits(feature.geometry(), projection, area)) {
          result.add(feature);
        }
      }
    }
    return result;
  }

  private static boolean hits(Geometry geometry, Projection projection, RectF box) {
    if (geometry instanceof Point) {
      return hitsLine(toScreen(Arrays.asList((Point) geometry), projection), box);
    } else if (geometry instanceof MultiPoint) {
      for (Point point : ((MultiPoint) geometry).coordinates()) {
        if (hitsLine(toScreen(Arrays.asList(point), projection), box)) {
          return true;
        }
      }
    } else if (geometry instanceof LineString) {
      return hitsLine(toScreen(((LineString) geometry).coordinates(), projection), box);
    } else if (geometry instanceof MultiLineString) {
      for (List<Point> line : ((MultiLineString) geometry).coordinates()) {
        if (hitsLine(toScreen(line, projection), box)) {
          return true;
        }
      }
    } else if (geometry instanceof Polygon) {
      return hitsPolygon(((Polygon) geometry).coordinates(), projection, box);
    } else if (geometry instanceof MultiPolygon) {
      for (List<List<Point>> polygon : ((MultiPolygon) geometry).coordinates()) {
        if (hitsPolygon(polygon, projection, box)) {
          return true;
        }
      }
    } else if (geometry instanceof GeometryCollection) {
      for (Geometry member : ((GeometryCollection) geometry).geometries()) {
        if (hits(member, projection, box)) {
          return true;
        }
      }
    }
    return false;
  }

  private static List<PointF> toScreen(List<Point> points, Projection projection) {
    List<PointF> screen = new ArrayList<>();
    for (Point point : points) {
      screen.add(projection.toScreenLocation(new LatLng(point.latitude(), point.longitude())));
    }
    return screen;
  }

  /** A point or polyline (in screen pixels) within HIT_TOLERANCE of the box. */
  private static boolean hitsLine(List<PointF> points, RectF box) {
    RectF wide = new RectF(box.left - HIT_TOLERANCE, box.top - HIT_TOLERANCE, box.right + HIT_TOLERANCE, box.bottom + HIT_TOLERANCE);
    PointF previous = null;
    for (PointF screen : points) {
      if (segmentHitsBox(previous != null ? previous : screen, screen, wide)) {
        return true;
      }
      previous = screen;
    }
    return false;
  }

  /** Edges near the box, or the box's centre inside the rings (even-odd). */
  private static boolean hitsPolygon(List<List<Point>> rings, Projection projection, RectF box) {
    boolean inside = false;
    for (List<Point> ring : rings) {
      List<PointF> screen = toScreen(ring, projection);
      if (hitsLine(screen, box)) {
        return true;
      }
      for (int i = 0, j = screen.size() - 1; i < screen.size(); j = i++) {
        PointF a = screen.get(i);
        PointF b = screen.get(j);
        if ((a.y > box.centerY()) != (b.y > box.centerY())
            && box.centerX() < (b.x - a.x) * (box.centerY() - a.y) / (b.y - a.y) + a.x) {
          inside = !inside;
        }
      }
    }
    return inside;
  }

  /** Liang-Barsky clipping: whether the segment a-b has a part inside the box. */
  private static boolean segmentHitsBox(PointF a, PointF b, RectF box) {
    double t0 = 0;
    double t1 = 1;
    double dx = b.x - a.x;
    double dy = b.y - a.y;
    double[] p = {-dx, dx, -dy, dy};
    double[] q = {a.x - box.left, box.right - a.x, a.y - box.top, box.bottom - a.y};
    for (int i = 0; i < 4; i++) {
      if (p[i] == 0) {
        if (q[i] < 0) {
          return false;
        }
      } else {
        double r = q[i] / p[i];
        if (p[i] < 0) {
          if (r > t1) {
            return false;
          }
          t0 = Math.max(t0, r);
        } else {
          if (r < t0) {
            return false;
          }
          t1 = Math.min(t1, r);
        }
      }
    }
    return true;
  }

  public static class Builder {
    private String url;

    @NonNull
    public Builder fromUrl(@NonNull String url) {
      this.url = url;
      return this;
    }

    @Nullable
    public String getUri() {
      return url;
    }
  }

  public interface OnStyleLoaded {
    void onStyleLoaded(@NonNull Style style);
  }
}
