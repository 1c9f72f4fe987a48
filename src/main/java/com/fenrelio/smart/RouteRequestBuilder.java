/*
 * Holds a route's settings through chained setters that each return this builder, read back by
 * plain getters. Every field starts null and stays null until set. The one exception is
 * getWaypoints, which creates and keeps an empty list on first read.
 */
package com.fenrelio.smart;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/** Builder for the waypoints, tags and other options of a route. */
final class RouteRequestBuilder extends OptionsBuilder<RouteRequestBuilder> {

    /**
     * Stored as given, not copied, so later changes the caller makes to the list show through.
     */
    private List<MapItem> waypoints = null;
    private SheetPage.Callback2<MapItem> callback = null;
    private String[] tags = null;
    private SdkConfig constraints = null;
    private Labeled preferences = null;
    private Repository options;
    private SearchCallback filter = null;

    @Override
    protected RouteRequestBuilder self() {
        return this;
    }

    RouteRequestBuilder setTags(@NonNull String[] tags) {
        this.tags = tags;
        return this;
    }

    RouteRequestBuilder setWaypoints(@NonNull List<MapItem> waypoints) {
        this.waypoints = waypoints;
        return this;
    }

    public RouteRequestBuilder setCallback(@Nullable SheetPage.Callback2<MapItem> callback) {
        this.callback = callback;
        return this;
    }

    RouteRequestBuilder setOptions(@NonNull Repository options) {
        this.options = options;
        return this;
    }

    RouteRequestBuilder setConstraints(SdkConfig constraints) {
        this.constraints = constraints;
        return this;
    }

    RouteRequestBuilder setPreferences(Labeled preferences) {
        this.preferences = preferences;
        return this;
    }

    public RouteRequestBuilder setFilter(SearchCallback filter) {
        this.filter = filter;
        return this;
    }

    @Nullable SheetPage.Callback2<MapItem> getCallback() {
        return callback;
    }

    SdkConfig getConstraints() {
        return constraints;
    }

    SearchCallback getFilter() {
        return filter;
    }

    /**
     * Returns the stored list itself, so items added to the returned list, even to the one created
     * here, stay in the builder.
     */
    List<MapItem> getWaypoints() {
        if (waypoints == null) {
            waypoints = new ArrayList<>();
        }
        return waypoints;
    }

    @Nullable String[] getTags() {
        return tags;
    }

    Labeled getPreferences() {
        return preferences;
    }

    Repository getOptions() {
        return options;
    }
}
