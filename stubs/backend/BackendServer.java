/*
 * Stand-in for the SDK's back-end, which can't be had: a small HTTP server on localhost that does
 * the back-end's work from a data folder (files, metadata queries, live, telemetry, asset data).
 *
 * Data folder: any file, served at its path; pois.json, buildings.json, assets.json (metadata
 * FeatureCollections); lists.json (telemetry beacon lists); live.json and rooms.json (LiveService).
 * Posted telemetry goes to captures/, asset-gateway uploads to asset-data/.
 *
 * Start it from the project root after a Maven build (port 80 needs root; a second argument picks
 * another port):
 *   mvn -q -o dependency:build-classpath -Dmdep.outputFile=cp.txt
 *   java -cp target/classes:$(cat cp.txt) backend.BackendServer data/ [port]
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Routes: GET /sdk-data and POST /login, /logout, /locations, /keep-alive (live, at the root, as
 * the live client keeps only the host); GET .../pois|buildings|assets (metadata queries, unless a
 * file is at that path: the map style URL ends in /buildings);
 * GET .../lists and POST .../capture (telemetry); any other GET serves the file at that path;
 * any other POST is an asset-gateway upload.
 */
public final class BackendServer {

    /** One posted request as the server received it. */
    public static final class Posted {
        public final String path;
        public final Headers headers;
        public final String body;

        Posted(String path, Headers headers, String body) {
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        /** Case-insensitive; null when absent. */
        public String header(String name) {
            return headers.getFirst(name);
        }
    }

    private final File dataDir;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final LiveService live;
    private final List<Posted> captures = new CopyOnWriteArrayList<>();
    private final List<Posted> assetPosts = new CopyOnWriteArrayList<>();

