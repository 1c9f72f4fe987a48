package com.fenrelio.sdk.internal.jni;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The route network, read from route data. Route data (the "all_routes" file that the route
 * database routes.db keeps, the route tiles {@code <n>.tile} and the offline bundle's "route"
 * file) is UTF-8 GeoJSON: a FeatureCollection of LineString features whose coordinates are
 * [lon, lat, level], level being the integer floor (0 when left out). Each pair of consecutive
 * coordinates is a link walkable both ways, or only in coordinate order with the property
 * "oneway": true. Coordinates equal to 1e-7 degrees on the same level are one point of the
 * network. The property "travel_type" names the link: "walk" (the default), "stairs", "elevator",
 * "escalator", or a transport such as "bus" (with "visible_travel_type", "destination" and
 * "direction" shown to the user). A floor change (consecutive coordinates on different levels,
 * e.g. an elevator as two coordinates on the same spot) is a link only on stairs, elevator and
 * escalator lines. "cost_factor" (default 1) multiplies a link's length in the route cost, and
 * each floor changed costs 10 m more. Two optional top-level members serve tiles: "tile", the
 * index of the file's own tile, and "tiles", [{"index": n, "bbox": [minLon, minLat, maxLon,
 * maxLat]}], tiles not in the file, which a search asks for (needed resource "n") when a route
 * end or the searched network lies in their box. Example:
 * {"type":"FeatureCollection","tiles":[{"index":7,"bbox":[23.76,61.49,23.77,61.50]}],
 *  "features":[{"type":"Feature","properties":{"travel_type":"elevator"},
 *  "geometry":{"type":"LineString","coordinates":[[23.761,61.498,0],[23.761,61.498,1]]}}]}
 */
final class RouteNetwork {

    static final double EARTH_RADIUS_M = 6371008.8;
    static final double MAX_SNAP_M = 250;
    static final double LEVEL_COST_M = 10;
    static final RouteNetwork EMPTY = new RouteNetwork(Collections.<JSONObject>emptyList(), Collections.<JSONObject>emptyList(), -1);

    static final class Node {
        final int index;
        final double lat, lon;
        final int level;
        final List<Link> links = new ArrayList<>();

        Node(int index, double lat, double lon, int level) {
            this.index = index;
            this.lat = lat;
            this.lon = lon;
            this.level = level;
        }
    }

    static final class Link {
        final Node from, to;
        final double length, cost;
        final boolean oneway;
        final JSONObject properties;

        Link(Node from, Node to, double length, double cost, boolean oneway, JSONObject properties) {
            this.from = from;
            this.to = to;
            this.length = length;
            this.cost = cost;
            this.oneway = oneway;
            this.properties = properties;
        }
    }

    /** A point on a link: at fraction t from its start, distance metres away from the given point. */
    static final class Snap {
        final Link link;
        final double t, lat, lon, distance;

        Snap(Link link, double t, double lat, double lon, double distance) {
            this.link = link;
            this.t = t;
            this.lat = lat;
            this.lon = lon;
            this.distance = distance;
        }
    }

    final List<JSONObject> features;
    final List<JSONObject> tiles;
    final long tile;
    final List<Node> nodes = new ArrayList<>();
    final List<Link> links = new ArrayList<>();
    private final Map<String, Node> nodeIndex = new HashMap<>();

    RouteNetwork(List<JSONObject> features, List<JSONObject> tiles, long tile) {
        this.features = features;
        this.tiles = tiles;
        this.tile = tile;
        for (JSONObject feature : features) {
            addFeature(feature);
        }
    }

    static RouteNetwork parse(String text) throws JSONException {
        JSONObject root = new JSONObject(text);
        JSONArray features = root.getJSONArray("features");
        JSONArray tiles = root.optJSONArray("tiles");
        List<JSONObject> featureList = new ArrayList<>();
        List<JSONObject> tileList = new ArrayList<>();
        for (int i = 0; i < features.length(); i++) {
            featureList.add(features.getJSONObject(i));
        }
        for (int i = 0; tiles != null && i < tiles.length(); i++) {
            tileList.add(tiles.getJSONObject(i));
        }
        return new RouteNetwork(featureList, tileList, root.optLong("tile", -1));
    }

