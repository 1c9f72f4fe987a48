package com.fenrelio.smart;

import android.os.Bundle;
import android.os.Parcelable;

/**
 * Base class for option builders with a fluent interface.
 *
 * @hide
 */
abstract class OptionsBuilder<T> {

    private FenrelioMapView geoSource;
    private SteerMapController buildingOptions;
    private Listener listener;
    /**
     * Nothing in this class assigns this field, so getParcelable() returns null unless a subclass
     * sets it.
     */
    private Parcelable parcelable;

    /**
     * Sets the {@link FenrelioMapView}.
     *
     * @param geoSource the map view to be used
     * @return the options
     */
    public T setGeoSource(FenrelioMapView geoSource) {
        this.geoSource = geoSource;
        return self();
    }

    /**
     * Sets the {@link SteerMapController}.
     *
     * @param buildingOptions the building options
     * @return the parent builder
     */
    public T setMapController(SteerMapController buildingOptions) {
        this.buildingOptions = buildingOptions;
        return self();
    }

    /**
     * Sets lifecycle listener
     *
     * @param listener the lifecycle listener to be used
     * @return the lifecycle options
     */
    public T setListener(Listener listener) {
        this.listener = listener;
        return self();
    }

    /**
     * Returns self typed instance of the option builder.
     *
     * @return self typed instance of the option builder.
     */
    protected abstract T self();

    /* package */ final SteerMapController getMapController() {
        return buildingOptions;
    }

    /* package */ final FenrelioMapView getGeoSource() {
        return geoSource;
    }

    /* package */ final Listener getListener() {
        return listener;
    }

    /* package */ final Parcelable getParcelable() {
        return parcelable;
    }

    /**
     * Bottom sheet controls.
     */
    interface Listener {

        void saveState(Bundle state);

        void halfExpandSheet();

        void expandSheet();

        void collapseSheet();

        void dismiss();

        void syncPeekHeight();
    }
}
