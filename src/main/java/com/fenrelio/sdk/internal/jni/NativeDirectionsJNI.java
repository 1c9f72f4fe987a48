package com.fenrelio.sdk.internal.jni;

import android.util.Log;

import java.io.File;

/**
 * The directions core behind DirectionsBridge: a manager holding the route network (kept in the
 * route database file, format in RouteNetwork) and the route searches made on it (RouteSolver).
 * Handles come from Handles; a call on an unknown handle works on an empty stand-in and gives an
 * error or empty value.
 */
final class NativeDirectionsJNI {

    static final String ACTION_NONE = "none";
    static final String ACTION_CONTINUE = "continue";
    static final String ACTION_TURN_LEFT = "turn_left";
    static final String ACTION_TURN_SLIGHT_LEFT = "turn_slight_left";
    static final String ACTION_TURN_SHARP_LEFT = "turn_sharp_left";
    static final String ACTION_TURN_RIGHT = "turn_right";
    static final String ACTION_TURN_SLIGHT_RIGHT = "turn_slight_right";
    static final String ACTION_TURN_SHARP_RIGHT = "turn_sharp_right";
    static final String ACTION_GO = "go";
    static final String ACTION_GO_UP = "go_upwards";
    static final String ACTION_GO_DOWN = "go_downwards";
    static final String ACTION_ENTER = "enter";

    static final int SOLVE_NEED_RESOURCE = 1;
    static final int SOLVE_ROUTE_FOUND = 2;
    static final int SOLVE_NO_MORE = 3;
    static final int SOLVE_ERROR = -1;
    static final int ROUTE_ITER_MORE = 0;
    static final int ROUTE_ITER_COMPLETE = 1;
    static final int ERR_NO_DATA = -2;
    static final int ERR_NO_CONNECTING_ROUTE = -3;
    static final int ERR_NO_PATH_TO_ROUTE = -4;
    static final int ERR_CORRUPT_DATA = -5;
    static final int ERR_INTERNAL = -6;
    static final int ERR_TOO_LONG = -7;

    /** The route database: its file and the network read from it. */
    private static final class Manager {
        String path;
        volatile RouteNetwork network = RouteNetwork.EMPTY;
    }

    private NativeDirectionsJNI() {}

    static void log(String message) {
        Log.w("fenrelio-native", message);
    }

    private static Manager manager(long m) {
        Manager manager = Handles.get(m, Manager.class);
        return manager == null ? new Manager() : manager;
    }

    private static RouteSolver solver(long s) {
        RouteSolver solver = Handles.get(s, RouteSolver.class);
        return solver == null ? new RouteSolver(RouteNetwork.EMPTY, 0) : solver;
    }

    // --- Manager ---

    static long sp_directions_manager_alloc() {
        return Handles.put(new Manager());
    }

    /** Reads the route database at dbPath if there is one; the log callback is not used. */
    static long sp_directions_manager_init(long m, String dbPath, long timestamp, long logCallback) {
        Manager manager = Handles.get(m, Manager.class);
        if (manager == null) {
            return 0;
        }
        manager.path = dbPath;
        if (dbPath != null && new File(dbPath).exists()) {
            try {
                manager.network = RouteNetwork.read(dbPath);
            } catch (Exception e) {
                log("unreadable route database " + dbPath + ": " + e);
            }
        }
        return m;
    }

    static void sp_directions_manager_free(long m) {
        Handles.remove(m, Manager.class);
    }

    static void sp_directions_manager_clear_tiles(long m) {
        Manager manager = manager(m);
        synchronized (manager) {
            manager.network = RouteNetwork.EMPTY;
            if (manager.path != null) {
                new File(manager.path).delete();
            }
        }
    }

    /** Adds the route data file to the database; 0, ERR_NO_DATA or ERR_CORRUPT_DATA. */
    static int sp_directions_manager_add_tile(long m, String path) {
        Manager manager = manager(m);
        RouteNetwork tile;
        try {
            tile = RouteNetwork.read(path);
        } catch (Exception e) {
            log("invalid route data " + path + ": " + e);
            return new File(path).exists() ? ERR_CORRUPT_DATA : ERR_NO_DATA;
        }
        if (tile.isEmpty()) {
            return ERR_NO_DATA;
        }
        synchronized (manager) {
            manager.network = manager.network.merge(tile, tile.tile);
            if (manager.path != null) {
                try {
                    manager.network.write(manager.path);
                } catch (Exception e) {
                    log("cannot write route database " + manager.path + ": " + e);
                }
            }
        }
        return 0;
    }

    static long sp_directions_manager_new_solver(long m, int mode) {
        return Handles.put(new RouteSolver(manager(m).network, mode));
    }

    static void sp_directions_manager_free_solver(long m, long s) {
        Handles.remove(s, RouteSolver.class);
    }

    // --- Solver ---

    static long sp_directions_solver_set_origin(long s, double lat, double lon, int level) {
        return solver(s).setOrigin(lat, lon, level);
    }

    static long sp_directions_solver_add_destination(long s, double lat, double lon, int level) {
        return solver(s).addDestination(lat, lon, level);
    }

    static int sp_directions_solver_start(long s) {
        return solver(s).start();
    }

