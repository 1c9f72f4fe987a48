package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.fenrelio.smart.listeners.SmartLocationListener;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowSensor;

/**
 * Once a host listens for positions, the positioning engine scans Bluetooth LE, asks
 * the back-end for the beacon data and the NDD it lacks, and sends the positions the guide
 * computes from the advertisements to SmartLocationManager's listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class PositioningTest {

    static final String NAMESPACE = "f7826da6bc5b71e0893e";
    /** At the centre of POI R101 (floor 0) and of R201 (floor 1), as backend-data/ndd/B1.ndd says. */
    static final String BEACON_R101 = "u:" + NAMESPACE + ":000000000001";
    static final String BEACON_R201 = "u:" + NAMESPACE + ":000000000002";

    @Rule public final SdkTestRule sdk = new SdkTestRule();

    private Application app;
    private final List<String> broadcasts = new ArrayList<>();
    private final List<Object[]> positions = new ArrayList<>();
    private final SmartLocationListener listener =
            (lon, lat, level, floor) -> positions.add(new Object[] {lon, lat, level, floor});

    @Before
    public void setUp() throws Exception {
        app = (Application) sdk.context();
        prepareDevice(sdk);
        for (String beacon : new String[] {BEACON_R101, BEACON_R201}) {
            writeBeaconMapping(sdk, beacon, "positioning");
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_LOCATION_NDD_DOWNLOAD_STARTED", "STATUS_LOCATION_NDD_DOWNLOAD_FINISHED",
                "STATUS_BLUETOOTH_RESTART_RECOMMENDED", "STATUS_BLUETOOTH_STACK_FATAL_ERROR"}) {
            filter.addAction("com.fenrelio.sdk." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring("com.fenrelio.sdk.".length()));
            }
        }, filter);
    }

    /** A device with Bluetooth LE, on, and the location and scan permissions granted. */
    static void prepareDevice(SdkTestRule sdk) {
        Application app = (Application) sdk.context();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        SmartLocationManager.removeLocationListener(listener);
    }

    static BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    static ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter().getBluetoothLeScanner());
    }

    /** The asset config with the indoor blue dot on (and the outdoor one when asked). */
    static SdkConfig.Builder positioningConfig(SdkTestRule sdk, boolean outdoor) throws Exception {
        return sdk.config(positioningJson(sdk, outdoor).toString());
    }

    private static JSONObject positioningJson(SdkTestRule sdk, boolean outdoor) throws Exception {
        JSONObject config = new JSONObject(SmartSDK.readAsset(sdk.context(), "fenrelio_default_config.json"));
        config.getJSONObject("services").getJSONObject("smartmap").getJSONObject("default")
                .put("bluedot", new JSONObject().put("indoor", true).put("outdoor", outdoor));
        return config;
    }

    /**
     * The back-end's data of a beacon of B1 (NDD "B1") or another NDD, at beacons/&lt;id&gt;: a beacon mapping file,
     * table beacons(id, data_ref, use).
     */
    static void writeBeaconMapping(SdkTestRule sdk, String id, String use) {
        writeBeaconMapping(sdk, id, "B1", use);
    }

    static void writeBeaconMapping(SdkTestRule sdk, String id, String ndd, String use) {
        File file = new File(sdk.dataDir(), "beacons/" + id);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE beacons(id TEXT PRIMARY KEY, data_ref TEXT, use TEXT)");
        db.execSQL("INSERT INTO beacons VALUES(?, ?, ?)", new Object[] {id, ndd, use});
        db.close();
    }

    /** The scan record of an Eddystone-UID advertisement of "u:&lt;namespace&gt;:&lt;instance&gt;". */
    static byte[] eddystoneUid(String beaconId) {
        String[] parts = beaconId.split(":");
        ByteBuffer b = ByteBuffer.allocate(31);
        b.put(new byte[] {2, 0x01, 0x06}); // flags
        b.put(new byte[] {3, 0x03, (byte) 0xaa, (byte) 0xfe}); // service UUID 0xFEAA
        b.put(new byte[] {23, 0x16, (byte) 0xaa, (byte) 0xfe, 0x00, (byte) -20}); // service data: UID frame, tx power
        b.put(hex(parts[1] + parts[2])).put(new byte[2]);
        return b.array();
    }

    /** The scan record of an Eddystone-EID advertisement of "e:&lt;16 hex&gt;". */
    static byte[] eddystoneEid(String eid) {
        ByteBuffer b = ByteBuffer.allocate(21);
        b.put(new byte[] {2, 0x01, 0x06, 3, 0x03, (byte) 0xaa, (byte) 0xfe});
        b.put(new byte[] {13, 0x16, (byte) 0xaa, (byte) 0xfe, 0x30, (byte) -20}); // service data: EID frame, tx power
        b.put(hex(eid.substring(2)));
        return b.array();
    }

    /** The scan record of an iBeacon advertisement (Apple manufacturer data). */
    static byte[] iBeacon(String uuid, int major, int minor) {
        ByteBuffer b = ByteBuffer.allocate(30);
        b.put(new byte[] {2, 0x01, 0x06, 26, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15});
        b.put(hex(uuid.replace("-", ""))).putShort((short) major).putShort((short) minor).put((byte) -59);
        return b.array();
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Hands the advertisement to every scan running on the device whose filters let it through. */
    static int advertise(String address, byte[] scanRecord, int rssi) {
        ScanResult result = new ScanResult(adapter().getRemoteDevice(address), ScanRecord.parseFromBytes(scanRecord),
                rssi, SystemClock.elapsedRealtimeNanos());
        int delivered = 0;
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner().getActiveScans()) {
            boolean passes = scan.scanFilters() == null || scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters() == null ? new ArrayList<ScanFilter>() : scan.scanFilters()) {
                passes |= filter.matches(result);
            }
            if (passes) {
                scan.scanCallback().onScanResult(1, result);
                delivered++;
            }
        }
        return delivered;
    }

    /** Advertises the beacon every half second of the main looper's clock until the condition holds. */
    static void advertiseUntil(SdkTestRule sdk, String what, String address, byte[] scanRecord, int rssi, BooleanSupplier done) {
        sdk.idleUntil(what, () -> {
            advertise(address, scanRecord, rssi);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return done.getAsBoolean();
        });
    }

    @Test
    public void beaconAdvertisementsGivePositionsToTheLocationListener() throws Exception {
        assertEquals(5, sdk.startSdk(SdkTestRule.API_KEY, positioningConfig(sdk, false)));
        SmartLocationManager.addLocationListener(listener);
        assertEquals(1, scanner().getActiveScans().size());
        // the guide thread runs at background priority, the main thread keeps its own
        assertEquals(android.os.Process.THREAD_PRIORITY_DEFAULT, android.os.Process.getThreadPriority(android.os.Process.myTid()));

        advertiseUntil(sdk, "a position", "C0:00:00:00:00:02", eddystoneUid(BEACON_R201), -60, () -> !positions.isEmpty());

        Object[] position = positions.get(0);
        assertEquals(23.7612, (double) position[0], 1e-9);
        assertEquals(61.4985, (double) position[1], 1e-9);
        assertEquals("B1", position[2]);
        assertEquals(1, position[3]);
        assertTrue(broadcasts.toString(), broadcasts.contains("STATUS_LOCATION_NDD_DOWNLOAD_STARTED"));
        assertTrue(broadcasts.toString(), broadcasts.contains("STATUS_LOCATION_NDD_DOWNLOAD_FINISHED"));

        SmartLocationManager.removeLocationListener(listener);
        assertTrue(scanner().getActiveScans().isEmpty());
    }

    @Test
    public void walkingToAnotherBuildingAndBackLabelsEachPositionWithTheBuildingOfItsBeacons() throws Exception {
        String beaconB2 = "u:" + NAMESPACE + ":000000000009";
        writeBeaconMapping(sdk, beaconB2, "B2", "positioning");
        Files.write(new File(sdk.dataDir(), "ndd/B2.ndd").toPath(), (beaconB2 + " 61.4990 23.7700 0\n").getBytes());
        assertEquals(5, sdk.startSdk(SdkTestRule.API_KEY, positioningConfig(sdk, false)));
        SmartLocationManager.addLocationListener(listener);

        for (String[] walk : new String[][] {{BEACON_R101, "B1"}, {beaconB2, "B2"}, {BEACON_R101, "B1"}}) {
            int from = positions.size();
            advertiseUntil(sdk, "a position in " + walk[1], "C0:00:00:00:00:0" + walk[0].charAt(walk[0].length() - 1),
                    eddystoneUid(walk[0]), -60, () -> positions.size() > from && walk[1].equals(positions.get(positions.size() - 1)[2]));
        }
        for (Object[] position : positions) {
            assertEquals((double) position[0] < 23.765 ? "B1" : "B2", position[2]);
        }
    }

    @Test
    public void withTheOutdoorBlueDotGpsFixesReachTheListenerOutsideBuildings() throws Exception {
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(5, sdk.startSdk(SdkTestRule.API_KEY, positioningConfig(sdk, true)));
        SmartLocationManager.addLocationListener(listener);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(61.4975);
        fix.setLongitude(23.7590);
        fix.setAltitude(120);
        fix.setAccuracy(5);
        fix.setBearing(90);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        sdk.idleUntil("a GPS position", () -> !positions.isEmpty());

        Object[] position = positions.get(0);
        assertEquals(23.7590, (double) position[0], 1e-9);
        assertEquals(61.4975, (double) position[1], 1e-9);
        assertEquals(null, position[2]);
        assertEquals(0, position[3]);

        // the SDK's shutdown ends the GPS updates
        sdk.shutdownSdk();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void theCompassGivesThePositionsTheirHeading() throws Exception {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        assertEquals(5, sdk.startSdk(SdkTestRule.API_KEY, positioningConfig(sdk, false)));
        SmartLocationManager.addLocationListener(listener);
        advertiseUntil(sdk, "a position", "C0:00:00:00:00:02", eddystoneUid(BEACON_R201), -60, () -> !positions.isEmpty());
        // with the NDD in, the sensor options apply: the compass ("useCompass", on by default) is read
        assertTrue(shadowOf(sensors).hasListener(shadowOf(sensors).getListeners().get(0), rotation));

        // the phone upright, its camera facing east
        shadowOf(sensors).sendSensorEventToListeners(
                new SensorEvent(rotation, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, SystemClock.elapsedRealtimeNanos(),
                        new float[] {0.5f, -0.5f, -0.5f, 0.5f}));
        advertiseUntil(sdk, "a position with a heading", "C0:00:00:00:00:02", eddystoneUid(BEACON_R201), -60,
                () -> SdkController.getEngine().getLocation().hasBearing());
        assertEquals(90, SdkController.getEngine().getLocation().getBearing(), 1);
    }

    @Test
    public void eddystoneEidsAreResolvedWithTheEidMappingsDownloadedForTheBuilding() throws Exception {
        String eid = "e:0123456789abcdef";
        long now = System.currentTimeMillis();
        // the back-end's EID mappings of B1 for the first date of the 3-day grid: <building ref>_<date>.zip
        // holding <building ref>.sqlite; its rows name the building by its id
        long day = 24 * 3600 * 1000L;
        String date = DateFormat.format("yyyyMMddT000000Z", now / day / 3 * 3 * day).toString();
        File sqlite = new File(sdk.dataDir(), "B1.sqlite");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(sqlite, null);
        db.execSQL("CREATE TABLE eid_mappings(eid TEXT, id TEXT, building TEXT, valid_from INTEGER, valid_to INTEGER)");
        db.execSQL("INSERT INTO eid_mappings VALUES(?, ?, ?, ?, ?)", new Object[] {eid, BEACON_R201, "b1", now - day, now + 2 * day});
        db.close();
        File zip = new File(sdk.dataDir(), "eid/B1_" + date + ".zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("B1.sqlite"));
            out.write(Files.readAllBytes(sqlite.toPath()));
            out.closeEntry();
        }
        List<String> eidStatus = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.fenrelio.sdk.STATUS_LOCATION_VALID_EID");
        filter.addAction("com.fenrelio.sdk.STATUS_LOCATION_NO_VALID_EID");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                eidStatus.add(intent.getAction());
            }
        }, filter);

        JSONObject config = positioningJson(sdk, false);
        config.getJSONObject("services").getJSONObject("positioning").getJSONObject("default").put("eidUpdatesEnabled", true);
        assertEquals(5, sdk.startSdk(SdkTestRule.API_KEY, sdk.config(config.toString())));
        sdk.idleUntil("the EID status", () -> !eidStatus.isEmpty());
        assertEquals(Collections.singletonList("com.fenrelio.sdk.STATUS_LOCATION_VALID_EID"), eidStatus);

        SmartLocationManager.addLocationListener(listener);
        advertiseUntil(sdk, "a position", "C0:00:00:00:00:22", eddystoneEid(eid), -60, () -> !positions.isEmpty());
        assertEquals(23.7612, (double) positions.get(0)[0], 1e-9);
        assertEquals(61.4985, (double) positions.get(0)[1], 1e-9);
    }

    @Test
    public void withoutTheLocationPermissionNothingIsScannedUntilItIsGranted() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(5, sdk.startSdk(SdkTestRule.API_KEY, positioningConfig(sdk, false)));
        SmartLocationManager.addLocationListener(listener);
        assertTrue(scanner().getActiveScans().isEmpty());

        // what the permission request reports when the user has granted it
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fenrelio.sdk.BROADCAST_PERMISSIONS_RESULT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scanner().getActiveScans().size());
    }

    @Test
    public void withBluetoothOffTheScanWaitsAndStartsWhenItIsTurnedOn() throws Exception {
        shadowOf(adapter()).setEnabled(false);
        assertEquals(5, sdk.startSdk(SdkTestRule.API_KEY, positioningConfig(sdk, false)));
        SmartLocationManager.addLocationListener(listener);
        // the scan cannot start; after 30 s without results the scanner says so (a system broadcast)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> i.getAction().equals("com.fenrelio.sdk.STATUS_BLUETOOTH_INACTIVITY_WARNING")));

        shadowOf(adapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scanner().getActiveScans().size());
        advertiseUntil(sdk, "a position", "C0:00:00:00:00:02", eddystoneUid(BEACON_R201), -60, () -> !positions.isEmpty());
    }

    @Test
    public void scannerFailuresGiveTheBluetoothStatusBroadcasts() throws Exception {
        assertEquals(5, sdk.startSdk(SdkTestRule.API_KEY, positioningConfig(sdk, false)));
        SmartLocationManager.addLocationListener(listener);
        ScanCallback scan = scanner().getActiveScans().get(0).scanCallback();

        // a registration failure stops the scan and recommends a restart; the third is fatal
        for (int i = 0; i < 3; i++) {
            scan.onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED);
        }
        assertTrue(scanner().getActiveScans().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("STATUS_BLUETOOTH_RESTART_RECOMMENDED", "STATUS_BLUETOOTH_RESTART_RECOMMENDED",
                "STATUS_BLUETOOTH_STACK_FATAL_ERROR"), broadcasts);

        // another failure: the scanner cycles the adapter itself (automatic recovery is on) and
        // scans again once it is back on
        scan.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertFalse(adapter().isEnabled());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter().isEnabled());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scanner().getActiveScans().size());
    }

    @Test
    public void theScannerFailureTestScansWithoutFiltersAndFakesAFailureAfter30s() throws Exception {
        JSONObject config = positioningJson(sdk, false);
        config.getJSONObject("services").put("developer", new JSONObject()
                .put("android", new JSONObject().put("enabled", true).put("bluetoothScannerFailureTest", true)));
        assertEquals(5, sdk.startSdk(SdkTestRule.API_KEY, sdk.config(config.toString())));
        SmartLocationManager.addLocationListener(listener);
        advertiseUntil(sdk, "the NDD", "C0:00:00:00:00:02", eddystoneUid(BEACON_R201), -60, () -> !positions.isEmpty());

        // no filter: the iBeacon at R102 (floor 0 in B1.ndd), heard strongest, places the user there
        byte[] iBeacon = iBeacon("b9407f30-f5f8-466e-aff9-25556b57fe6d", 100, 1);
        advertiseUntil(sdk, "a position at the iBeacon", "C0:00:00:00:00:05", iBeacon, -40,
                () -> (int) positions.get(positions.size() - 1)[3] == 0);
        Object[] position = positions.get(positions.size() - 1);
        assertEquals(23.7616, (double) position[0], 1e-9);
        assertEquals(61.4988, (double) position[1], 1e-9);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        advertise("C0:00:00:00:00:05", iBeacon, -40);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts.toString(), broadcasts.contains("STATUS_BLUETOOTH_RESTART_RECOMMENDED"));
        assertTrue(scanner().getActiveScans().isEmpty());
    }
}
