package com.fenrelio.sdk.internal.jni;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * One route search: the cheapest route from the origin to each destination over the network,
 * given out cheapest first as steps (source, through and destination point of each turn point).
 * Tiles the search needs are asked for as the needed resource and merged into this search's own
 * copy of the network.
 */
final class RouteSolver {

    static final long NODE_KEY_BASE = 1L << 32;
    private static final int MAX_SETTLED = 500000;

    /** A route point; in is the properties of the link that leads to it (null off the network). */
    private static final class Vertex {
        final double lat, lon;
        final int level;
        final JSONObject in;
        long id;

        Vertex(double lat, double lon, int level, JSONObject in, long id) {
            this.lat = lat;
            this.lon = lon;
            this.level = level;
            this.in = in;
            this.id = id;
        }
    }

    private static final class Route {
        final double cost;
        final List<Vertex> vertices;

        Route(double cost, List<Vertex> vertices) {
            this.cost = cost;
            this.vertices = vertices;
        }
    }

    private static final Vertex NO_VERTEX = new Vertex(Double.NaN, Double.NaN, 0, null, -1);

    private RouteNetwork network;
    private final boolean strict;
    private double[] origin;
    private final List<double[]> destinations = new ArrayList<>();
    private final Set<Long> missing = new HashSet<>();
    private long needed = -1;
    private List<Route> routes;
    private int nextRoute;
    private Route route;
    private int step = -1;

    RouteSolver(RouteNetwork network, int mode) {
        this.network = network;
        this.strict = (mode & 1) != 0;
    }

    long setOrigin(double lat, double lon, int level) {
        origin = new double[]{lat, lon, level};
        return 0;
    }

    long addDestination(double lat, double lon, int level) {
        destinations.add(new double[]{lat, lon, level});
        return destinations.size();
    }

    /** 0 when the search can run; asks for a tile holding an end point first. */
    int start() {
        if (origin == null) {
            return NativeDirectionsJNI.SOLVE_ERROR;
        }
        List<double[]> ends = new ArrayList<>(destinations);
        ends.add(0, origin);
        for (double[] end : ends) {
            if (needs(end[0], end[1])) {
                return NativeDirectionsJNI.SOLVE_NEED_RESOURCE;
            }
        }
        if (network.links.isEmpty()) {
            return NativeDirectionsJNI.ERR_NO_DATA;
        }
        return snap(origin) == null ? NativeDirectionsJNI.ERR_NO_PATH_TO_ROUTE : 0;
    }

    int addTileData(String path) {
        try {
            RouteNetwork tile = RouteNetwork.read(path);
            if (tile.isEmpty()) {
                return NativeDirectionsJNI.ERR_NO_DATA;
            }
            network = network.merge(tile, needed);
            needed = -1;
            return 0;
        } catch (Exception e) {
            NativeDirectionsJNI.log("invalid route tile " + path + ": " + e);
            return NativeDirectionsJNI.ERR_CORRUPT_DATA;
        }
    }

    int addTileMissing(long index) {
        missing.add(index);
        needed = -1;
        return 0;
    }

    String neededResource() {
        return needed < 0 ? null : String.valueOf(needed);
    }

    int nextRoute() {
        if (routes == null) {
            int result = solve();
            if (result != 0) {
                return result;
            }
        }
        step = -1;
        if (nextRoute < routes.size()) {
            route = routes.get(nextRoute++);
            return NativeDirectionsJNI.SOLVE_ROUTE_FOUND;
        }
        route = null;
        return routes.isEmpty() ? NativeDirectionsJNI.ERR_NO_CONNECTING_ROUTE : NativeDirectionsJNI.SOLVE_NO_MORE;
    }

    private boolean needs(double lat, double lon) {
        needed = network.tileAt(lat, lon, missing);
        return needed >= 0;
    }

    private RouteNetwork.Snap snap(double[] point) {
        return network.snap(point[0], point[1], (int) point[2], strict);
    }