    private BackendServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir.getCanonicalFile();
        this.live = new LiveService(this.dataDir);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 400, error(String.valueOf(e.getMessage())));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(executor);
    }

    /** Starts a server on 127.0.0.1 at the port (0 picks a free one) over the data folder. */
    public static BackendServer start(File dataDir, int port) throws IOException {
        BackendServer backend = new BackendServer(dataDir, port);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Telemetry packages posted to .../capture, in order. */
    public List<Posted> getCaptures() {
        return captures;
    }

    /** Asset-gateway uploads, in order. */
    public List<Posted> getAssetPosts() {
        return assetPosts;
    }

    /** Live calls posted to /login, /logout, /locations and /keep-alive, in order. */
    public List<Posted> getLivePosts() {
        return live.getPosts();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: backend.BackendServer <data folder> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        BackendServer backend = start(new File(args[0]), port);
        System.out.println("back-end stand-in on http://localhost:" + backend.getPort() + "/ serving " + backend.dataDir);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String last = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        Headers headers = exchange.getRequestHeaders();
        if (method.equals("GET")) {
            if (path.equals("/sdk-data")) {
                answer(exchange, live.sdkData(headers.getFirst("Authorization"), query.get("groups")));
            } else if ((last.equals("pois") || last.equals("buildings") || last.equals("assets")) && !new File(dataDir, path).isFile()) {
                metaQuery(exchange, last, query);
            } else if (last.equals("lists")) {
                if (isEmpty(headers.getFirst("x-api-key"))) {
                    send(exchange, 401, error("missing x-api-key"));
                } else {
                    sendFile(exchange, new File(dataDir, "lists.json"));
                }
            } else {
                sendFile(exchange, new File(dataDir, path));
            }
        } else if (method.equals("POST")) {
            Posted posted = new Posted(path, headers, readBody(exchange));
            if (path.equals("/login") || path.equals("/logout") || path.equals("/locations")
                    || path.equals("/keep-alive")) {
                answer(exchange, live.post(path.substring(1), posted));
            } else if (last.equals("capture")) {
                capture(exchange, posted);
            } else {
                assetData(exchange, posted);
            }
        } else {
            send(exchange, 405, error("method not allowed: " + method));
        }
    }

    // ---- files -------------------------------------------------------------------------------

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        File canonical = file.getCanonicalFile();
        if (!canonical.isFile() || !canonical.getPath().startsWith(dataDir.getPath() + File.separator)) {
            send(exchange, 404, error("not found: " + exchange.getRequestURI().getPath()));
            return;
        }
        String type = canonical.getName().endsWith(".json") ? "application/json" : "application/octet-stream";
        sendTagged(exchange, Files.readAllBytes(canonical.toPath()), type);
    }

    /**
     * Sends the body with an ETag of its content, or 304 when If-None-Match names that ETag
     * (quoted or not: the SDK's URL cache keeps ETags without their quotes).
     */
    private static void sendTagged(HttpExchange exchange, byte[] body, String contentType) throws IOException {
        String etag = "\"" + sha1(body) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        if (ifNoneMatch != null) {
            for (String tag : ifNoneMatch.split(",")) {
                if (tag.trim().replaceFirst("^W/", "").replace("\"", "").equals(etag.replace("\"", ""))) {
                    exchange.sendResponseHeaders(304, -1);
                    return;
                }
            }
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- metadata queries ----------------------------------------------------------------------

    private void metaQuery(HttpExchange exchange, String type, Map<String, String> query) throws IOException {
        if (isEmpty(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, error("missing Authorization"));
            return;
        }
        File file = new File(dataDir, type + ".json");
        if (!file.isFile()) {
            send(exchange, 404, error("no " + type));
            return;
        }
        JsonArray features = readJson(file).getAsJsonObject().getAsJsonArray("features");
        JsonArray matching = new JsonArray();
        for (JsonElement feature : features) {
            if (matches(feature.getAsJsonObject(), query)) {
                matching.add(feature);
            }
        }
        sendTagged(exchange, featureCollection(matching).toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    /** Every parameter given must hold: lat/lon/radius (metres), bbox, building, tags, asset ids. */
    private static boolean matches(JsonObject feature, Map<String, String> query) {
        JsonObject properties = Geo.object(feature, "properties");
        double[] at = Geo.position(feature);
        if (query.containsKey("lat") || query.containsKey("lon") || query.containsKey("radius")) {
            double lat = number(query, "lat");
            double lon = number(query, "lon");
            double radius = number(query, "radius");
            if (at == null || Geo.distance(lat, lon, at[1], at[0]) > radius) {
                return false;
            }
        }
        if (query.containsKey("bbox")) {
            // minLon,minLat,maxLon,maxLat
            String[] box = query.get("bbox").split(",");
            if (box.length != 4) {
                throw new IllegalArgumentException("bbox needs 4 numbers");
            }
            if (at == null || at[0] < Double.parseDouble(box[0]) || at[1] < Double.parseDouble(box[1])
                    || at[0] > Double.parseDouble(box[2]) || at[1] > Double.parseDouble(box[3])) {
                return false;
            }
        }
        if (query.containsKey("building") && !query.get("building").equals(Geo.string(properties, "buildingRef"))) {
            return false;
        }
        Set<String> tags = new HashSet<>();
        JsonArray tagArray = properties == null ? null : Geo.array(properties, "tags");
        if (tagArray != null) {
            for (JsonElement tag : tagArray) {
                tags.add(tag.getAsString().toLowerCase(Locale.ROOT));
            }
        }
        if (query.containsKey("tags_all") && !tags.containsAll(list(query.get("tags_all"), true))) {
            return false;
        }
        if (query.containsKey("tags_any")) {
            List<String> any = list(query.get("tags_any"), true);
            any.retainAll(tags);
            if (any.isEmpty()) {
                return false;
            }
        }
        return !query.containsKey("assetTrackingIds")
                || list(query.get("assetTrackingIds"), false).contains(Geo.string(properties, "assetTrackingId"));
    }

    // ---- telemetry and asset data --------------------------------------------------------------

    private void capture(HttpExchange exchange, Posted posted) throws IOException {
        if (isEmpty(posted.header("x-api-key"))) {
            send(exchange, 401, error("missing x-api-key"));
            return;
        }
        JsonArray records = JsonParser.parseString(posted.body).getAsJsonArray();
        captures.add(posted);
        store("captures", captures.size(), posted.body);
        JsonObject answer = new JsonObject();
        answer.addProperty("received", records.size());
        send(exchange, 200, answer);
    }

    private void assetData(HttpExchange exchange, Posted posted) throws IOException {
        if (isEmpty(posted.header("Authorization"))) {
            send(exchange, 401, error("missing Authorization"));
            return;
        }
        JsonObject upload = JsonParser.parseString(posted.body).getAsJsonObject();
        if (!upload.has("id") || !upload.has("status") || !upload.has("raw_data")) {
            send(exchange, 400, error("id, status and raw_data are required"));
            return;
        }
        assetPosts.add(posted);
        store("asset-data", assetPosts.size(), posted.body);
        JsonObject answer = new JsonObject();
        answer.addProperty("stored", upload.get("id").getAsString());
        send(exchange, 200, answer);
    }

    /** Writes a posted body to <data>/<folder>/<time ms>-<n>.json. */
    private void store(String folder, int number, String body) throws IOException {
        File dir = new File(dataDir, folder);
        dir.mkdirs();
        File file = new File(dir, System.currentTimeMillis() + "-" + number + ".json");
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static void answer(HttpExchange exchange, LiveService.Answer answer) throws IOException {
        send(exchange, answer.code, answer.body);
    }

    private static void send(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    static JsonObject featureCollection(JsonArray features) {
        JsonObject collection = new JsonObject();
        collection.addProperty("type", "FeatureCollection");
        collection.add("features", features);
        return collection;
    }

    static JsonElement readJson(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static double number(Map<String, String> query, String key) {
        if (!query.containsKey(key)) {
            throw new IllegalArgumentException("lat, lon and radius go together: no " + key);
        }
        return Double.parseDouble(query.get(key));
    }

    static List<String> list(String commaSeparated, boolean lowerCase) {
        List<String> items = new ArrayList<>();
        if (commaSeparated != null) {
            for (String item : Arrays.asList(commaSeparated.split(","))) {
                if (!item.isEmpty()) {
                    items.add(lowerCase ? item.toLowerCase(Locale.ROOT) : item);
                }
            }
        }
        return items;
    }

    static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String sha1(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(content)) {
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
