/*
 * Keeps map overlays built from FilterBuilder options in step with the selected floor and building
 * by adding their style images, sources and layers and rewriting layer filters. createAnnotation
 * either returns an already tracked overlay whose layer is in the style, or wraps the options and
 * records them in layerAnnotations (visible) or floorAnnotations (not visible) before attaching
 * them to the style. updateBuildingFilter handles floor and building changes. It stores the level
 * in layerIndex, clears and re-adds floor markers, and rewrites each floor layer's filter from
 * layerIndex and the current selection. Removal finds the tracked entry and deletes its layer and
 * source, or its marker, from the map.
 */
package com.fenrelio.smart;

import static com.mapbox.mapboxsdk.style.expressions.Expression.all;
import static com.mapbox.mapboxsdk.style.expressions.Expression.eq;
import static com.mapbox.mapboxsdk.style.expressions.Expression.get;

import android.content.Context;
import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.annotations.BaseMarkerOptions;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Internal annotation manager.
 */
@Deprecated
final class AnnotationManager {
  /**
   * Supplies the map, its style and the current selection; every style change in this class goes
   * through it.
   */
  private final SteerMapController mapProvider;
  /**
   * Annotations that are re-attached or re-filtered on floor and building changes, including
   * every FilterBuilder overlay created while not visible.
   */
  private final Vector<TimedTask> floorAnnotations;
  /**
   * Overlays created as visible; they are attached once and are not re-filtered on floor or
   * building changes.
   */
  private final Vector<TimedTask> layerAnnotations;
  /**
   * Current floor index used in every layerIndex filter; Integer.MAX_VALUE is the value while no
   * building is selected, and it is also the starting value.
   */
  private int layerIndex = Integer.MAX_VALUE;


  /**
   * Adds the filter's source only if no source with its ID is in the style yet; nothing happens
   * while the style is null.
   */
  private void addSource(FilterBuilder filter) {
    // Is source already added? If not, add it.
    if (filter.getSource() != null && !MapUtils.hasSource(mapProvider, filter.getSource().getId())) {
      Style style = mapProvider.getMap().getStyle();
      if (style != null) {
        style.addSource(filter.getSource());
      }
    }
  }

  /**
   * Returns a tracked entry only when its layer ID is already in the style; a layer that is in the
   * style but not tracked here yields null.
   */
  private TimedTask findExisting(FilterBuilder filter) {
    if (filter.getLayer() != null && MapUtils.hasLayerWithId(mapProvider, filter.getLayer().getId())) {
      return findAnnotation(filter.getLayer().getId());
    }
    return null;
  }

  AnnotationManager(SteerMapController mapProvider) {
    this.mapProvider = mapProvider;
    floorAnnotations = new Vector<>();
    layerAnnotations = new Vector<>();
  }

  /**
   * Create new annotation
   *
   * @param options marker options
   * @return new annotation.
   */
  TimedTask createAnnotation(Context context, MapOverlay options) {
    // Stays null for null options, so the caller then gets null back.
    TimedTask annotation = null;

    if (options != null) {
      Object markerOptions = options.getOptions();
      boolean isFilter = markerOptions instanceof FilterBuilder;
      if (isFilter) {
        FilterBuilder markerProvider = (FilterBuilder) markerOptions;
        TimedTask existing = findExisting(markerProvider);
        if (existing != null) {
          return existing;
        }
        // Only FilterBuilder options produce an annotation; any other options object reaches the
        // exception below.
        annotation = new NoOpSubscriber(options);
      }

      if (annotation == null) {
        throw new UnsupportedOperationException("Not supported: " + options);
      }

      if (options.isVisible()) {
        layerAnnotations.add(annotation);
        attachAnnotation(context, annotation);
      } else {
        floorAnnotations.add(annotation);
        if (isFilter) {
          // Filter overlays are put into the style at once and then filtered, so they show only
          // the features matching the current level and building.
          attachAnnotation(context, annotation);
          applyBuildingFilter((FilterBuilder) markerOptions);
        } else if (layerIndex == options.getFloor()) {
          attachAnnotation(context, annotation);
        }
      }
    }
    return annotation;
  }