    static int sp_directions_solver_add_tile_missing(long s, long tileIndex) {
        return solver(s).addTileMissing(tileIndex);
    }

    static int sp_directions_solver_add_tile_data(long s, String path) {
        return solver(s).addTileData(path);
    }

    static String sp_directions_solver_needed_resource(long s) {
        return solver(s).neededResource();
    }

    static int sp_directions_solver_next_route(long s) {
        return solver(s).nextRoute();
    }

    static int sp_directions_solver_route_step_count(long s) {
        return solver(s).stepCount();
    }

    static int sp_directions_solver_route_step_load(long s, int index) {
        return solver(s).loadStep(index);
    }

    static long sp_directions_solver_route_step_get_dst_point_id(long s) {
        return solver(s).pointId();
    }

    static double sp_directions_solver_route_step_get_src_lat(long s) {
        return solver(s).latitude(0);
    }

    static double sp_directions_solver_route_step_get_src_lon(long s) {
        return solver(s).longitude(0);
    }

    static int sp_directions_solver_route_step_get_src_lvl(long s) {
        return solver(s).level(0);
    }

    static double sp_directions_solver_route_step_get_through_lat(long s) {
        return solver(s).latitude(1);
    }

    static double sp_directions_solver_route_step_get_through_lon(long s) {
        return solver(s).longitude(1);
    }

    static int sp_directions_solver_route_step_get_through_lvl(long s) {
        return solver(s).level(1);
    }

    static double sp_directions_solver_route_step_get_dst_lat(long s) {
        return solver(s).latitude(2);
    }

    static double sp_directions_solver_route_step_get_dst_lon(long s) {
        return solver(s).longitude(2);
    }

    static int sp_directions_solver_route_step_get_dst_lvl(long s) {
        return solver(s).level(2);
    }

    static float sp_directions_solver_route_step_get_src_length_m(long s) {
        return solver(s).length(0);
    }

    static float sp_directions_solver_route_step_get_dst_length_m(long s) {
        return solver(s).length(1);
    }

    static String sp_directions_solver_route_step_get_instruction(long s) {
        return solver(s).instruction();
    }

    // --- Constants ---

    static String SP_DIRECTIONS_ACTION_NONE_get() { return ACTION_NONE; }
    static String SP_DIRECTIONS_ACTION_CONTINUE_get() { return ACTION_CONTINUE; }
    static String SP_DIRECTIONS_ACTION_TURN_LEFT_get() { return ACTION_TURN_LEFT; }
    static String SP_DIRECTIONS_ACTION_TURN_SLIGHT_LEFT_get() { return ACTION_TURN_SLIGHT_LEFT; }
    static String SP_DIRECTIONS_ACTION_TURN_SHARP_LEFT_get() { return ACTION_TURN_SHARP_LEFT; }
    static String SP_DIRECTIONS_ACTION_TURN_RIGHT_get() { return ACTION_TURN_RIGHT; }
    static String SP_DIRECTIONS_ACTION_TURN_SLIGHT_RIGHT_get() { return ACTION_TURN_SLIGHT_RIGHT; }
    static String SP_DIRECTIONS_ACTION_TURN_SHARP_RIGHT_get() { return ACTION_TURN_SHARP_RIGHT; }
    static String SP_DIRECTIONS_ACTION_GO_get() { return ACTION_GO; }
    static String SP_DIRECTIONS_ACTION_GO_UP_get() { return ACTION_GO_UP; }
    static String SP_DIRECTIONS_ACTION_GO_DOWN_get() { return ACTION_GO_DOWN; }
    static String SP_DIRECTIONS_ACTION_ENTER_get() { return ACTION_ENTER; }

    static int SP_DIRECTIONS_SOLVE_NEED_RESOURCE_get() { return SOLVE_NEED_RESOURCE; }
    static int SP_DIRECTIONS_SOLVE_ROUTE_FOUND_get() { return SOLVE_ROUTE_FOUND; }
    static int SP_DIRECTIONS_SOLVE_ERROR_get() { return SOLVE_ERROR; }
    static int SP_DIRECTIONS_SOLVE_NO_MORE_get() { return SOLVE_NO_MORE; }
    static int SP_DIRECTIONS_ROUTE_ITER_MORE_get() { return ROUTE_ITER_MORE; }
    static int SP_DIRECTIONS_ROUTE_ITER_COMPLETE_get() { return ROUTE_ITER_COMPLETE; }
    static int SP_DIRECTIONS_ERR_NO_DATA_get() { return ERR_NO_DATA; }
    static int SP_DIRECTIONS_ERR_NO_CONNECTING_ROUTE_get() { return ERR_NO_CONNECTING_ROUTE; }
    static int SP_DIRECTIONS_ERR_NO_PATH_TO_ROUTE_get() { return ERR_NO_PATH_TO_ROUTE; }
    static int SP_DIRECTIONS_ERR_CORRUPT_DATA_get() { return ERR_CORRUPT_DATA; }
    static int SP_DIRECTIONS_ERR_INTERNAL_get() { return ERR_INTERNAL; }
    static int SP_DIRECTIONS_ERR_TOO_LONG_get() { return ERR_TOO_LONG; }
}