    /** Multi-target Dijkstra from the origin; node n is the origin, n + 1 + k destination k. */
    private int solve() {
        RouteNetwork.Snap start = snap(origin);
        if (start == null) {
            return NativeDirectionsJNI.ERR_NO_PATH_TO_ROUTE;
        }
        int n = network.nodes.size();
        Map<Integer, List<RouteNetwork.Link>> extra = new HashMap<>();
        RouteNetwork.Node originNode = new RouteNetwork.Node(n, start.lat, start.lon, start.link.from.level);
        addPart(extra, originNode, start.link.to, start.link, 1 - start.t);
        if (!start.link.oneway) {
            addPart(extra, originNode, start.link.from, start.link, start.t);
        }
        int remaining = 0;
        RouteNetwork.Snap[] ends = new RouteNetwork.Snap[destinations.size()];
        for (int k = 0; k < ends.length; k++) {
            RouteNetwork.Snap end = ends[k] = snap(destinations.get(k));
            if (end == null) {
                continue;
            }
            remaining++;
            RouteNetwork.Node endNode = new RouteNetwork.Node(n + 1 + k, end.lat, end.lon, end.link.from.level);
            addPart(extra, end.link.from, endNode, end.link, end.t);
            if (!end.link.oneway) {
                addPart(extra, end.link.to, endNode, end.link, 1 - end.t);
            }
            if (end.link.from == start.link.from && end.link.to == start.link.to && end.t >= start.t) {
                addPart(extra, originNode, endNode, end.link, end.t - start.t);
            } else if (!end.link.oneway && (end.link.from == start.link.from && end.link.to == start.link.to
                    || end.link.from == start.link.to && end.link.to == start.link.from)) {
                double t = end.link.from == start.link.from ? start.t - end.t : 1 - end.t - start.t;
                addPart(extra, originNode, endNode, end.link, Math.abs(t));
            }
        }

        double[] cost = new double[n + 1 + ends.length];
        Arrays.fill(cost, Double.POSITIVE_INFINITY);
        RouteNetwork.Link[] via = new RouteNetwork.Link[cost.length];
        PriorityQueue<double[]> queue = new PriorityQueue<>(16, new Comparator<double[]>() {
            @Override
            public int compare(double[] a, double[] b) {
                return Double.compare(a[0], b[0]);
            }
        });
        cost[n] = 0;
        queue.add(new double[]{0, n});
        int settled = 0;
        while (!queue.isEmpty() && remaining > 0) {
            double[] head = queue.poll();
            int u = (int) head[1];
            if (head[0] > cost[u]) {
                continue;
            }
            if (++settled > MAX_SETTLED) {
                return NativeDirectionsJNI.ERR_TOO_LONG;
            }
            if (u > n) {
                remaining--;
                continue;
            }
            if (u < n && needs(network.nodes.get(u).lat, network.nodes.get(u).lon)) {
                return NativeDirectionsJNI.SOLVE_NEED_RESOURCE;
            }
            List<RouteNetwork.Link> out = new ArrayList<>(u < n ? network.nodes.get(u).links : Collections.<RouteNetwork.Link>emptyList());
            if (extra.containsKey(u)) {
                out.addAll(extra.get(u));
            }
            for (RouteNetwork.Link link : out) {
                int v = link.to.index;
                if (cost[u] + link.cost < cost[v]) {
                    cost[v] = cost[u] + link.cost;
                    via[v] = link;
                    queue.add(new double[]{cost[v], v});
                }
            }
        }

        routes = new ArrayList<>();
        for (int k = 0; k < ends.length; k++) {
            if (ends[k] != null && via[n + 1 + k] != null) {
                routes.add(new Route(cost[n + 1 + k], vertices(via, n, k, ends[k])));
            }
        }
        Collections.sort(routes, new Comparator<Route>() {
            @Override
            public int compare(Route a, Route b) {
                return Double.compare(a.cost, b.cost);
            }
        });
        return 0;
    }

    /** A link over the part of an existing link, from one point to another. */
    private static void addPart(Map<Integer, List<RouteNetwork.Link>> extra, RouteNetwork.Node from, RouteNetwork.Node to,
                                RouteNetwork.Link link, double part) {
        if (!extra.containsKey(from.index)) {
            extra.put(from.index, new ArrayList<RouteNetwork.Link>());
        }
        extra.get(from.index).add(new RouteNetwork.Link(from, to, link.length * part, link.cost * part, true, link.properties));
    }

    /** The route to destination k: [origin if off the network], points..., [destination if off the network]. */
    private List<Vertex> vertices(RouteNetwork.Link[] via, int n, int k, RouteNetwork.Snap end) {
        List<Vertex> path = new ArrayList<>();
        long key = k + 1;
        for (RouteNetwork.Link link = via[n + 1 + k]; link != null; link = via[link.from.index]) {
            int index = link.to.index;
            path.add(0, new Vertex(link.to.lat, link.to.lon, link.to.level, link.properties, index < n ? NODE_KEY_BASE + index : key));
            if (link.from.index == n) {
                path.add(0, new Vertex(link.from.lat, link.from.lon, link.from.level, null, 0));
                break;
            }
        }
        double[] destination = destinations.get(k);
        if (RouteNetwork.distance(origin[0], origin[1], path.get(0).lat, path.get(0).lon) > 0.5) {
            path.add(0, new Vertex(origin[0], origin[1], levelOr(origin, path.get(0).level), null, 0));
        }
        if (RouteNetwork.distance(destination[0], destination[1], end.lat, end.lon) > 0.5) {
            path.add(new Vertex(destination[0], destination[1], levelOr(destination, end.link.from.level), null, key));
        }
        List<Vertex> vertices = new ArrayList<>();
        for (Vertex vertex : path) {
            Vertex last = vertices.isEmpty() ? null : vertices.get(vertices.size() - 1);
            if (last == null || last.level != vertex.level || RouteNetwork.distance(last.lat, last.lon, vertex.lat, vertex.lon) > 0.01) {
                vertices.add(vertex);
            }
        }
        Vertex first = vertices.get(0);
        if (vertices.size() == 1) {
            vertices.add(new Vertex(first.lat, first.lon, first.level, null, key));
        }
        Vertex last = vertices.get(vertices.size() - 1);
        if (vertices.size() == 2) {
            vertices.add(1, new Vertex((first.lat + last.lat) / 2, (first.lon + last.lon) / 2, first.level, last.in, -1));
        }
        last.id = key;
        return vertices;
    }

