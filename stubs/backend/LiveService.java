/*
 * Stand-in for the SDK's back-end, which can't be had: the live service of the stand-in server.
 * Keeps sessions (login/logout), the locations each session posts and keep-alives, and answers
 * sdk-data with the people of the groups asked for and the free/busy rooms.
 *
 * Data folder: live.json (optional) {"users": {"<id>": "<password>"}, "timeConfig": {...}};
 * without "users" any id with a password logs in. rooms.json: FeatureCollection of rooms
 * (properties parentRef, occupancy; a Polygon geometry or properties.area makes a room busy while
 * someone is in it). pois.json: the geofences named at login, by feature id.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

final class LiveService {

    static final class Answer {
        final int code;
        final JsonObject body;

        Answer(int code, JsonObject body) {
            this.code = code;
            this.body = body;
        }
    }

    private static final class Session {
        final String userId;
        final Set<String> groups = new HashSet<>();
        final JsonObject geofences;
        long lastSeen = System.currentTimeMillis();
        JsonObject location;

        Session(String userId, JsonObject geofences) {
            this.userId = userId;
            this.geofences = geofences;
        }
    }

    private static final String[] FENCE_KINDS = {"allowed", "neutral", "forbidden"};

    private final File dataDir;
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final List<BackendServer.Posted> posts = new CopyOnWriteArrayList<>();

    LiveService(File dataDir) {
        this.dataDir = dataDir;
    }

    List<BackendServer.Posted> getPosts() {
        return posts;
    }

    /** login, logout, locations and keep-alive. */
    synchronized Answer post(String call, BackendServer.Posted posted) throws IOException {
        posts.add(posted);
        if (BackendServer.isEmpty(posted.header("Authorization"))) {
            return new Answer(401, BackendServer.error("missing Authorization"));
        }
        JsonObject body = JsonParser.parseString(posted.body).getAsJsonObject();
        JsonObject settings = readOptional("live.json");
        JsonObject timeConfig = timeConfig(settings);
        expire(timeConfig.get("clientKeepAliveDurationMs").getAsLong());
        String userId = Geo.string(body, "id");
        if (call.equals("login")) {
            String password = Geo.string(body, "password");
            JsonObject users = Geo.object(settings, "users");
            if (BackendServer.isEmpty(userId) || BackendServer.isEmpty(password)
                    || (users != null && !password.equals(Geo.string(users, userId)))) {
                return new Answer(401, BackendServer.error("Invalid id or password"));
            }
            sessions.values().removeIf(session -> session.userId.equals(userId));
            Session session = new Session(userId, Geo.object(body, "geofences"));
            session.groups.addAll(strings(Geo.array(body, "groups")));
            String sessionId = UUID.randomUUID().toString();
            sessions.put(sessionId, session);
            JsonObject answer = new JsonObject();
            answer.addProperty("session", sessionId);
            answer.add("timeConfig", timeConfig);
            return new Answer(200, answer);
        }
        if (call.equals("logout")) {
            sessions.values().removeIf(session -> session.userId.equals(userId));
            return status("logged out");
        }
        Session session = sessions.get(posted.header("X-Session-Id"));
        if (session == null) {
            return new Answer(401, BackendServer.error("Your session has expired. Please login."));
        }
        session.lastSeen = System.currentTimeMillis();
        if (call.equals("locations")) {
            session.location = body;
        }
        return status("ok");
    }

    /** The people of the groups asked for (all without groups) and the rooms with their occupancy. */
    synchronized Answer sdkData(String authorization, String groups) throws IOException {
        if (BackendServer.isEmpty(authorization)) {
            return new Answer(401, BackendServer.error("missing Authorization"));
        }
        expire(timeConfig(readOptional("live.json")).get("clientKeepAliveDurationMs").getAsLong());
        List<String> asked = groups == null ? null : BackendServer.list(groups, false);
        JsonArray fences = features(readOptional("pois.json"));
        JsonArray features = new JsonArray();
        List<JsonObject> people = new ArrayList<>();
        for (Session session : sessions.values()) {
            if (session.location != null) {
                JsonObject person = person(session, fences);
                people.add(person);
                if (asked == null || asked.stream().anyMatch(session.groups::contains)) {
                    features.add(person);
                }
            }
        }
        for (JsonElement element : features(readOptional("rooms.json"))) {
            JsonObject room = element.getAsJsonObject().deepCopy();
            JsonObject properties = Geo.object(room, "properties");
            if (properties != null && people.stream().anyMatch(person -> isIn(person, room))) {
                properties.addProperty("occupancy", "occupied");
            }
            features.add(room);
        }
        return new Answer(200, BackendServer.featureCollection(features));
    }

    /** The last posted location as a person feature, with the geofences of its login it is in. */
    private static JsonObject person(Session session, JsonArray fences) {
        JsonObject person = session.location.deepCopy();
        person.addProperty("id", session.userId);
        JsonObject properties = Geo.object(person, "properties");
        if (properties == null) {
            properties = new JsonObject();
            person.add("properties", properties);
        }
        JsonArray hits = new JsonArray();
        String status = "unknown";
        for (String kind : FENCE_KINDS) {
            for (String fenceId : strings(Geo.array(session.geofences, kind))) {
                for (JsonElement fence : fences) {
                    if (fenceId.equals(Geo.string(fence.getAsJsonObject(), "id")) && isIn(person, fence.getAsJsonObject())) {
                        hits.add(fenceId);
                        // forbidden outranks neutral, neutral outranks allowed
                        status = kind;
                    }
                }
            }
        }
        properties.add("geofencesHit", hits);
        properties.addProperty("geofenceStatus", status);
        return person;
    }

    /** Inside the area's polygon, on its building and level when the area names them. */
    private static boolean isIn(JsonObject person, JsonObject area) {
        JsonObject personProperties = Geo.object(person, "properties");
        JsonObject areaProperties = Geo.object(area, "properties");
        for (String key : new String[] {"buildingRef", "layerIndex"}) {
            String value = Geo.string(areaProperties, key);
            if (value != null && !value.isEmpty() && !Objects.equals(value, Geo.string(personProperties, key))) {
                return false;
            }
        }
        double[] at = Geo.position(person);
        return at != null && Geo.contains(area, at[0], at[1]);
    }

    private void expire(long keepAliveMs) {
        long now = System.currentTimeMillis();
        sessions.values().removeIf(session -> now - session.lastSeen > keepAliveMs);
    }

    private static JsonObject timeConfig(JsonObject settings) {
        JsonObject timeConfig = new JsonObject();
        timeConfig.addProperty("clientMapUpdateMs", 3000);
        timeConfig.addProperty("clientKeepAliveDurationMs", 60000);
        timeConfig.addProperty("clientLocationUpdateMs", 1000);
        JsonObject configured = Geo.object(settings, "timeConfig");
        if (configured != null) {
            for (Map.Entry<String, JsonElement> entry : configured.entrySet()) {
                timeConfig.add(entry.getKey(), entry.getValue());
            }
        }
        return timeConfig;
    }

    private JsonObject readOptional(String name) throws IOException {
        File file = new File(dataDir, name);
        return file.isFile() ? BackendServer.readJson(file).getAsJsonObject() : null;
    }

    private static JsonArray features(JsonObject collection) {
        JsonArray features = Geo.array(collection, "features");
        return features != null ? features : new JsonArray();
    }

    private static List<String> strings(JsonArray array) {
        List<String> strings = new ArrayList<>();
        if (array != null) {
            for (JsonElement element : array) {
                strings.add(element.getAsString());
            }
        }
        return strings;
    }

    private static Answer status(String status) {
        JsonObject body = new JsonObject();
        body.addProperty("status", status);
        return new Answer(200, body);
    }
}
