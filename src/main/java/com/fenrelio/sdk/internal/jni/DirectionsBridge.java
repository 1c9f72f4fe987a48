/*
 * Exposes the native directions library as static Java methods, each forwarding to one
 * NativeDirectionsJNI function after turning its wrapper arguments into raw long pointers. A
 * manager is allocated, initialised with a config path, timestamp and callback, loaded with tile
 * paths, and used to create solvers for a given mode. A solver is given an origin and destinations
 * and then started. It can report a needed resource, which is answered with addSolverTileData or
 * addSolverTileMissing. Routes are advanced with nextSolverRoute, and each route step is read by
 * loading a step index and then calling the step getters. Implementing DirectionsConstants lets
 * code here use the result and action constants unqualified.
 */
package com.fenrelio.sdk.internal.jni;

/**
 * Static wrappers around the native directions functions.
 */
public class DirectionsBridge implements DirectionsConstants {

    // --- Manager ---
    public static DirectionsManager createDirectionsManager() {
        // A zero pointer from the native allocator becomes null, so callers must null-check the
        // result. A non-zero pointer is wrapped with no Java-side release, so the manager lives
        // until freeDirectionsManager is called.
        long ptr = NativeDirectionsJNI.sp_directions_manager_alloc();
        return ptr == 0 ? null : new DirectionsManager(ptr, false);
    }

    /**
     * getPointer maps a null m to 0, so a missing manager reaches native init as a zero pointer
     * rather than failing in Java. The pointer that init returns is wrapped in a new
     * DirectionsManager, or null when it is 0. Callers should keep that returned wrapper, since it
     * is a separate Java object from m even when it holds the same address.
     */
    public static DirectionsManager initDirectionsManager(DirectionsManager m, String configPath, long timestamp, NativeCallback callback) {
        long ptr = NativeDirectionsJNI.sp_directions_manager_init(DirectionsManager.getPointer(m), configPath, timestamp, NativeCallback.getCPtr(callback));
        return ptr == 0 ? null : new DirectionsManager(ptr, false);
    }

    /**
     * The wrapper keeps its stored pointer after this call, so it must not be passed to any other
     * method here once freed.
     */
    public static void freeDirectionsManager(DirectionsManager m) {
        NativeDirectionsJNI.sp_directions_manager_free(DirectionsManager.getPointer(m));
    }

    public static void clearManagerTiles(DirectionsManager m) {
        NativeDirectionsJNI.sp_directions_manager_clear_tiles(DirectionsManager.getPointer(m));
    }

    /**
     * The native int result is returned unchanged. Tile paths go to native code as they are, with
     * no Java-side check on tilePath.
     */
    public static int addManagerTile(DirectionsManager m, String tilePath) {
        return NativeDirectionsJNI.sp_directions_manager_add_tile(DirectionsManager.getPointer(m), tilePath);
    }

    public static NativeHandle2 createSolver(DirectionsManager m, int mode) {
        // The mode is passed through as a plain int. A zero pointer from native code gives null
        // here, the same way the manager allocation does.
        long ptr = NativeDirectionsJNI.sp_directions_manager_new_solver(DirectionsManager.getPointer(m), mode);
        return ptr == 0 ? null : new NativeHandle2(ptr, false);
    }

    public static void freeSolver(DirectionsManager m, NativeHandle2 s) {
        // The manager's pointer is passed along with the solver's, so the caller must still hold a
        // live manager when releasing a solver.
        NativeDirectionsJNI.sp_directions_manager_free_solver(DirectionsManager.getPointer(m), NativeHandle2.getCPtr(s));
    }

    // --- Solver ---
    public static long setSolverOrigin(NativeHandle2 s, double lat, double lng, int level) {
        // Coordinates and level go to native code with no Java-side range check. The native long
        // result is returned unchanged.
        return NativeDirectionsJNI.sp_directions_solver_set_origin(NativeHandle2.getCPtr(s), lat, lng, level);
    }

    public static long addSolverDestination(NativeHandle2 s, double lat, double lng, int level) {
        // Each call adds one destination to the solver; the native long result comes back
        // unchanged, as with setSolverOrigin.
        return NativeDirectionsJNI.sp_directions_solver_add_destination(NativeHandle2.getCPtr(s), lat, lng, level);
    }

    public static int startSolver(NativeHandle2 s) {
        // Returns the native status code unchanged. This class does not compare it against any
        // DirectionsConstants value, so handling each outcome is left to the caller.
        return NativeDirectionsJNI.sp_directions_solver_start(NativeHandle2.getCPtr(s));
    }