  /**
   * Builds the layer filter from the current layerIndex and selection. For example, with keys
   * [layerIndex, buildingRef], layerIndex 2 and selection ID "B1", the filter is all(layerIndex ==
   * 2, buildingRef == "B1"), followed by the builder's own filter if it has one.
   */
  void applyBuildingFilter(FilterBuilder markerOptions) {
    if (mapProvider != null) {
      if (mapProvider.getSelection() != null) {
        String buildingRef = mapProvider.getSelection().getId();
        List<Expression> expr = new ArrayList<>();
        // Only the keys "layerIndex" and "buildingRef" add conditions; other keys are ignored, and
        // with no matching keys and no own filter the result is an empty all().
        for (String id : markerOptions.getFilterKeys()) {
          if (id.equals("layerIndex")) {
            expr.add(eq(get("layerIndex"), Integer.valueOf(layerIndex)));
          } else if (id.equals("buildingRef")) {
            expr.add(eq(get("buildingRef"), buildingRef));
          }
        }
        if (markerOptions.getFilter() != null) {
          expr.add(markerOptions.getFilter());
        }
        setLayerFilter(markerOptions.getLayer(), all(expr.toArray(new Expression[0])));
      } else if (markerOptions.getFilter() != null) {
        // Without a selection the layer is always limited to the current layerIndex, even when its
        // filter keys do not list it.
        setLayerFilter(markerOptions.getLayer(), all(eq(get("layerIndex"), Integer.valueOf(layerIndex)), markerOptions.getFilter()));
      } else {
        setLayerFilter(markerOptions.getLayer(), all(eq(get("layerIndex"), Integer.valueOf(layerIndex))));
      }
    }
  }

  private void attachAnnotation(Context context, TimedTask annotation) {
    Object object = annotation.getOwner().getOptions();
    if (object instanceof BaseMarkerOptions) {
      // The marker returned by the map is handed to the annotation through run.
      annotation.run(mapProvider.getMap().addMarker((BaseMarkerOptions) object));
    } else if (object instanceof FilterBuilder) {
      FilterBuilder filter = (FilterBuilder) object;
      // Images and source go into the style before the layer that draws from them.
      addImages(context, filter);
      addSource(filter);
      addLayer(filter);
    }
  }

  private void addImages(Context context, FilterBuilder filter) {
    if (filter.getImages() != null) {
      HashMap<String, Integer> images = filter.getImages();
      Set<String> keys = images.keySet();
      for (String key : keys) {
        Style style = mapProvider.getMap().getStyle();
        if (style != null && style.getImage(key) == null) {
          // The map values are drawable resource IDs, loaded as bitmaps only for keys the style
          // does not have yet.
          Bitmap icon = TintedDrawableBuilder.loadBitmap(context.getResources(), images.get(key).intValue());
          style.addImage(key, icon);
        }
      }
    }
  }

  private void addLayer(FilterBuilder filter) {
    // A layer whose ID is already in the style is not added again.
    if (filter.getLayer() != null && !MapUtils.hasLayerWithId(mapProvider, filter.getLayer().getId())) {
      Style style = mapProvider.getMap().getStyle();
      if (style != null) {
        style.addLayer(filter.getLayer());
      }
    }
  }

  /**
   * Remove annotation batch
   *
   * @param annotations annotation list
   */
  void removeAnnotations(List<TimedTask> annotations) {
    // Each entry is removed on its own; entries not tracked in either list are ignored.
    for (TimedTask annotation : annotations) {
      removeAnnotation(annotation);
    }
  }

  /**
   * Remove annotation
   *
   * @param annotation annotation
   */
  void removeAnnotation(TimedTask annotation) {
    // Tries floorAnnotations first; an annotation is expected to be in only one of the two lists.
    if (!removeAnnotationFrom(floorAnnotations, annotation)) {
      removeAnnotationFrom(layerAnnotations, annotation);
    }
  }

