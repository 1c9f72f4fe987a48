/*
 * Collects the data for one event: an integer event type, a list of step features, a route
 * feature, guidance, options and a callback. Package-private setters each return the same builder
 * so calls can be chained, and public getters expose every field except the options.
 */
package com.fenrelio.smart;

import java.util.List;

class EventBuilder extends OptionsBuilder<EventBuilder> {
    private int eventType;
    private List<GeoFeature> steps;
    private GeoFeature route;
    private Guidance guidance;
    private Route2 options;
    private ItemProvider callback;

    EventBuilder setEventType(int eventType) {
        this.eventType = eventType;
        return this;
    }

    public GeoFeature getRoute() {
        return this.route;
    }

    public ItemProvider getCallback() {
        return this.callback;
    }

    public int getEventType() {
        return this.eventType;
    }

    public Guidance getGuidance() {
        return this.guidance;
    }

    public List<GeoFeature> getSteps() {
        return this.steps;
    }

    @Override
    public String toString() {
        // Only the event type is passed to describeObject; the route, steps, guidance, options and
        // callback are left out of the text.
        return SdkUtils.describeObject(this, new String[]{"event=" + this.eventType});
    }

    EventBuilder setSteps(List<GeoFeature> steps) {
        this.steps = steps;
        return this;
    }

    EventBuilder setRoute(GeoFeature feature) {
        this.route = feature;
        return this;
    }

    EventBuilder setGuidance(Guidance guidance) {
        this.guidance = guidance;
        return this;
    }

    EventBuilder setOptions(Route2 options) {
        this.options = options;
        return this;
    }

    EventBuilder setCallback(ItemProvider callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Returns this instance typed as EventBuilder, which matches the type argument given to
     * OptionsBuilder.
     */
    @Override
    protected EventBuilder self() {
        return this;
    }

}
