/*
 * Holds one map overlay: an options object of a supported annotation or filter type, plus floor,
 * sort order, id and visibility, set once through OverlayBuilder and read-only afterwards.
 * withOptions checks the options type, withLayerOptions takes a FilterBuilder directly, and build
 * refuses to create an overlay without options.
 */
package com.fenrelio.smart;

import com.mapbox.mapboxsdk.annotations.BaseMarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;

/**
 * MapOverlay wraps map options together with a floor and a visibility flag.
 * <p>
 * Supported option types are:
 * <ul>
 * <li>com.mapbox.mapboxsdk.annotations.BaseMarkerOptions</li>
 * <li>com.mapbox.mapboxsdk.annotations.PolygonOptions</li>
 * <li>com.mapbox.mapboxsdk.annotations.PolylineOptions</li>
 * <li>{@link FilterBuilder}</li>
 * </ul>
 * Instances are created with {@link OverlayBuilder}.
 */

@SuppressWarnings("unused")
@Deprecated
final class MapOverlay {

    private final Object options;

    private final int floor;

    private final int sortOrder;

    private final boolean visible;

    private final String id;

    public int getFloor() {
        return floor;
    }

    public Object getOptions() {
        return options;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public String toString() {

        return SdkUtils.describeObject(
                this,
                "id=" + id,
                "floor=" + floor,
                "opts=" + options
        );
    }

    private MapOverlay(OverlayBuilder builder) {

        this.options = builder.options;

        this.floor = builder.floor;

        this.sortOrder = builder.sortOrder;

        this.id = builder.id;

        this.visible = builder.visible;
    }

    /**
     * Defaults are floor and sortOrder 0, id "" and visible false; this builder has no setters for
     * sortOrder or id, so built overlays keep those defaults.
     */
    public static class OverlayBuilder {

        private Object options;

        private int floor;

        private int sortOrder;

        @SuppressWarnings("unused")
        private String id = "";

        private boolean visible;

        public OverlayBuilder withOptions(Object options) {

            // Null fails every instanceof test, so withOptions(null) throws as well.
            if (options instanceof BaseMarkerOptions
                    || options instanceof PolylineOptions
                    || options instanceof PolygonOptions
                    || options instanceof FilterBuilder) {
                this.options = options;
            } else {
                throw new IllegalArgumentException("Options must be either BaseMarkerViewOptions, " +
                        "BaseMarkerOptions, PolylineOptions, PolygonOptions, or FenrelioLayerOptions");
            }
            return this;
        }

        @SuppressWarnings("UnusedReturnValue")
        public OverlayBuilder withLayerOptions(FilterBuilder options) {
            // Skips the type check; a null FilterBuilder is stored here and only rejected by
            // build.
            this.options = options;
            return this;
        }

        @SuppressWarnings("SameParameterValue")
        public OverlayBuilder withFloor(int floor) {
            this.floor = floor;
            return this;
        }

        @SuppressWarnings("SameParameterValue")
        public OverlayBuilder withVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public MapOverlay build() {

            if (this.options == null) {
                throw new IllegalArgumentException("Call to withOptions() is missing");
            }
            return new MapOverlay(this);
        }
    }
}
