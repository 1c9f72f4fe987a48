/*
 * Connects the SDK to a live feature service: it logs in with a LiveConfig, polls feature
 * collections on a main-looper Handler, filters them and passes the JSON to registered MapTarget
 * listeners, and while logged in it forwards positions from the secondary engine to the service.
 * onRequest stores the session and receive options and sends the login; on success startUpdates
 * begins polling and onLoginSuccess reads the session id and timing values, starts the background
 * service and posts location setup. LiveUpdateTask then requests group data when a session is set,
 * or all data otherwise, and reschedules itself. Position replies saying the session expired
 * trigger up to two re-logins and then a logout. The fields session, receiveOptions and sessionId
 * are written here and read again inside network callbacks.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the interface for Live Features service.
 */
class LiveSessionClient implements EngineCallback {

    /**
     * Holds the client only weakly, so poll posts queued on the main-looper handler do not keep it
     * alive; once the client is collected, run does nothing and stops rescheduling.
     */
    private static class LiveUpdateTask implements Runnable {

        private final WeakReference<LiveSessionClient> clientRef;

        private LiveUpdateTask(LiveSessionClient client) {
            clientRef = new WeakReference<>(client);
        }

        @Override public void run() {
            if (clientRef.get() != null) {
                if (clientRef.get().session != null) {
                    clientRef.get().sendUpdateRequest(clientRef.get().session, clientRef.get().receiveOptions);
                } else {
                    clientRef.get().fetchFeatures();
                }
                // Reschedules after mapUpdateMs, so the loop keeps running until stopUpdates
                // removes every callback from the handler.
                clientRef.get().schedulePoll(false);
            }
        }
    }

    private final Context context;
    /**
     * Copy-on-write set: the loops in posted runnables go over a snapshot, so adding or removing
     * listeners meanwhile is allowed, and a target added twice is kept once.
     */
    private final Set<MapTarget> listeners = new CopyOnWriteArraySet<>();
    /**
     * Bound to the main looper, so polling, listener callbacks and location setup all run on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LiveUpdateTask pollTask;
    private final LiveApiClient requestService;
    private final SdkConfig settings;
    /**
     * Taken from config.getCacheSize(); logout puts mapUpdateMs back to this value after login
     * replaced it with the server's clientMapUpdateMs.
     */
    private final int defaultMapUpdateMs;

    /**
     * Gates notifyFeatures and notifyError, so results that arrive after stopUpdates are dropped
     * rather than delivered.
     */
    private boolean updatesActive = false;
    private String sessionId;
    private LiveConfig session = null;
    private ReceiveSettings receiveOptions = null;
    private int mapUpdateMs;
    private int keepAliveMs;
    private int locationIntervalMs;
    /**
     * Counts consecutive "session expired" position replies; any reply without an error puts it
     * back to 0.
     */
    private int retryCount = 0;
    /**
     * Stays 0 until the first position is sent; the keep-alive check in onStop treats 0 as "never
     * sent".
     */
    private long lastLocationTime;
    private LocationCallback locationListener;

    /**
     * Creates a new client.
     *
     * @param context application context
     * @param config  SDK configuration
     */
    LiveSessionClient(Context context, SdkConfig config) {
        this.context = context.getApplicationContext();
        settings = config;
        pollTask = new LiveUpdateTask(this);
        defaultMapUpdateMs = config.getCacheSize();
        mapUpdateMs = defaultMapUpdateMs;
        requestService = new LiveApiClient(config);
    }

    /**
     * Stops all background activity related to live updates.
     */
    private void stopUpdates() {
        // Does nothing if already stopped. Removing all callbacks and messages clears the pending
        // poll and any not-yet-delivered posts on this handler, such as feature or error
        // notifications.
        if (updatesActive) {
            Logger.write("[L I V E]", "updates stopped");
            handler.removeCallbacksAndMessages(null);
            updatesActive = false;
        }
    }

    /**
     * Uses the body's "error" field as the message; if the body is not JSON or lacks that field,
     * the JSONException itself is reported instead.
     */
    private void handleErrorResponse(String json) {
        try {
            JSONObject responseJson = new JSONObject(json);
            notifyError(new Exception(responseJson.getString("error")));
        } catch (JSONException jsonExc) {
            notifyError(jsonExc);
        }
    }