    private static int levelOr(double[] point, int level) {
        return point[2] == Integer.MIN_VALUE ? level : (int) point[2];
    }

    // --- The current route's steps: step i runs from vertex i through i + 1 to i + 2 ---

    int stepCount() {
        return route == null ? 0 : route.vertices.size() - 2;
    }

    int loadStep(int index) {
        if (index < 0 || index >= stepCount()) {
            step = -1;
            return NativeDirectionsJNI.SOLVE_ERROR;
        }
        step = index;
        return index + 1 < stepCount() ? NativeDirectionsJNI.ROUTE_ITER_MORE : NativeDirectionsJNI.ROUTE_ITER_COMPLETE;
    }

    /** Vertex offset (0 source, 1 through, 2 destination) of the loaded step. */
    Vertex vertex(int offset) {
        return step < 0 ? NO_VERTEX : route.vertices.get(step + offset);
    }

    double latitude(int offset) {
        return vertex(offset).lat;
    }

    double longitude(int offset) {
        return vertex(offset).lon;
    }

    int level(int offset) {
        return vertex(offset).level;
    }

    long pointId() {
        return vertex(2).id;
    }

    /** Horizontal length from the vertex at offset to the next one. */
    float length(int offset) {
        Vertex a = vertex(offset), b = vertex(offset + 1);
        return (float) RouteNetwork.distance(a.lat, a.lon, b.lat, b.lon);
    }

    /** {"action": ..., "action_properties": {...}} for the through point of the loaded step. */
    String instruction() {
        if (step < 0) {
            return null;
        }
        Vertex through = vertex(1), next = vertex(2);
        String action;
        JSONObject properties = isTransport(through.in) ? through.in : null;
        if (next.level != through.level) {
            action = next.level > through.level ? NativeDirectionsJNI.ACTION_GO_UP : NativeDirectionsJNI.ACTION_GO_DOWN;
        } else if (isTransport(next.in) && !(properties != null
                && properties.optString("travel_type").equals(next.in.optString("travel_type"))
                && properties.optString("destination").equals(next.in.optString("destination")))) {
            action = NativeDirectionsJNI.ACTION_GO;
            properties = next.in;
        } else {
            action = turn();
        }
        try {
            return new JSONObject().put("action", action).put("action_properties", properties).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    private static boolean isTransport(JSONObject properties) {
        String type = properties == null ? "walk" : properties.optString("travel_type", "walk");
        return !(type.equals("walk") || RouteNetwork.isLevelLink(type));
    }

    /** The turn at the through point, from the last horizontal segment before it to the one after. */
    private String turn() {
        Vertex through = vertex(1), next = vertex(2);
        if (RouteNetwork.distance(through.lat, through.lon, next.lat, next.lon) < 0.01) {
            return NativeDirectionsJNI.ACTION_CONTINUE;
        }
        for (int i = step; i >= 0; i--) {
            Vertex a = route.vertices.get(i), b = route.vertices.get(i + 1);
            if (RouteNetwork.distance(a.lat, a.lon, b.lat, b.lon) >= 0.01) {
                double delta = RouteNetwork.bearing(through.lat, through.lon, next.lat, next.lon) - RouteNetwork.bearing(a.lat, a.lon, b.lat, b.lon);
                delta = delta > 180 ? delta - 360 : delta <= -180 ? delta + 360 : delta;
                double size = Math.abs(delta);
                if (size < 20) {
                    return NativeDirectionsJNI.ACTION_CONTINUE;
                } else if (size < 45) {
                    return delta > 0 ? NativeDirectionsJNI.ACTION_TURN_SLIGHT_RIGHT : NativeDirectionsJNI.ACTION_TURN_SLIGHT_LEFT;
                } else if (size < 135) {
                    return delta > 0 ? NativeDirectionsJNI.ACTION_TURN_RIGHT : NativeDirectionsJNI.ACTION_TURN_LEFT;
                }
                return delta > 0 ? NativeDirectionsJNI.ACTION_TURN_SHARP_RIGHT : NativeDirectionsJNI.ACTION_TURN_SHARP_LEFT;
            }
        }
        return NativeDirectionsJNI.ACTION_CONTINUE;
    }
}