    public static int addSolverTileMissing(NativeHandle2 s, long tileIndex) {
        // tileIndex is a long passed straight through, letting the caller report a tile as
        // unavailable instead of supplying its data.
        return NativeDirectionsJNI.sp_directions_solver_add_tile_missing(NativeHandle2.getCPtr(s), tileIndex);
    }

    public static int addSolverTileData(NativeHandle2 s, String tilePath) {
        return NativeDirectionsJNI.sp_directions_solver_add_tile_data(NativeHandle2.getCPtr(s), tilePath);
    }

    public static String getSolverNeededResource(NativeHandle2 s) {
        // The needed resource comes back as a string. It takes no index, so it describes whatever
        // the solver currently holds.
        return NativeDirectionsJNI.sp_directions_solver_needed_resource(NativeHandle2.getCPtr(s));
    }

    public static int nextSolverRoute(NativeHandle2 s) {
        // Returns the native int result without interpretation; the step methods below then act on
        // the route the solver has moved to.
        return NativeDirectionsJNI.sp_directions_solver_next_route(NativeHandle2.getCPtr(s));
    }

    public static int getRouteStepCount(NativeHandle2 s) {
        return NativeDirectionsJNI.sp_directions_solver_route_step_count(NativeHandle2.getCPtr(s));
    }

    public static int loadSolverRouteStep(NativeHandle2 s, int index) {
        // The step getters below take only the solver handle and no index, so each one reads the
        // step most recently loaded here. Calling them before any load, or after a failed load,
        // reads whatever state the solver then holds.
        return NativeDirectionsJNI.sp_directions_solver_route_step_load(NativeHandle2.getCPtr(s), index);
    }

    public static long getRouteStepDstPointId(NativeHandle2 s) {
        // The point id is a long, and the destination position is split across separate latitude,
        // longitude and level calls.
        return NativeDirectionsJNI.sp_directions_solver_route_step_get_dst_point_id(NativeHandle2.getCPtr(s));
    }

    public static double getRouteStepDstLat(NativeHandle2 s) {
        return NativeDirectionsJNI.sp_directions_solver_route_step_get_dst_lat(NativeHandle2.getCPtr(s));
    }

    public static double getRouteStepDstLon(NativeHandle2 s) {
        return NativeDirectionsJNI.sp_directions_solver_route_step_get_dst_lon(NativeHandle2.getCPtr(s));
    }

    public static int getRouteStepDstLvl(NativeHandle2 s) {
        return NativeDirectionsJNI.sp_directions_solver_route_step_get_dst_lvl(NativeHandle2.getCPtr(s));
    }

    public static double getRouteStepSrcLat(NativeHandle2 s) {
        // The source position uses the same split as the destination: latitude, longitude and
        // level come from three separate native calls.
        return NativeDirectionsJNI.sp_directions_solver_route_step_get_src_lat(NativeHandle2.getCPtr(s));
    }

    public static double getRouteStepSrcLon(NativeHandle2 s) {
        return NativeDirectionsJNI.sp_directions_solver_route_step_get_src_lon(NativeHandle2.getCPtr(s));
    }

    public static int getRouteStepSrcLvl(NativeHandle2 s) {
        return NativeDirectionsJNI.sp_directions_solver_route_step_get_src_lvl(NativeHandle2.getCPtr(s));
    }

    public static float getRouteStepSrcLengthM(NativeHandle2 s) {
        // The two lengths are floats, unlike the double coordinates, and are read through separate
        // calls for the source and destination sides.
        return NativeDirectionsJNI.sp_directions_solver_route_step_get_src_length_m(NativeHandle2.getCPtr(s));
    }

    public static float getRouteStepDstLengthM(NativeHandle2 s) {
        return NativeDirectionsJNI.sp_directions_solver_route_step_get_dst_length_m(NativeHandle2.getCPtr(s));
    }

    public static String getRouteStepInstruction(NativeHandle2 s) {
        // The instruction is returned as a string. DirectionsConstants holds action strings, so
        // any comparison against them must use equals rather than ==.
        return NativeDirectionsJNI.sp_directions_solver_route_step_get_instruction(NativeHandle2.getCPtr(s));
    }

    public static double getRouteStepThroughLat(NativeHandle2 s) {
        // The through position is a third point per step, read in the same latitude, longitude and
        // level pattern as the source and destination.
        return NativeDirectionsJNI.sp_directions_solver_route_step_get_through_lat(NativeHandle2.getCPtr(s));
    }

    public static double getRouteStepThroughLon(NativeHandle2 s) {
        return NativeDirectionsJNI.sp_directions_solver_route_step_get_through_lon(NativeHandle2.getCPtr(s));
    }

    public static int getRouteStepThroughLvl(NativeHandle2 s) {
        return NativeDirectionsJNI.sp_directions_solver_route_step_get_through_lvl(NativeHandle2.getCPtr(s));
    }
}
