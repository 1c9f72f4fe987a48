package com.fenrelio.smart;

import static com.fenrelio.smart.PositioningTest.BEACON_R101;
import static com.fenrelio.smart.PositioningTest.NAMESPACE;
import static com.fenrelio.smart.PositioningTest.advertiseUntil;
import static com.fenrelio.smart.PositioningTest.eddystoneUid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.fenrelio.smart.listeners.FenceEventListener;
import com.fenrelio.smart.listeners.FenceResponseCallback;
import com.fenrelio.smart.listeners.SmartLocationListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Geofences built from a POI's polygon and beacon fences from the back-end's beacon assets;
 * the positions the engine computes from beacon advertisements entering and leaving them reach
 * the FenceEventListener.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

    /** At the centre of the lounge R103 (floor 0 of B1), which the tests add to the POIs. */
    static final String BEACON_R103 = "u:" + NAMESPACE + ":000000000003";
    /** A beacon whose mapping says "beaconfence", with a beacon asset of that id. */
    static final String BEACONFENCE = "u:" + NAMESPACE + ":000000000004";

    @Rule public final SdkTestRule sdk = new SdkTestRule();

    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<String> responses = new ArrayList<>();
    private final FenceResponseCallback callback = responses::add;
    private final FenceEventListener fences = new FenceEventListener() {
        @Override
        public void onGeofenceEnter(String geofenceId, String geofenceName) {
            events.add("enter " + geofenceId + "@" + geofenceName);
        }

        @Override
        public void onGeofenceExit(String geofenceId, String geofenceName) {
            events.add("exit " + geofenceId + "@" + geofenceName);
        }

        @Override
        public void onBeaconfenceEnter(String transmitterId) {
            events.add("enter " + transmitterId);
        }

        @Override
        public void onBeaconfenceExit(String transmitterId) {
            events.add("exit " + transmitterId);
        }
    };

    @Before
    public void setUp() throws Exception {
        PositioningTest.prepareDevice(sdk);
        PositioningTest.writeBeaconMapping(sdk, BEACON_R101, "positioning");
        PositioningTest.writeBeaconMapping(sdk, BEACON_R103, "positioning");
        PositioningTest.writeBeaconMapping(sdk, BEACONFENCE, "beaconfence");
        // the lounge R103 with its polygon and the kiosk R104 with only a point; each is tagged with its ref
        File pois = new File(sdk.dataDir(), "pois.json");
        JSONObject collection = new JSONObject(new String(Files.readAllBytes(pois.toPath()), StandardCharsets.UTF_8));
        collection.getJSONArray("features")
                .put(new JSONObject("{\"type\": \"Feature\", \"id\": \"p4\", \"geometry\": {\"type\": \"Polygon\", \"coordinates\":"
                        + " [[[23.7607, 61.4981], [23.7609, 61.4981], [23.7609, 61.4983], [23.7607, 61.4983], [23.7607, 61.4981]]]},"
                        + " \"properties\": {\"id\": \"p4\", \"localRef\": \"R103\", \"buildingRef\": \"B1\", \"layerIndex\": \"0\", \"subType\": \"poi\","
                        + " \"title\": \"Lounge\", \"tags\": [\"R103\", \"lounge\"], \"point\": {\"type\": \"Point\", \"coordinates\": [23.7608, 61.4982]}}}"))
                .put(new JSONObject("{\"type\": \"Feature\", \"id\": \"p5\", \"geometry\": {\"type\": \"Point\", \"coordinates\": [23.7596, 61.4978]},"
                        + " \"properties\": {\"id\": \"p5\", \"localRef\": \"R104\", \"buildingRef\": \"B1\", \"layerIndex\": \"0\", \"subType\": \"poi\","
                        + " \"title\": \"Kiosk\", \"tags\": [\"R104\"]}}"));
        Files.write(pois.toPath(), collection.toString().getBytes(StandardCharsets.UTF_8));
        // beacon assets of the beacon fences ("building" beaconfence), named by their tracking id
        Files.write(new File(sdk.dataDir(), "assets.json").toPath(), ("{\"type\": \"FeatureCollection\", \"features\": [{\"type\": \"Feature\","
                + " \"id\": \"a1\", \"geometry\": {\"type\": \"Point\", \"coordinates\": [23.7600, 61.4980]}, \"properties\": {\"id\": \"a1\","
                + " \"buildingRef\": \"beaconfence\", \"assetTrackingId\": \"" + BEACONFENCE + "\", \"tags\": []}}]}")
                .getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        SmartGeofenceManager.removeListener(fences);
    }

    private String respond(String what) {
        sdk.idleUntil(what, () -> !responses.isEmpty());
        return responses.remove(0);
    }

    /** Runs the main looper with its clock going on until the condition holds. */
    private void idleUntil(String what, BooleanSupplier done) {
        sdk.idleUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return done.getAsBoolean();
        });
    }

    /**
     * Waits for the floor fences that the start registers for each floor of the buildings (in the
     * same store as the host's fences; their info is the building ref).
     */
    private void awaitFloorFences() {
        SmartMapObject inB1 = new SmartMapObject(61.4982, 23.7610, 0, "R104", "B1");
        sdk.idleUntil("floor fences", () -> SmartGeofenceManager.hitTest(inB1).equals(Collections.singletonList("B1")));
    }

    @Test
    public void enteringAndLeavingThePoisPolygonGivesGeofenceEvents() throws Exception {
        assertEquals(5, sdk.startSdk());
        awaitFloorFences();
        SmartGeofenceManager.addListener(fences);
        SmartGeofenceManager.addGeofence("R103", "B1", callback);
        assertEquals("SUCCESS", respond("geofence added"));

        advertiseUntil(sdk, "entered", "C0:00:00:00:00:03", eddystoneUid(BEACON_R103), -60, () -> !events.isEmpty());
        assertEquals("enter R103@B1", events.get(0));
        // a much stronger beacon at R101 puts the position there, outside the lounge (in the building still)
        advertiseUntil(sdk, "left", "C0:00:00:00:00:01", eddystoneUid(BEACON_R101), -40, () -> events.size() > 1);
        assertEquals(Arrays.asList("enter R103@B1", "exit R103@B1"), events);
    }

    @Test
    public void hitTestListsTheFencesAtAnObjectAndRemovedFencesGiveNoEvents() throws Exception {
        assertEquals(5, sdk.startSdk(SdkTestRule.API_KEY, PositioningTest.positioningConfig(sdk, false)));
        SmartGeofenceManager.addListener(fences);
        SmartGeofenceManager.addGeofence("R103", "B1", callback);
        assertEquals("SUCCESS", respond("geofence added"));

        // the buildings' floor fences share the store: hitTest lists them too, by their building ref
        awaitFloorFences();
        SmartMapObject lounge = new SmartMapObject(61.4982, 23.7608, 0, "R103", "B1");
        assertEquals(new HashSet<>(Arrays.asList("R103", "B1")), new HashSet<>(SmartGeofenceManager.hitTest(lounge)));
        assertEquals(Collections.singletonList("B1"),
                SmartGeofenceManager.hitTest(new SmartMapObject(61.4982, 23.7608, 1, "R203", "B1")));

        SmartGeofenceManager.removeGeofence("R103", "B1");
        assertEquals(Collections.singletonList("B1"), SmartGeofenceManager.hitTest(lounge));
        List<Object[]> positions = new ArrayList<>();
        SmartLocationListener listener =
                (lon, lat, level, floor) -> positions.add(new Object[] {lon, lat});
        // the host follows the positions too, to know when the lounge's position has been evaluated
        SmartLocationManager.addLocationListener(listener);
        try {
            advertiseUntil(sdk, "two positions", "C0:00:00:00:00:03", eddystoneUid(BEACON_R103), -60, () -> positions.size() > 1);
        } finally {
            SmartLocationManager.removeLocationListener(listener);
        }
        assertEquals(23.7608, (double) positions.get(1)[0], 1e-9);
        assertEquals(Collections.emptyList(), events);
    }

    @Test
    public void aBeaconFenceIsEnteredWhileItsBeaconIsHeardAndLeftAfterTheLoiteringDelay() throws Exception {
        assertEquals(5, sdk.startSdk());
        SmartGeofenceManager.addListener(fences);
        SmartGeofenceManager.addBeaconfence(BEACONFENCE, 5, 1000, callback);
        assertEquals("SUCCESS", respond("beacon fence added"));

        advertiseUntil(sdk, "entered", "C0:00:00:00:00:04", eddystoneUid(BEACONFENCE), -60, () -> !events.isEmpty());
        assertEquals("enter " + BEACONFENCE, events.get(0));
        idleUntil("left", () -> events.size() > 1);
        assertEquals("exit " + BEACONFENCE, events.get(1));
    }

    @Test
    public void fencesThatCannotBeBuiltAreReportedAndCallsBeforeInitThrow() throws Exception {
        // as in a new process, before SmartSDK's start has run SmartGeofenceManager.init
        ReflectionHelpers.setStaticField(SmartGeofenceManager.class, "monitor", null);
        assertThrows(IllegalStateException.class, () -> SmartGeofenceManager.addGeofence("R103", "B1", callback));
        assertThrows(IllegalStateException.class, () -> SmartGeofenceManager.addBeaconfence(BEACONFENCE, 5, 0, callback));
        assertThrows(IllegalStateException.class, () -> SmartGeofenceManager.addListener(fences));
        assertThrows(IllegalStateException.class,
                () -> SmartGeofenceManager.hitTest(new SmartMapObject(61.4982, 23.7608, 0, "R103", "B1")));

        assertEquals(5, sdk.startSdk());
        SmartGeofenceManager.addGeofence("R999", "B1", callback);
        assertEquals("OBJECT_NOT_FOUND", respond("unknown place"));
        SmartGeofenceManager.addGeofence("R104", "B1", callback);
        assertEquals("MALFORMED_DATA", respond("place without a polygon"));
        SmartGeofenceManager.addBeaconfence("u:" + NAMESPACE + ":0000000000ff", 5, 0, callback);
        assertEquals("OBJECT_NOT_FOUND", respond("unknown beacon"));
    }
}
