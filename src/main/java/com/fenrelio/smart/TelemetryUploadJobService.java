/*
 * Sends one telemetry payload per scheduled job. schedule queues a JobInfo with the caller's
 * extras, any network, a one-minute minimum delay and a ten-minute deadline; when the job starts,
 * upload reads scheme, host, path, token, user id, agent and data from those extras, builds a JSON
 * POST and sends it asynchronously on a shared OkHttp client. The callback then calls jobFinished,
 * asking for a retry on network failure or a non-2xx response.
 */
package com.fenrelio.smart;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class TelemetryUploadJobService extends JobService {

    private static final int ONE_MIN = 1000 * 60;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Next job id; starts at 100 and rises after each schedule call, so a pending job is not
     * replaced by a later one with the same id.
     */
    private static int id = 100;

    /**
     * Shared by every job: 10-second connect, write and read timeouts, plus a
     * TrafficStatsInterceptor built with 103.
     */
    private static final OkHttpClient DEFAULT_OK_HTTP_CLIENT;
    static {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(10, TimeUnit.SECONDS);
        builder.addNetworkInterceptor(new TrafficStatsInterceptor(103));

        DEFAULT_OK_HTTP_CLIENT = builder.build();
    }

    public static final String EXTRAS_DATA = "data";
    public static final String EXTRAS_HOST = "host";
    public static final String EXTRAS_SCHEME = "scheme";
    public static final String EXTRAS_PATH = "path";
    public static final String EXTRAS_ACCESS_TOKEN = "token";
    public static final String EXTRAS_USER_ID = "id";
    public static final String EXTRAS_USER_AGENT = "agent";
    public static final String EXTRAS_DEBUG = "debug";

    /**
     * EXTRAS_PATH may hold several slash-separated segments, since addPathSegments splits them; a
     * missing scheme or host makes the builder throw.
     */
    private static HttpUrl createCaptureHttpUrl(JobParameters params) {
        return new HttpUrl.Builder()
                .scheme(params.getExtras().getString(EXTRAS_SCHEME))
                .host(params.getExtras().getString(EXTRAS_HOST))
                .addPathSegments(params.getExtras().getString(EXTRAS_PATH))
                .build();
    }

    /**
     * post() after get() leaves the method as POST with the data as a JSON body; the timestamp
     * header is taken when the request is built, not when the job was scheduled.
     */
    private static Request createCaptureRequest(final JobParameters params, final HttpUrl url, final String data) {
        return new Request.Builder()
                .get()
                .header("X-User-Timestamp", String.valueOf(System.currentTimeMillis()))
                .header("x-api-key", params.getExtras().getString(EXTRAS_ACCESS_TOKEN))
                .header("X-User-Id", params.getExtras().getString(EXTRAS_USER_ID))
                .header("X-Device-Model", Build.MODEL)
                .header("User-Agent", params.getExtras().getString(EXTRAS_USER_AGENT))
                .header("X-Fenrelio-SDK", SdkInfo.getSdkName())
                .header("X-Fenrelio-SDK-Version", SdkInfo.getSdkVersion())
                .post(RequestBody.create(JSON, data))
                .url(url)
                .build();

    }

    private void upload(final JobParameters params) {
        final String data = params.getExtras().getString(EXTRAS_DATA);
        final String debug = params.getExtras().getString(EXTRAS_DEBUG);
        // An empty payload finishes the job at once with no retry and no request.
        if (data.length() > 0) {
            final HttpUrl url = createCaptureHttpUrl(params);
            final Request request = createCaptureRequest(params, url, data);
            DEFAULT_OK_HTTP_CLIENT.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.logError("failed to send Telemetry package: " + e.getMessage());
                    // true asks JobScheduler to reschedule the job with backoff.
                    jobFinished(params, true);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {
                        Logger.write("[ TLMTR ]", "Telemetry package sent: " + url.toString() + ", " + debug);
                        // The response is closed before jobFinished in both branches so its
                        // connection is released.
                        response.close();
                        jobFinished(params, false);
                    } else {
                        Logger.logError("failed to send Telemetry package: " + response);
                        response.close();
                        jobFinished(params, true);
                    }
                }
            });
        } else {
            Logger.write("[ TLMTR ]","Telemetry has no data to send");
            jobFinished(params, false);
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        upload(params);
        // true tells the system the work continues on the OkHttp callback thread; the job stays
        // held until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks for the job to be rescheduled if the system stops it before
        // jobFinished.
        return true;
    }

    public static void schedule(final Context context, PersistableBundle extra) {
        ComponentName componentName = new ComponentName(context, TelemetryUploadJobService.class);
        schedule(context,
                new JobInfo.Builder(id, componentName)
                .setExtras(extra)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setRequiresDeviceIdle(false)
                .setRequiresCharging(false)
                .setMinimumLatency(ONE_MIN)
                .setOverrideDeadline(ONE_MIN * 10));
        id++;
    }
    private static void schedule(Context context, JobInfo.Builder builder) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo info = builder.build();
        // A rejected job is only logged; the caller gets no signal either way.
        if (scheduler.schedule(info) == JobScheduler.RESULT_SUCCESS) {
            Logger.write("[ TLMTR ]", "scheduled: " + info);
        } else {
            Logger.logError("NOT scheduled: " + info);
        }
    }
}