    static RouteNetwork read(String path) throws IOException, JSONException {
        return parse(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }

    void write(String path) throws IOException, JSONException {
        JSONObject root = new JSONObject();
        root.put("type", "FeatureCollection");
        root.put("tiles", new JSONArray(tiles));
        root.put("features", new JSONArray(features));
        Files.write(new File(path).toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
    }

    boolean isEmpty() {
        return features.isEmpty() && tiles.isEmpty();
    }

    /** This network with another's features and tiles; the tile loaded (and the other's own) is no longer asked for. */
    RouteNetwork merge(RouteNetwork other, long loaded) {
        List<JSONObject> featureList = new ArrayList<>(features);
        featureList.addAll(other.features);
        List<JSONObject> declaredList = new ArrayList<>(tiles);
        declaredList.addAll(other.tiles);
        List<JSONObject> tileList = new ArrayList<>();
        for (JSONObject declared : declaredList) {
            long index = declared.optLong("index", -1);
            if (index != loaded && index != other.tile) {
                tileList.add(declared);
            }
        }
        return new RouteNetwork(featureList, tileList, tile);
    }

    /** The index of a declared tile, not in skip, whose box holds the point; -1 if none. */
    long tileAt(double lat, double lon, Set<Long> skip) {
        for (JSONObject declared : tiles) {
            long index = declared.optLong("index", -1);
            JSONArray box = declared.optJSONArray("bbox");
            if (index >= 0 && box != null && !skip.contains(index)
                    && lon >= box.optDouble(0) && lat >= box.optDouble(1) && lon <= box.optDouble(2) && lat <= box.optDouble(3)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * The nearest point within MAX_SNAP_M on a link of the level (of any level when the level is
     * Integer.MIN_VALUE, or when not strict and the level has none near); null if none.
     */
    Snap snap(double lat, double lon, int level, boolean strict) {
        Snap best = nearest(lat, lon, level);
        return best == null && !strict ? nearest(lat, lon, Integer.MIN_VALUE) : best;
    }

    private Snap nearest(double lat, double lon, int level) {
        Snap best = null;
        for (Link link : links) {
            if (link.from.level != link.to.level || (level != Integer.MIN_VALUE && link.from.level != level)) {
                continue;
            }
            double t = project(lat, lon, link.from.lat, link.from.lon, link.to.lat, link.to.lon);
            double qLat = link.from.lat + t * (link.to.lat - link.from.lat);
            double qLon = link.from.lon + t * (link.to.lon - link.from.lon);
            double d = distance(lat, lon, qLat, qLon);
            if (d <= MAX_SNAP_M && (best == null || d < best.distance)) {
                best = new Snap(link, t, qLat, qLon, d);
            }
        }
        return best;
    }

    private void addFeature(JSONObject feature) {
        JSONObject geometry = feature.optJSONObject("geometry");
        JSONArray coordinates = geometry == null ? null : geometry.optJSONArray("coordinates");
        JSONObject properties = feature.optJSONObject("properties");
        if (coordinates == null) {
            return;
        }
        properties = properties == null ? new JSONObject() : properties;
        String type = properties.optString("travel_type", "walk");
        boolean levelLink = isLevelLink(type);
        boolean oneway = properties.optBoolean("oneway");
        double factor = properties.optDouble("cost_factor", 1.0);
        Node previous = null;
        for (int i = 0; i < coordinates.length(); i++) {
            JSONArray point = coordinates.optJSONArray(i);
            Node node = point == null ? null : node(point.optDouble(1), point.optDouble(0), (int) point.optDouble(2, 0));
            if (previous != null && node != null && node != previous && (levelLink || node.level == previous.level)) {
                double length = distance(previous.lat, previous.lon, node.lat, node.lon);
                double cost = length * factor + LEVEL_COST_M * Math.abs(node.level - previous.level);
                addLink(new Link(previous, node, length, cost, oneway, properties));
                if (!oneway) {
                    addLink(new Link(node, previous, length, cost, false, properties));
                }
            }
            previous = node;
        }
    }

    /** The travel types whose lines may change floor. */
    static boolean isLevelLink(String travelType) {
        return travelType.equals("stairs") || travelType.equals("elevator") || travelType.equals("escalator");
    }

    private void addLink(Link link) {
        link.from.links.add(link);
        links.add(link);
    }

    private Node node(double lat, double lon, int level) {
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            return null;
        }
        String key = Math.round(lat * 1e7) + "," + Math.round(lon * 1e7) + "," + level;
        Node node = nodeIndex.get(key);
        if (node == null) {
            node = new Node(nodes.size(), lat, lon, level);
            nodes.add(node);
            nodeIndex.put(key, node);
        }
        return node;
    }

    /** Horizontal metres between two points (equirectangular, fine at building scale). */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double y = Math.toRadians(lat2 - lat1);
        return Math.sqrt(x * x + y * y) * EARTH_RADIUS_M;
    }

    /** Bearing from the first point to the second, 0-360 degrees clockwise from north. */
    static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double y = Math.toRadians(lat2 - lat1);
        return (Math.toDegrees(Math.atan2(x, y)) + 360) % 360;
    }

    /** Fraction 0-1 along the segment a-b of the point nearest to (lat, lon). */
    static double project(double lat, double lon, double aLat, double aLon, double bLat, double bLon) {
        double c = Math.cos(Math.toRadians(aLat));
        double bx = (bLon - aLon) * c, by = bLat - aLat;
        double px = (lon - aLon) * c, py = lat - aLat;
        double length2 = bx * bx + by * by;
        return length2 == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / length2));
    }
}
