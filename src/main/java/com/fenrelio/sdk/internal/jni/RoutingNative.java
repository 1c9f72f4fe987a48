package com.fenrelio.sdk.internal.jni;

/**
 * Route searches on a RoutingEngine, with the types the routing code uses.
 */
public final class RoutingNative {

    private RoutingNative() {}

    public static RouteSearch createSearch(RoutingEngine engine, int mode) {
        long ptr = NativeDirectionsJNI.sp_directions_manager_new_solver(DirectionsManager.getPointer((DirectionsManager) engine), mode);
        return ptr == 0 ? null : new RouteSearch(ptr);
    }

    public static void releaseSearch(RoutingEngine engine, RouteSearch search) {
        DirectionsBridge.freeSolver((DirectionsManager) engine, search);
    }

    public static long setOrigin(RouteSearch search, double lat, double lon, int level) {
        return DirectionsBridge.setSolverOrigin(search, lat, lon, level);
    }

    public static long addDestination(RouteSearch search, double lat, double lon, int level) {
        return DirectionsBridge.addSolverDestination(search, lat, lon, level);
    }

    public static int startSearch(RouteSearch search) {
        return DirectionsBridge.startSolver(search);
    }

    public static int nextRoute(RouteSearch search) {
        return DirectionsBridge.nextSolverRoute(search);
    }

    public static String getRequiredTile(RouteSearch search) {
        return DirectionsBridge.getSolverNeededResource(search);
    }

    public static int addTile(RouteSearch search, String path) {
        return DirectionsBridge.addSolverTileData(search, path);
    }

    public static int markTileMissing(RouteSearch search, long index) {
        return DirectionsBridge.addSolverTileMissing(search, index);
    }
}
