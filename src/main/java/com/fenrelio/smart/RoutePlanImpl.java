/*
 * Keeps an origin and a list of routes given at construction, and returns that list as its items.
 */
package com.fenrelio.smart;

import java.util.List;

final class RoutePlanImpl implements ItemProvider {

    public RoutePlanImpl(SteerLocation origin, List<RouteProvider> routes) {
        this.origin = origin;
        this.routes = routes;
    }

    @Override
    public List<RouteProvider> getItems() {
        return routes;
    }

    private final SteerLocation origin;
    private final List<RouteProvider> routes;
}
