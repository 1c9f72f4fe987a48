package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Looper;
import backend.BackendServer;
import com.fenrelio.sdk.internal.jni.SpTelemetryEventType;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * With diagnostics on, the started SDK runs a telemetry session that takes the engine's
 * locations into the telemetry store, gets the beacon lists from the telemetry URL and hands the
 * records to the upload job, which posts them to the capture URL.
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {

    @Rule public final SdkTestRule sdk = new SdkTestRule();

    /** The asset config with telemetry on, a session every 60 s. */
    private SdkConfig.Builder telemetryConfig() throws Exception {
        JSONObject config = new JSONObject(SmartSDK.readAsset(sdk.context(), "fenrelio_default_config.json"));
        JSONObject telemetry = config.getJSONObject("services").getJSONObject("telemetry").getJSONObject("default");
        telemetry.put("enabled", true).put("transmissionIntervalS", 60);
        return sdk.config(config.toString());
    }

    private List<JobInfo> pendingJobs() {
        return sdk.context().getSystemService(JobScheduler.class).getAllPendingJobs();
    }

    private static void advance(int seconds) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // the guide and the upload task work on their own threads
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void diagnosticsOnSendsTheEnginesLocationsThroughTheUploadJob() throws Exception {
        // Foreground registers once per process with the first Application; each test has a new one
        ReflectionHelpers.setStaticField(Foreground.class, "instance", null);
        assertEquals(5, sdk.startSdk(SdkTestRule.API_KEY, telemetryConfig()));
        // the host's activity comes to the foreground: the default "ACTIVITY" policy starts the session
        Robolectric.buildActivity(Activity.class).setup();

        ((PositioningManager) SdkController.getEngine()).onLocationChanged(new MapLocation("Fenrelio"));
        // the 30 s loop writes the guide's tracking data to the store; the session runs after 60 s
        advance(30);
        advance(30);
        sdk.idleUntil("upload job scheduled", () -> !pendingJobs().isEmpty());

        JobInfo job = pendingJobs().get(0);
        assertEquals("localhost", job.getExtras().getString("host"));
        assertEquals("telemetry/capture", job.getExtras().getString("path"));
        JSONArray scheduled = new JSONArray(job.getExtras().getString("data"));
        assertEquals(1, scheduled.length());
        assertEquals("userlocation", scheduled.getJSONObject(0).getString("type"));

        assertFalse(TelemetryUploadJobServiceTest.run(sdk, job).getIsRescheduleNeeded());
        BackendServer.Posted posted = sdk.backend().getCaptures().get(0);
        assertEquals("/telemetry/capture", posted.path);
        assertEquals(SdkTestRule.API_KEY, posted.header("x-api-key"));
        assertEquals(SdkPreferences.getInstance().getString("guid", null), posted.header("X-User-Id"));
        assertEquals(scheduled.toString(), new JSONArray(posted.body).toString());
    }

    private static final String BEACON = "u:af774f3518299426a456:00000000000";

    /** Writes a record into the SDK's telemetry store as the guide does. */
    private static void record(SpTelemetryEventType type, String key, String json) throws Exception {
        Class<?> store = Class.forName("com.fenrelio.sdk.internal.jni.TelemetryStore");
        Method open = store.getDeclaredMethod("open", String.class);
        Method put = store.getDeclaredMethod("put", int.class, String.class, long.class, String.class);
        open.setAccessible(true);
        put.setAccessible(true);
        Object telemetry = open.invoke(null, FileServices.getFileStore().entryFile("telemetry.db").getAbsolutePath());
        put.invoke(telemetry, type.getValue(), key, System.currentTimeMillis() - 1000, json);
    }

    private static String beacon(String type, int n) {
        return "{\"type\":\"" + type + "\",\"beacon\":\"" + BEACON + n + "\"}";
    }

    private TelemetryClient startClient() {
        TelemetryConfig config = new TelemetryConfig.Builder(sdk.context())
                .apiKey("telemetry-key").baseUrl("http://localhost/telemetry/").transmissionInterval(60).build();
        TelemetryClient client = new TelemetryClient(sdk.context(), config);
        client.start();
        return client;
    }

    /** Runs one session cycle and waits for its task to finish. */
    private void cycle() throws InterruptedException {
        advance(60);
        advance(0);
    }

    private void recordOneOfEach() throws Exception {
        record(SpTelemetryEventType.USERLOCATION, null, "{\"type\":\"userlocation\"}");
        record(SpTelemetryEventType.KNOWN_BEACON, BEACON + 1, beacon("known_beacon", 1));
        record(SpTelemetryEventType.KNOWN_BEACON, BEACON + 2, beacon("known_beacon", 2));
        record(SpTelemetryEventType.UNKNOWN_BEACON, BEACON + 3, beacon("unknown_beacon", 3));
        record(SpTelemetryEventType.UNKNOWN_BEACON, BEACON + 4, beacon("unknown_beacon", 4));
    }

    private static String types(JobInfo job) throws Exception {
        JSONArray records = new JSONArray(job.getExtras().getString("data"));
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            types.append(record.getString("type")).append(record.has("beacon") ? record.getString("beacon").substring(BEACON.length()) : "").append(' ');
        }
        return types.toString().trim();
    }

    @Test
    public void listsKeepOnlyListedKnownAndUnlistedUnknownBeaconsAndScheduledRecordsAreTrimmed() throws Exception {
        assertEquals(5, sdk.startSdk());
        TelemetryClient client = startClient();
        recordOneOfEach();

        cycle();
        assertEquals(1, pendingJobs().size());
        JobInfo job = pendingJobs().get(0);
        assertEquals("userlocation known_beacon1 unknown_beacon3", types(job));
        assertEquals("telemetry-key", job.getExtras().getString("token"));

        cycle();
        assertEquals("nothing new to send", 1, pendingJobs().size());
        client.stop();
    }

    @Test
    public void failedListFetchKeepsTheRecordsAndADisabledKindIsNotCollected() throws Exception {
        assertEquals(5, sdk.startSdk());
        File lists = new File(sdk.dataDir(), "lists.json");
        String listsJson = new String(Files.readAllBytes(lists.toPath()), StandardCharsets.UTF_8);
        assertTrue(lists.delete());
        TelemetryClient client = startClient();
        recordOneOfEach();

        cycle();
        assertTrue(pendingJobs().isEmpty());

        JSONObject disabled = new JSONObject(listsJson);
        disabled.getJSONObject("ub").put("enabled", false);
        Files.write(lists.toPath(), disabled.toString().getBytes(StandardCharsets.UTF_8));
        cycle();
        assertEquals("userlocation known_beacon1", types(pendingJobs().get(0)));
        client.stop();
    }
}