  private boolean removeAnnotationFrom(Vector<TimedTask> annotations, TimedTask annotation) {
    for (TimedTask listAnnotation : annotations) {
      if (listAnnotation.equals(annotation)) {
        if (listAnnotation.getOwner().getOptions() instanceof FilterBuilder) {
          Style style = mapProvider.getMap().getStyle();
          FilterBuilder filterOpts = (FilterBuilder) listAnnotation.getOwner().getOptions();
          if (filterOpts.getLayer() != null && style != null) {
            // The layer is removed before its source, because a source still used by a layer
            // cannot be removed from the style.
            style.removeLayer(filterOpts.getLayer());
          }
          if (filterOpts.getSource() != null && style != null) {
            style.removeSource(filterOpts.getSource());
          }
          // Removing while iterating is harmless here because the method returns right after.
          annotations.remove(listAnnotation);
        } else {
          annotations.remove(listAnnotation);
          // The value from getDelay is used as the map annotation ID of the marker.
          mapProvider.getMap().removeAnnotation(listAnnotation.getDelay());
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Update building and level in use
   *
   * @param building building ref
   * @param level    level index
   */
  void updateBuildingFilter(String building, int level) {
    // A null building or "no-building" takes the else branch, which resets to the no-building
    // state.
    if (building != null && !building.equals("no-building")) {
      if (layerIndex != level) {
        layerIndex = level;
        // Markers of the old floor are removed before the markers for the new level are added.
        clearAnnotations();
        addMarkersAndLayers(floorAnnotations, level);
      }
      // Runs even when the level is unchanged, so a building change on the same floor still
      // updates the buildingRef condition.
      for (TimedTask annotation : floorAnnotations) {
        if (annotation.getOwner().getOptions() instanceof FilterBuilder) {
          applyBuildingFilter((FilterBuilder) annotation.getOwner().getOptions());
        }
      }
    } else {
      layerIndex = Integer.MAX_VALUE;
      clearAnnotations();
      for (TimedTask annotation : floorAnnotations) {
        if (annotation.getOwner().getOptions() instanceof FilterBuilder) {
          FilterBuilder markerOptions = (FilterBuilder) annotation.getOwner().getOptions();
          // Every floor layer is limited to layerIndex == Integer.MAX_VALUE, and the selection and
          // the builder's own filter are not applied.
          setLayerFilter(markerOptions.getLayer(), all(eq(get("layerIndex"), Integer.valueOf(layerIndex))));
        }
      }
    }
  }

  /**
   * Only BaseMarkerOptions on the given level become markers, while every FilterBuilder entry is
   * re-filtered whatever its floor.
   */
  private void addMarkersAndLayers(Vector<TimedTask> annotations, int level) {
    if (!annotations.isEmpty()) {
      final List<TimedTask> markerAnnotations = new ArrayList<>();
      final List<BaseMarkerOptions> markers = new ArrayList<>();
      final List<FilterBuilder> layers = new ArrayList<>();
      for (TimedTask annotation : annotations) {
        MapOverlay mo = annotation.getOwner();
        Object object = mo.getOptions();
        if (object instanceof FilterBuilder) {
          layers.add((FilterBuilder) object);
        } else {
          if (mo.getFloor() == level && object instanceof BaseMarkerOptions) {
            markerAnnotations.add(annotation);
            markers.add((BaseMarkerOptions) object);
          }
        }
      }
      // The markers are added in one batch. Results are paired with markerAnnotations by index,
      // which relies on the returned list keeping the input order.
      List<Marker> st = mapProvider.getMap().addMarkers(markers);
      for (int i = 0; i < st.size(); i++) {
        TimedTask annotation = markerAnnotations.get(i);
        annotation.run(st.get(i));
      }
      for (FilterBuilder markerOptions : layers) {
        applyBuildingFilter(markerOptions);
      }
    }
  }

  /**
   * Takes markers off the map but leaves the entries in floorAnnotations so they can be re-added
   * later; FilterBuilder layers stay in the style.
   */
  private void clearAnnotations() {
    for (TimedTask annotation : floorAnnotations) {
      long delay = annotation.getDelay();
      // A delay of -1 marks an entry that has no map annotation to remove.
      if (delay != -1L) {
        mapProvider.getMap().removeAnnotation(delay);
      }
      annotation.cancel();
    }
  }

  /**
   * setFilter is declared on each layer subclass rather than on Layer, so the type is checked.
   * Other layer types and null are left unchanged.
   */
  private static void setLayerFilter(Layer layer, Expression expression) {
    if (layer instanceof CircleLayer) {
      ((CircleLayer) layer).setFilter(expression);
    } else if (layer instanceof FillLayer) {
      ((FillLayer) layer).setFilter(expression);
    } else if (layer instanceof LineLayer) {
      ((LineLayer) layer).setFilter(expression);
    } else if (layer instanceof SymbolLayer) {
      ((SymbolLayer) layer).setFilter(expression);
    } else if (layer instanceof FillExtrusionLayer) {
      ((FillExtrusionLayer) layer).setFilter(expression);
    }
  }

  /**
   * Find tracked annotation
   *
   * @param id search string, layer ID
   * @return tracked annotation or null if not found
   */
  private TimedTask findAnnotation(String id) {
    // Floor entries are searched first, then visible ones.
    TimedTask timed = findById(floorAnnotations, id);
    if (timed != null) {
      return timed;
    }
    return findById(layerAnnotations, id);
  }

  /**
   * Find tracked annotation
   *
   * @param annotations annotation list
   * @param id          search string, layer ID
   * @return tracked annotation or null if not found
   */
  private static TimedTask findById(List<TimedTask> annotations, String id) {
    for (TimedTask timed : annotations) {
      Object object = timed.getOwner().getOptions();
      if (object instanceof FilterBuilder) {
        // A FilterBuilder tracked here without a layer cannot match a layer ID.
        Layer layer = ((FilterBuilder) object).getLayer();
        // compareTo returning 0 means the layer ID equals the search string.
        if (layer != null && layer.getId().compareTo(id) == 0) {
          return timed;
        }
      }
    }
    return null;
  }
}
