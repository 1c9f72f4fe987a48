/*
 * Periodically pulls beacon filter lists from the lists URI and hands matching recorded telemetry
 * to a job service for upload. start() sets a flag and posts a delayed task on the main looper;
 * that task runs an AsyncTask which flushes the recorder, fetches the lists, builds records and
 * schedules the job. onPostExecute posts the next cycle while running is still true, and stop()
 * clears the flag and any pending post. The client is reached through weak references from its
 * tasks.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends telemetry to server until told to stop.
 */
class TelemetryClient {

    /**
     * Content type used for JSON request bodies.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * One client shared by all instances, with 10-second connect, write and read timeouts.
     */
    private static final OkHttpClient HTTP_CLIENT;

    static {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(10, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(10, TimeUnit.SECONDS);
        clientBuilder.readTimeout(10, TimeUnit.SECONDS);
        clientBuilder.addNetworkInterceptor(new TrafficStatsInterceptor(103));
        HTTP_CLIENT = clientBuilder.build();
    }

    /**
     * Bound to the main looper, so the retry task and the running checks happen on the main
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private boolean running = false;

    /**
     * The application context is kept so a long-lived client does not hold the shorter-lived
     * context it was given.
     */
    private Context appContext;

    private TelemetryConfig config;

    private final TelemetryRecorder telemetryBuffer;

    TelemetryClient(Context context, TelemetryConfig config) {
        this.appContext = context.getApplicationContext();
        this.config = config;
        this.telemetryBuffer = new TelemetryRecorder();
    }

    private void startUpload() {
        TelemetryUploadTask telemetryUploadTask = new TelemetryUploadTask(this);
        telemetryUploadTask.execute();
    }

    /**
     * Removes one leading separator so the path can be split into segments, for example
     * "/v1/lists" becomes "v1/lists".
     */
    private static String stripLeadingSeparator(String path) {
        if (path.startsWith(File.separator)) {
            return path.substring(1);
        } else {
            return path;
        }
    }

    /**
     * Only scheme, host and path are taken from listsUri.
     */
    private HttpUrl buildServiceUrl() {
        return new HttpUrl.Builder().scheme(config.listsUri.getScheme()).host(config.listsUri.getHost())
                .addPathSegments(stripLeadingSeparator(config.listsUri.getPath())).build();
    }

    private static class TelemetryUploadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The thread is named after the task for the duration of the work and restored
            // afterwards.
            String oldName = Thread.currentThread().getName();
            Thread.currentThread().setName(toString());

            // If the client has already been collected, the cycle does nothing.
            TelemetryClient telemetryClient = owner.get();
            if (telemetryClient != null) {
                boolean hasData = telemetryClient.telemetryBuffer.flushTelemetry();

                if (hasData) {
                    fetchBeaconList(telemetryClient);
                } else {
                    Logger.write("[ TLMTR ]", "Telemetry has nothing to send");
                }
            }

            Thread.currentThread().setName(oldName);
            return null;
        }

        private final WeakReference<TelemetryClient> owner;

        private TelemetryUploadTask(TelemetryClient telemetryClient) {
            this.owner = new WeakReference<>(telemetryClient);
        }

        /**
         * Posts the data to the capture URL and returns whether the response was successful. The
         * response is closed on both outcomes, and IO failures are logged and return false.
         */
        private boolean sendPackage(TelemetryClient telemetryClient, JSONArray telemetryData, String debugInfo) throws UnsupportedEncodingException {
            HttpUrl url = telemetryClient.buildTelemetryUrl();
            Request request = telemetryClient.buildUploadRequest(url, telemetryData);

            try {
                Response response = HTTP_CLIENT.newCall(request).execute();

                if (response.isSuccessful()) {
                    Logger.write("[ TLMTR ]", "Telemetry package sent: " + url.toString() + ", " + debugInfo);
                    response.close();
                    return true;
                } else {
                    Logger.logError("failed to send Telemetry package: " + response);
                    response.close();
                    return false;
                }
            } catch (IOException e) {
                Logger.logError("failed to send Telemetry package: " + e.getMessage());
                return false;
            }
        }

