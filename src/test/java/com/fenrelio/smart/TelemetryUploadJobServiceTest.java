package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;
import backend.BackendServer;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJobService;

/**
 * The telemetry upload job on its own: scheduled through the JobScheduler, run with the extras it was
 * scheduled with, posting to the back-end stand-in on localhost:80 (SdkTestRule runs it).
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryUploadJobServiceTest {

    @Rule public final SdkTestRule sdk = new SdkTestRule();

    private BackendServer backend;
    private Context context;

    @Before
    public void setUp() {
        backend = sdk.backend();
        context = sdk.context();
    }

    static PersistableBundle extras(String host, String token, String data) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("scheme", "http");
        extras.putString("host", host);
        extras.putString("path", "v1/telemetry/capture");
        extras.putString("token", token);
        extras.putString("id", "user-1");
        extras.putString("agent", "host-app/1.0");
        extras.putString("data", data);
        extras.putString("debug", "[userlocation]");
        return extras;
    }

    /** Runs the job of the pending JobInfo the way the scheduler would, and waits for it to finish. */
    static ShadowJobService run(SdkTestRule sdk, JobInfo job) {
        TelemetryUploadJobService service = Robolectric.setupService(TelemetryUploadJobService.class);
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null);
        assertTrue(service.onStartJob(params));
        ShadowJobService shadow = shadowOf(service);
        sdk.idleUntil("job finished", shadow::getIsJobFinished);
        return shadow;
    }

    private JobInfo scheduleOne(PersistableBundle extras) {
        TelemetryUploadJobService.schedule(context, extras);
        List<JobInfo> jobs = context.getSystemService(JobScheduler.class).getAllPendingJobs();
        return jobs.get(jobs.size() - 1);
    }

    @Test
    public void scheduledJobPostsTheRecordsWithItsHeadersAndFinishes() throws Exception {
        JobInfo job = scheduleOne(extras("localhost", "api-key-1", "[{\"type\":\"userlocation\",\"ts\":1}]"));
        assertEquals(TelemetryUploadJobService.class.getName(), job.getService().getClassName());
        assertEquals(60000, job.getMinLatencyMillis());
        assertEquals(600000, job.getMaxExecutionDelayMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());

        ShadowJobService shadow = run(sdk, job);

        assertFalse(shadow.getIsRescheduleNeeded());
        assertEquals(1, backend.getCaptures().size());
        BackendServer.Posted posted = backend.getCaptures().get(0);
        assertEquals("/v1/telemetry/capture", posted.path);
        assertEquals("[{\"type\":\"userlocation\",\"ts\":1}]", posted.body);
        assertEquals("api-key-1", posted.header("x-api-key"));
        assertEquals("user-1", posted.header("X-User-Id"));
        assertEquals("host-app/1.0", posted.header("User-Agent"));
        assertEquals(Build.MODEL, posted.header("X-Device-Model"));
        assertEquals(SdkInfo.getSdkName(), posted.header("X-Fenrelio-SDK"));
        assertEquals("android-smart-1.21.0", posted.header("X-Fenrelio-SDK-Version"));
        assertTrue(Long.parseLong(posted.header("X-User-Timestamp")) > 0);
    }

    @Test
    public void jobsGetTheirOwnIdsSoASecondDoesNotReplaceTheFirst() {
        JobInfo first = scheduleOne(extras("localhost", "k", "[]"));
        JobInfo second = scheduleOne(extras("localhost", "k", "[]"));
        assertEquals(first.getId() + 1, second.getId());
        assertEquals(2, context.getSystemService(JobScheduler.class).getAllPendingJobs().size());
    }

    @Test
    public void refusedOrUnreachablePostAsksForARetry() throws Exception {
        // the back-end refuses a package without x-api-key
        assertTrue(run(sdk, scheduleOne(extras("localhost", "", "[{\"type\":\"x\"}]"))).getIsRescheduleNeeded());
        assertTrue(backend.getCaptures().isEmpty());

        // nothing listens there
        assertTrue(run(sdk, scheduleOne(extras("127.0.0.2", "k", "[{\"type\":\"x\"}]"))).getIsRescheduleNeeded());
    }

    @Test
    public void emptyDataFinishesWithoutPostOrRetry() throws Exception {
        ShadowJobService shadow = run(sdk, scheduleOne(extras("localhost", "k", "")));
        assertFalse(shadow.getIsRescheduleNeeded());
        assertTrue(backend.getCaptures().isEmpty());
    }
}
