// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): a style layer with its
// id, source id, filter and properties. The subclasses only name the layer type.
package com.mapbox.mapboxsdk.style.layers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.HashMap;
import java.util.Map;

public abstract class Layer {
  private final String id;
  private final String sourceId;
  private final Map<String, PropertyValue<?>> properties = new HashMap<>();
  private Expression filter;

  protected Layer(@NonNull String id, @Nullable String sourceId) {
    this.id = id;
    this.sourceId = sourceId;
  }

  @NonNull
  public String getId() {
    return id;
  }

  public String getSourceId() {
    return sourceId;
  }

  public void setProperties(@NonNull PropertyValue<?>... properties) {
    for (PropertyValue<?> property : properties) {
      this.properties.put(property.name, property);
    }
  }

  /** "visible" unless set to "none". */
  @SuppressWarnings("unchecked")
  @NonNull
  public PropertyValue<String> getVisibility() {
    PropertyValue<?> visibility = properties.get("visibility");
    return visibility != null ? (PropertyValue<String>) visibility : new PropertyValue<>("visibility", Property.VISIBLE);
  }

  @Nullable
  public Expression getFilter() {
    return filter;
  }

  public void setFilter(@NonNull Expression filter) {
    this.filter = filter;
  }
}
