package com.fenrelio.smart;

/**
 * Represents current progress of the navigation
 *
 * @hide
 */
final class RouteProgress {
    final Route2 route;
    final int mode;

    /**
     * Flag meaning that route progress is spanning across multiple buildings
     */
    private boolean multiBuilding = false;

    /**
     * @param route {@link Route2}
     * @param mode current navigation mode, 0 for preview
     * @param currentLocation current user location
     */
    public RouteProgress(Route2 route, int mode, SteerLocation currentLocation) {
        this.route = route;
        this.mode = mode;
        updateMultiBuilding(currentLocation);
    }

    private void updateMultiBuilding(SteerLocation currentLocation) {

        // With no route, or with neither origin nor current location, multiBuilding keeps its
        // previous value, false initially.
        if (route != null) {

            SteerLocation routeOrigin = this.route.origin;
            SteerLocation routeDestination = this.route.destination;

            // The route origin takes precedence, so later location updates cannot change the
            // result once an origin exists.
            if (routeOrigin != null) {
                multiBuilding = differentBuildings(routeOrigin, routeDestination);
            }

            else if (currentLocation != null) {
                multiBuilding = differentBuildings(currentLocation, routeDestination);
            }
        }
    }

    private static boolean differentBuildings(SteerLocation a, SteerLocation b) {
        // Compared by building reference. A null reference on the first location throws.
        return !a.getBuildingRef().equals(b.getBuildingRef());
    }

    /**
     * Describes, whether or not, route progress spans across multiple
     * buildings
     *
     * @return true, if progress spans across multiple buildings, otherwise false
     */
    public boolean isMultiBuilding() {
        return multiBuilding;
    }

    public boolean isPreview() {
        return mode == 0;
    }

    public void update(SteerLocation currentLocation) {
        // The current location is used only when the route has no origin.
        updateMultiBuilding(currentLocation);
    }

    @Override
    public String toString(){
        return SdkUtils.describeObject(
            this,"mode=" + (mode == 0 ? "preview" : "navigation"),
            "multi-building=" + multiBuilding
        );
    }

    public Route2 getRoute() {
        return route;
    }
}