    /**
     * Used by the poll loop when no session is set; the reply is filtered with whatever session
     * and options the fields hold when it arrives.
     */
    private void fetchFeatures() {
        requestService.fetchAllData(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleResponse(response);
            }
        });
    }

    /**
     * Keeps copies of the session and options because onResult clears the fields. Both outcomes of
     * the logout, including the immediate "already logged out" error, start a new login with those
     * copies and no listener.
     */
    private void relogin() {
        final LiveConfig currentSession = session;
        final ReceiveSettings currentOptions = receiveOptions;
        onResult(new EventListener() {
            @Override
            public void onError(String message) {
                onRequest(currentSession, currentOptions, null);
            }

            @Override
            public void onFinished() {
                onRequest(currentSession, currentOptions, null);
            }
        });
    }

    /**
     * Sent only while a session id exists; the reply body is only logged.
     */
    private void sendKeepAlive() {
        if (sessionId != null) {
            requestService.keepAlive(session, sessionId, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.logExceptionWithMessage("failed to send Keep-alive data", e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Logger.write("[L I V E]", response.body().string());
                }
            });
        } else {
            Logger.logError("No Live session!");
        }
    }

    /**
     * The first poll runs after 500 ms instead of the full map update interval; calling this again
     * while active does nothing.
     */
    private void startUpdates() {
        if (!updatesActive) {
            Logger.write("[L I V E]", "updates started");
            schedulePoll(true);
            updatesActive = true;
        }
    }

    /**
     * Restarts only when at least one listener is registered, and restarts location reporting only
     * if a location listener was created earlier and a session is still set, using the intervals
     * from the last login.
     */
    private void resumeUpdates() {
        if (!listeners.isEmpty()) {
            startUpdates();
            if (locationListener != null && session != null) {
                SdkController.startBackgroundService(context, settings, true);
                startLocationUpdates(locationIntervalMs, keepAliveMs);
            }
        }
    }

    /**
     * Trace for repeated expiry replies: with retryCount 0 it logs "Retry 1/3", sets the counter
     * to 1 and logs in again; the second gives 2 and another re-login; the third finds 2, which is
     * not below 2, and logs out through onResult(null). So at most two automatic re-logins happen.
     */
    private void handleLocationResponse(String json) {
        try {
            JSONObject responseJson = new JSONObject(json);
            if (responseJson.has("error")) {
                String responseText = responseJson.getString("error");
                // Only this exact text counts as expiry; any other error text is logged and leaves
                // retryCount unchanged.
                if (responseText.compareTo("Your session has expired. Please login.") == 0) {
                    Logger.logError(responseText + " Retry " + (retryCount+1) + File.separator + "3");
                    if (retryCount < 2) {
                        retryCount++;
                        relogin();
                    } else {
                        Logger.logError("Automatic re-login failed. Check your LiveOptions id and password. Logging out.");
                        onResult(null);
                    }
                } else {
                    Logger.logError("Unhandled error from Fenrelio Live: " + responseText);
                }
            } else {
                retryCount = 0;
            }
        } catch (JSONException jsonExc) {
            Logger.logException(jsonExc);
        }
    }

    /**
     * Builds one OccupancyInfo for each feature whose properties contain both "parentRef" and
     * "occupancy", and skips the rest. An empty array gives an empty list; a missing "features"
     * array or "properties" object throws.
     */
    private static List<OccupancyInfo> parseFeatures(String body) throws JSONException {
        List<OccupancyInfo> items = new ArrayList<>();
        JSONObject featureCollection = new JSONObject(body);
        JSONArray features = featureCollection.getJSONArray("features");
        for (int i = 0; i < features.length(); i++) {
            JSONObject feature = features.getJSONObject(i);
            JSONObject properties = feature.getJSONObject("properties");
            if (properties.has("parentRef") && properties.has("occupancy")) {
                String id = properties.getString("parentRef");
                String occupancy = properties.getString("occupancy");
                items.add(new OccupancyInfo(id, occupancy));
            }
        }
        return items;
    }

    /**
     * Stops polling and detaches the location listener from every engine, but keeps the session,
     * so resumeUpdates can start again later. The background service is called with false only if
     * location reporting was set up, and every listener is told to reset.
     */
    private void stopClient() {
        stopUpdates();
        unregisterLocationListeners();
        if (locationListener != null && session != null) {
            SdkController.startBackgroundService(context, settings, false);
        }
        for (MapTarget listener : listeners) {
            listener.reset();
        }
    }

    /**
     * The active check happens before posting, so features that arrive after a stop never reach
     * listeners; when active, delivery is on the main thread.
     */
    private void notifyFeatures(final String features) {
        if (updatesActive) {
            handler.post(() -> {
                for (MapTarget target : listeners) {
                    target.onFeatures(features);
                }
            });
        }
    }

    /**
     * Passes the current listener, which may be null, to every engine, not only the secondary
     * engine it was attached to.
     */
    private void unregisterLocationListeners() {
        for (IndoorController engine : SdkController.getAllEngines()) {
            engine.removeListener(locationListener);
        }
    }

    /**
     * Reads the session id and three timing values from the login reply; the new mapUpdateMs
     * applies from the next reschedule. Location setup is posted before onReady, so on the main
     * thread the updates start before the caller is told it is ready. A reply without these fields
     * is reported through loginFailed.
     */
    private void onLoginSuccess(final EventListener listener, String body) {
        try {
            JSONObject responseJson = new JSONObject(body);
            sessionId = responseJson.getString("session");
            JSONObject timeParams = responseJson.getJSONObject("timeConfig");
            mapUpdateMs = timeParams.getInt("clientMapUpdateMs");
            keepAliveMs = timeParams.getInt("clientKeepAliveDurationMs");
            locationIntervalMs = timeParams.getInt("clientLocationUpdateMs");
            Logger.write("[L I V E]", "login successful");
            SdkController.startBackgroundService(context, settings, true);
            handler.post(() -> {
                startLocationUpdates(locationIntervalMs, keepAliveMs);
            });
            if (listener != null) {
                handler.post(listener::onReady);
            }
        } catch (JSONException jsonException) {
            loginFailed(listener, "Malformed JSON: " + body);
        }
    }

    /**
     * Removing the pending task first keeps at most one poll queued; async uses a fixed 500 ms
     * delay, otherwise the current mapUpdateMs.
     */
    private void schedulePoll(boolean async) {
        handler.removeCallbacks(pollTask);
        if (async) {
            handler.postDelayed(pollTask, 500);
        } else {
            handler.postDelayed(pollTask, mapUpdateMs);
        }
    }

    @Override
    public void onEnabledChanged(boolean value) {
        if (value) {
            resumeUpdates();
        } else {
            // Disabling keeps the session and listeners so that re-enabling can resume.
            stopClient();
        }
    }

    /**
     * Removes the target and stops polling when it was the last one; location reporting is left
     * running.
     */
    @Override
    public void onRetry(MapTarget target) {
        listeners.remove(target);
        if (listeners.isEmpty()) {
            stopUpdates();
        }
    }

    /**
     * Adds the target and starts polling if it is not already running.
     */
    @Override
    public void onFailure(MapTarget target) {
        listeners.add(target);
        startUpdates();
    }

    /**
     * Any body that contains the text "error" anywhere is treated as an error reply. If filtering
     * fails, the unfiltered body is still passed to listeners.
     */
    private void handleResponse(Response response) throws IOException{
        String body = response.body().string();
        if (!body.contains("error")) {
            try {
                body = filterFeatures(session, receiveOptions, body);
            } catch (JSONException e) {
                Logger.logException(e);
            }
            notifyFeatures(body);
        } else {
            handleErrorResponse(body);
        }
    }

    private void notifyError(Exception e) {
        Logger.logException(e);
        if (updatesActive) {
            handler.post(() -> {
                for (MapTarget target : listeners) {
                    target.onError(e.getMessage());
                }
            });
        }
    }

    /**
     * Rules per feature: with no receive options, a "person" subType is dropped; a feature whose
     * "id" equals the session's user id is dropped unless the options ask to show this device;
     * with no session, every remaining feature is kept. For features [A person, B id "me", C], no
     * options and user "me", the result holds only C. Only "type" and "features" are written to
     * the output, so other top-level keys are lost.
     */
    private static String filterFeatures(LiveConfig session, ReceiveSettings receiveOptions, String responseData) throws JSONException {
        JSONArray filteredArray = new JSONArray();
        JSONObject json = new JSONObject(responseData);
        JSONArray features = json.optJSONArray("features");
        if (features != null) {
            for (int i = 0; i < features.length(); i++) {
                JSONObject element = features.getJSONObject(i);
                JSONObject properties = element.getJSONObject("properties");
                // without receive options, features of subType "person" are skipped
                String extProp = "subType";
                String type = properties.optString(extProp, null);
                if (receiveOptions == null && type != null && type.compareTo("person") == 0) {
                    continue;
                }
                String userId = element.getString("id");
                // Every kept feature must have an "id"; if one lacks it, getString throws and the
                // whole filter fails.
                if ((receiveOptions != null && receiveOptions.isShowThisDevice()) || session == null || !userId.equals(session.getUserId())) {
                    filteredArray.put(element);
                }
            }
        } else {
            throw new JSONException("Response did not contain required featureCollection!");
        }
        JSONObject sendOnly = new JSONObject();
        sendOnly.put("type", "FeatureCollection");
        sendOnly.put("features", filteredArray);
        return sendOnly.toString();
    }

    /**
     * The parameters shadow the fields, so the callback filters with the values captured when the
     * request was sent, and the null check at 481 tests the captured session, not the current
     * field.
     */
    private void sendUpdateRequest(LiveConfig session, ReceiveSettings receiveOptions) {
        String[] groups = null;
        if (receiveOptions != null) {
            groups = receiveOptions.getGroups();
        }
        requestService.fetchGroupData(session, groups, new okhttp3.Callback() {
            @Override public void onFailure(Call call, IOException e) {
                notifyError(e);
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                if (session != null) {
                    String body = response.body().string();
                    if (!body.contains("error")) {
                        try {
                            String filtered = filterFeatures(session, receiveOptions, body);
                            notifyFeatures(filtered);
                        } catch (JSONException je) {
                            notifyError(je);
                        }
                    } else {
                        handleErrorResponse(body);
                    }
                }
            }
        });
    }

    /**
     * Stores session and options before sending, so polling and filtering use them at once. On
     * success startUpdates runs before the reply is parsed, so polling begins even with no
     * listeners registered; a body containing "error" goes to loginFailed.
     */
    @Override
    public void onRequest(LiveConfig options, final ReceiveSettings receiveOptions, final EventListener listener) {
        Logger.write("[L I V E]", "login");
        Logger.write("[L I V E]", "... transmit: " + options);
        Logger.write("[L I V E]", "... receive: " + receiveOptions);
        this.session = options;
        this.receiveOptions = receiveOptions;
        requestService.login(options, new okhttp3.Callback() {
            @Override public void onFailure(Call call, IOException e) {
                Logger.logException(e);
                loginFailed(listener, e.getMessage());
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (body.contains("error")) {
                    loginFailed(listener, body);
                } else {
                    startUpdates();
                    onLoginSuccess(listener, body);
                }
            }
        });
    }

    /**
     * Clears the session fields before the logout request is sent, so isActive turns false at once
     * and later positions are not sent. Polling is not stopped here; the poll task then falls back
     * to fetching all features, since the session is null.
     */
    @Override
    public void onResult(final EventListener listener) {
        if (session != null) {
            Logger.write("[L I V E]", "logout: " + session);
            mapUpdateMs = defaultMapUpdateMs; /** restore config to default */
            LiveConfig currentOptions = session;
            session = null;
            receiveOptions = null;
            sessionId = null;
            unregisterLocationListeners();
            SdkController.startBackgroundService(context, settings, false);
            requestService.logout(currentOptions, new okhttp3.Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    Logger.logException(e);
                    if (listener != null) {
                        handler.post(() -> {
                            listener.onError("logout failed: " + e.getMessage());
                        });
                    }
                }

                @Override public void onResponse(Call call, Response response) throws IOException {
                    Logger.write("[L I V E]", response.body().string());
                    if (listener != null) {
                        handler.post(listener::onFinished);
                    }
                }
            });
        } else {
            if (listener != null) {
                // Unlike the other outcomes, this error is called at once on the caller's thread,
                // not posted to the handler.
                listener.onError("already logged out");
            }
        }
    }

    /**
     * Detaches the location listener but leaves the session and receive options set by onRequest
     * in place.
     */
    private void loginFailed(final EventListener listener, String errorMessage) {
        Logger.write("[L I V E]", "login failed: " + errorMessage);
        unregisterLocationListeners();
        if (listener != null) {
            handler.post(() -> listener.onError(errorMessage));
        }
    }

    /**
     * Depends only on the session id, which is set by a parsed login reply and cleared by logout.
     */
    @Override
    public boolean isActive() {
        return sessionId != null;
    }

    /**
     * Replaces any earlier listener. If no request is built, the wrapped listener is still stored
     * but is attached to no engine.
     */
    private void startLocationUpdates(int intervalMillis, int keepAliveMs) {
        if (locationListener != null) {
            unregisterLocationListeners();
        }
        LocationCallback rawLocationListener = createLocationListener(keepAliveMs);
        locationListener = GeoCodec.getInstance().transform(rawLocationListener);
        LocationRequestOptions request = createRequest(settings, intervalMillis);
        if (request != null) {
            SdkController.getSecondaryEngine().attach(request, locationListener);
        }
    }

    /**
     * Debug mode takes precedence over verbose logging; with neither set it returns null, so
     * positions are not sent to the service.
     */
    private static LocationRequestOptions createRequest(SdkConfig config, int intervalMillis) {
        if (config.isDebugMode()) {
            return buildRequest(config, 100, intervalMillis);
        } else if (config.isVerboseLogging()){
            return buildRequest(config, 200, intervalMillis);
        }
        return null;
    }

    /**
     * The number of updates comes from config.getMaxRetries(), and the server's interval is used
     * only as the fastest interval.
     */
    private static LocationRequestOptions buildRequest(SdkConfig config, int priority, int interval) {
        LocationRequestOptions options = new LocationRequestOptions().setPriority(priority);
        options.setNumUpdates(config.getMaxRetries());
        options.setFastestInterval((long) interval);
        return options;
    }

    /**
     * onStop sends a keep-alive only if a position was sent within keepAliveMs: with keepAliveMs
     * 30000 and the last send 10 s ago it sends, and if nothing was ever sent it does nothing.
     */
    private LocationCallback createLocationListener(int keepAliveMs) {
        LocationCallback listener = new LocationCallback() {
            @Override
            public void onStop() {
                if (lastLocationTime != 0 && System.currentTimeMillis() - lastLocationTime < keepAliveMs) {
                    sendKeepAlive();
                }
            }

            @Override
            public void onLocationChanged(SteerLocation steerLocation) {
                if (sessionId != null) {
                    lastLocationTime = System.currentTimeMillis();
                    // Reads the session field at send time, so positions sent after a re-login use
                    // the new config.
                    requestService.sendPosition(session, sessionId, steerLocation, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Logger.logExceptionWithMessage("failed to send location data to Live", e);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String body = response.body().string();
                            handleLocationResponse(body);
                        }
                    });
                } else {
                    Logger.logError("No Live session!");
                }
            }
        };
        return listener;
    }

    /**
     * One-shot query that does not depend on updatesActive or on registered listeners; parsed
     * occupancy data or the error message go to the callback on the main thread.
     */
    @Override
    public void onStatusChanged(ResultCallback callback) {
        requestService.fetchAllData(new okhttp3.Callback() {
            @Override public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    handler.post(() -> {
                        handler.post(() -> {
                            callback.onMessage(e.getMessage());
                        });
                    });
                }
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                try {
                    List<OccupancyInfo> data = parseFeatures(body);
                    if (callback != null) {
                        handler.post(() -> {
                            callback.onResults(data);
                        });
                    }
                } catch (JSONException je) {
                    Logger.logException(je);
                    if (callback != null) {
                        handler.post(() -> {
                            callback.onMessage(je.getMessage());
                        });
                    }
                }
            }
        });
    }
}
