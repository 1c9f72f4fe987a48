/*
 * Fluent holder that pairs a Route2 plan with an ItemProvider route on top of the options kept by
 * OptionsBuilder; each setter returns this so calls chain, and self gives the base class the
 * concrete type for its own chaining.
 */
package com.fenrelio.smart;

class RoutePlanBuilder extends OptionsBuilder<RoutePlanBuilder> {
    private Route2 plan;
    private ItemProvider route;

    RoutePlanBuilder() {
    }

    RoutePlanBuilder setPlan(Route2 plan) {
        this.plan = plan;

        return this;
    }

    Route2 getPlan() {
        return plan;
    }

    public ItemProvider getRoute() {
        return route;
    }

    @Override
    public String toString() {
        return SdkUtils.describeObject(this, "plan=" + plan);
    }

    RoutePlanBuilder setRoute(ItemProvider route) {
        this.route = route;

        return this;
    }

    @Override
    protected RoutePlanBuilder self() {
        return this;
    }
}
