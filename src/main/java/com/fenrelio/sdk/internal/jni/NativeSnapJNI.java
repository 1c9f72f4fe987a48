package com.fenrelio.sdk.internal.jni;

/**
 * The route snapper behind SnapBridge: the route's points P0..Pn-1 (each with a level and a step
 * index) are set by index; each position update projects the position onto the nearest route
 * segment touching its level and keeps the progress read by the getters. Times assume walking at
 * 1 m/s, as the route durations do. A call on an unknown handle gives an empty result.
 */
final class NativeSnapJNI {

    private static final float WALKING_SPEED_M_S = 1.0f;

    private static final class Snapper {
        final double[] lat, lon;
        final int[] level, step;
        double[] along;
        int segment = -1;
        double onLat, onLon, distanceToRoute, alongOn;
        int onLevel;
        float bearing;

        Snapper(int count) {
            lat = new double[count];
            lon = new double[count];
            level = new int[count];
            step = new int[count];
        }

        int setPoint(int index, double latitude, double longitude, int pointLevel, int stepIndex) {
            if (index < 0 || index >= lat.length) {
                return -1;
            }
            lat[index] = latitude;
            lon[index] = longitude;
            level[index] = pointLevel;
            step[index] = stepIndex;
            along = null;
            return 0;
        }

        /** Horizontal distance along the route from P0 to each point. */
        void complete() {
            along = new double[lat.length];
            for (int i = 1; i < lat.length; i++) {
                along[i] = along[i - 1] + length(i - 1);
            }
        }

        double length(int j) {
            return RouteNetwork.distance(lat[j], lon[j], lat[j + 1], lon[j + 1]);
        }

        /** 0 when the position was snapped onto a segment of its level (any level if unknown), else 1. */
        int update(double latitude, double longitude, int locationLevel) {
            if (along == null) {
                complete();
            }
            int best = -1;
            double bestDistance = Double.POSITIVE_INFINITY, bestT = 0;
            for (int j = 0; j + 1 < lat.length; j++) {
                if (locationLevel != Integer.MIN_VALUE && level[j] != locationLevel && level[j + 1] != locationLevel) {
                    continue;
                }
                double t = RouteNetwork.project(latitude, longitude, lat[j], lon[j], lat[j + 1], lon[j + 1]);
                double d = RouteNetwork.distance(latitude, longitude, lat[j] + t * (lat[j + 1] - lat[j]), lon[j] + t * (lon[j + 1] - lon[j]));
                // on a tie, the segment at or after the previous one wins
                if (d < bestDistance - 1e-6 || (d < bestDistance + 1e-6 && best < segment && j >= segment)) {
                    best = j;
                    bestDistance = d;
                    bestT = t;
                }
            }
            if (best < 0) {
                return 1;
            }
            segment = best;
            onLat = lat[best] + bestT * (lat[best + 1] - lat[best]);
            onLon = lon[best] + bestT * (lon[best + 1] - lon[best]);
            if (level[best] == level[best + 1] || (locationLevel != level[best] && locationLevel != level[best + 1])) {
                onLevel = level[bestT < 0.5 ? best : best + 1];
            } else {
                onLevel = locationLevel;
            }
            distanceToRoute = bestDistance;
            alongOn = along[best] + bestT * (along[best + 1] - along[best]);
            int j = best;
            while (j > 0 && length(j) < 0.01) {
                j--;
            }
            bearing = (float) RouteNetwork.bearing(lat[j], lon[j], lat[j + 1], lon[j + 1]);
            return 0;
        }

        int currentStep() {
            return segment < 0 ? 0 : step[segment];
        }

        float toGoal() {
            return segment < 0 ? 0 : (float) (along[along.length - 1] - alongOn);
        }

        float toNextStep() {
            if (segment < 0) {
                return 0;
            }
            int k = segment + 1;
            while (k < step.length - 1 && step[k] <= step[segment]) {
                k++;
            }
            return (float) (along[k] - alongOn);
        }

        int levelsToGoal() {
            return segment < 0 ? 0 : Math.abs(onLevel - level[level.length - 1]);
        }

        /** Straight distance from the point to the last route segment that has a length. */
        float toGoalSegment(double latitude, double longitude) {
            int j = lat.length - 2;
            while (j > 0 && length(j) < 0.01) {
                j--;
            }
            if (j < 0) {
                return Float.NaN;
            }
            double t = RouteNetwork.project(latitude, longitude, lat[j], lon[j], lat[j + 1], lon[j + 1]);
            return (float) RouteNetwork.distance(latitude, longitude, lat[j] + t * (lat[j + 1] - lat[j]), lon[j] + t * (lon[j + 1] - lon[j]));
        }
    }

    private NativeSnapJNI() {}

    private static Snapper snapper(long s) {
        Snapper snapper = Handles.get(s, Snapper.class);
        return snapper == null ? new Snapper(0) : snapper;
    }

    /** A snapper for a route of pointCount points. */
    static long sp_snap_alloc(int pointCount) {
        return Handles.put(new Snapper(Math.max(0, pointCount)));
    }

    /** The log callback is not used. */
    static long sp_snap_init(long s, long logCallback) {
        return Handles.get(s, Snapper.class) == null ? 0 : s;
    }

    static void sp_snap_free(long s) {
        Handles.remove(s, Snapper.class);
    }

    static int sp_snap_set_route_point(long s, int index, double lat, double lon, int level, int stepIndex) {
        return snapper(s).setPoint(index, lat, lon, level, stepIndex);
    }

    static void sp_snap_set_route_points_complete(long s) {
        snapper(s).complete();
    }

    /** The accuracy and time are not used. */
    static int sp_snap_update(long s, double lat, double lon, double accuracy, int level, long timestamp) {
        return snapper(s).update(lat, lon, level);
    }

    static int sp_snap_get_current_step(long s) {
        return snapper(s).currentStep();
    }

    static float sp_snap_get_distance_to_goal_horizontal_m(long s) {
        return snapper(s).toGoal();
    }

    static int sp_snap_get_distance_to_goal_levels(long s) {
        return snapper(s).levelsToGoal();
    }

    static float sp_snap_get_distance_to_goal_segment_horizontal_m(long s) {
        return snapper(s).toGoal();
    }

    static float sp_snap_get_distance_to_next_step_m(long s) {
        return snapper(s).toNextStep();
    }

    static float sp_snap_get_distance_to_route(long s) {
        return (float) snapper(s).distanceToRoute;
    }

    static double sp_snap_get_location_on_route_latitude(long s) {
        return snapper(s).onLat;
    }

    static int sp_snap_get_location_on_route_level(long s) {
        return snapper(s).onLevel;
    }

    static double sp_snap_get_location_on_route_longitude(long s) {
        return snapper(s).onLon;
    }

    static float sp_snap_get_route_bearing_deg(long s) {
        return snapper(s).bearing;
    }

    static float sp_snap_get_time_to_goal_s(long s) {
        return snapper(s).toGoal() / WALKING_SPEED_M_S;
    }

    static float sp_snap_get_time_to_next_step_s(long s) {
        return snapper(s).toNextStep() / WALKING_SPEED_M_S;
    }

    static float sp_snap_get_straight_distance_to_goal_segment_m(long s, double lat, double lon) {
        return snapper(s).toGoalSegment(lat, lon);
    }
}