        private void fetchBeaconList(TelemetryClient telemetryClient) {
            try {
                HttpUrl url = telemetryClient.buildServiceUrl();
                Request request = telemetryClient.buildRequest(url);

                Response response = HTTP_CLIENT.newCall(request).execute();
                if (response.isSuccessful()) {
                    // string() reads the whole body and closes the response.
                    String body = response.body().string();
                    processResponse(telemetryClient, body);
                } else {
                    Logger.logError("failed to fetch list: " + response);
                    // Failed responses are closed explicitly; errors are only logged, and the next
                    // cycle still follows from onPostExecute.
                    response.close();
                }
            } catch (IOException e) {
                Logger.logException(e);
            }
        }

        private void processResponse(TelemetryClient telemetryClient, String body) {
            try {
                JSONObject beaconLists = new JSONObject(body);
                // One timestamp is used both to collect records and as the trim cutoff, so only
                // records up to it are dropped after scheduling.
                long now = System.currentTimeMillis();
                JSONArray telemetryData = telemetryClient.telemetryBuffer.collectRecords(
                        now,
                        parseKnownBeacons(beaconLists),
                        parseUnknownBeacons(beaconLists));

                String debugInfo = serializeBeacons(telemetryData);
                boolean success = scheduleIfNotEmpty(telemetryClient, telemetryData, debugInfo);
                if (success) {
                    // Records are trimmed once the job has been scheduled, not after the upload
                    // finishes. On JSON errors nothing is trimmed.
                    telemetryClient.telemetryBuffer.trimBefore(now);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.logException(e);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Logger.logException(e);
            }
        }

        private static TelemetryRecorder.TelemetryFilter parseKnownBeacons(JSONObject beaconLists) {
            return parseBeaconSettings(beaconLists, "kb");
        }

        private static TelemetryRecorder.TelemetryFilter parseUnknownBeacons(JSONObject beaconLists) {
            return parseBeaconSettings(beaconLists, "ub");
        }

        /**
         * Defaults are an empty list, enabled=true and use_filter=true when the key or a field is
         * missing. For example, {"kb":{"beacons":["a","b"],"enabled":false}} gives [a, b],
         * disabled, with the filter on. A parse error keeps whatever was read so far.
         */
        private static TelemetryRecorder.TelemetryFilter parseBeaconSettings(JSONObject beaconLists, String beaconsKey) {
            ArrayList<String> knownBeaconList = new ArrayList<>();
            boolean knownUseFilter = true;
            boolean knownEnabled = true;
            if (beaconLists.has(beaconsKey)) {
                try {
                    JSONObject beaconSetting = beaconLists.getJSONObject(beaconsKey);
                    if (beaconSetting.has("beacons")) {
                        JSONArray beaconListArray = beaconSetting.getJSONArray("beacons");
                        for (int i = 0; i < beaconListArray.length(); i++) {
                            knownBeaconList.add(beaconListArray.getString(i));
                        }
                    }
                    knownEnabled = beaconSetting.optBoolean("enabled", true);
                    knownUseFilter = beaconSetting.optBoolean("use_filter", true);
                } catch (JSONException e) {
                    Logger.logException(e);
                    e.printStackTrace();
                }
            }
            return new TelemetryRecorder.TelemetryFilter(beaconsKey, knownBeaconList, knownEnabled, knownUseFilter);
        }

        /**
         * Builds a debug string such as "[type/beacon,type]" only when logging is enabled;
         * otherwise it returns "".
         */
        private static String serializeBeacons(JSONArray telemetryData) {
            if (!Logger.isEnabled()) {
                return "";
            }

            StringBuffer beaconInfo = new StringBuffer("[");
            for (int i = 0; i < telemetryData.length(); i++) {
                try {
                    JSONObject beaconData = telemetryData.getJSONObject(i);
                    beaconInfo.append(beaconData.getString("type"));
                    if (beaconData.has("beacon")) {
                        String beaconId = beaconData.getString("beacon");
                        beaconInfo.append(File.separator);
                        beaconInfo.append(beaconId);
                    }
                    if (i < telemetryData.length() - 1) {
                        beaconInfo.append(",");
                    }
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
            }
            beaconInfo.append("]");

            return beaconInfo.toString();
        }

        private boolean scheduleIfNotEmpty(final TelemetryClient telemetryClient, final JSONArray telemetryData, final String debugInfo) throws UnsupportedEncodingException {
            if (telemetryData.length() > 0) {
                scheduleJob(telemetryClient, telemetryData.toString(), debugInfo);
                return true;
            } else {
                Logger.write("[ TLMTR ]", "Telemetry has nothing to send");
                return false;
            }
        }

        /**
         * The job service receives the capture URI parts, API key, user id, user agent, serialized
         * payload and debug text as strings.
         */
        private void scheduleJob(final TelemetryClient telemetryClient, String serializedTelemetryData, String debugInfo) {
            PersistableBundle data = new PersistableBundle();
            data.putString("scheme", telemetryClient.config.captureUri.getScheme());
            data.putString("host", telemetryClient.config.captureUri.getHost());
            data.putString("path", stripLeadingSeparator(telemetryClient.config.captureUri.getPath()));
            data.putString("token", telemetryClient.config.apiKey);
            data.putString("id", telemetryClient.config.userId);
            data.putString("agent", NetworkUtils.describeApp(telemetryClient.appContext));
            data.putString("data", serializedTelemetryData);
            data.putString("debug", debugInfo);
            TelemetryUploadJobService.schedule(telemetryClient.appContext, data);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            TelemetryClient telemetryClient = owner.get();
            if (telemetryClient != null) {
                telemetryClient.scheduleNextUpload();
            }
        }
    }

    /**
     * A Runnable posted on the handler. The weak reference keeps a pending post from keeping the
     * client alive.
     */
    private static class TelemetryRetryTask implements Runnable {

        private WeakReference<TelemetryClient> owner;

        private TelemetryRetryTask(TelemetryClient telemetryClient) {
            this.owner = new WeakReference<>(telemetryClient);
        }

        @Override
        public void run() {
            TelemetryClient telemetryClient = owner.get();
            if (telemetryClient != null) {
                telemetryClient.startUpload();
            }
        }
    }

    private void scheduleNextUpload() {
        // Clears any pending post first, so at most one cycle is ever waiting. The interval is in
        // seconds, for example 30 becomes 30000 ms.
        handler.removeCallbacksAndMessages(null);
        if (running) {
            handler.postDelayed(new TelemetryRetryTask(this), config.transmissionInterval * 1000);
        }
    }

    /**
     * Sends the JSON body with a timestamp in milliseconds, API key, user id, device model, user
     * agent and SDK headers. The later post(body) sets the method, so the request is a POST.
     */
    private Request buildUploadRequest(HttpUrl url, JSONArray telemetryData) {
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, telemetryData.toString());

        return new Request.Builder()
                .get()
                .header("X-User-Timestamp", String.valueOf(System.currentTimeMillis()))
                .header("x-api-key", config.apiKey)
                .header("X-User-Id", config.userId)
                .header("X-Device-Model", Build.MODEL)
                .header("User-Agent", NetworkUtils.describeApp(appContext))
                .header("X-Fenrelio-SDK", SdkInfo.getSdkName())
                .header("X-Fenrelio-SDK-Version", SdkInfo.getSdkVersion())
                .post(body)
                .url(url)
                .build();
    }

    /**
     * A GET with only the API key and user agent headers.
     */
    private Request buildRequest(HttpUrl url) {
        return new Request.Builder()
                .get()
                .header("x-api-key", config.apiKey)
                .header("User-Agent", NetworkUtils.describeApp(appContext))
                .url(url)
                .get()
                .build();
    }

    /**
     * Built like buildServiceUrl, but from captureUri.
     */
    private HttpUrl buildTelemetryUrl() {
        return new HttpUrl.Builder()
                .scheme(config.captureUri.getScheme())
                .host(config.captureUri.getHost())
                .addPathSegments(stripLeadingSeparator(config.captureUri.getPath()))
                .build();
    }

    boolean isRunning() {
        return running;
    }

    /**
     * The first upload starts after one full interval. Calling start again only replaces the
     * pending post.
     */
    void start() {
        running = true;
        scheduleNextUpload();
    }

    /**
     * An AsyncTask already running still finishes, but its onPostExecute sees running=false and
     * does not reschedule.
     */
    void stop() {
        running = false;
        handler.removeCallbacksAndMessages(null);
    }
}
