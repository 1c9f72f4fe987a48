package com.fenrelio.smart;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscribes to and unsubscribes from the live session through {@link LiveSessionHolder} and
 * passes incoming live messages on to its dispatcher.
 * Subscribers can {@link #addChannel(FeatureListener)} to listen to message events.
 */
class LiveSubscriber implements MapTarget {

    private final LiveListener listener;
    private FeatureCollection2 dispatcher = new FeatureCollection2();

    LiveSubscriber(@NonNull LiveListener listener) {
        this.listener = listener;
    }

    void subscribe() {
        LiveSessionHolder.get().onFailure(this);
    }

    void unsubscribe() {
        LiveSessionHolder.get().onRetry(this);
    }

    /**
     * Clears the dispatcher's state each time the live session opens, so features from an earlier
     * connection do not carry over.
     */
    @Override
    public void reset() {
        dispatcher.clear();
        listener.onStatus("live");
    }

    /**
     * Errors are ignored here; the status listener is told only about opening.
     */
    @Override
    public void onError(String error) { }

    /**
     * setListener replaces the dispatcher's listener, so only the last channel added receives
     * events.
     */
    void addChannel(FeatureListener channel) {
        dispatcher.setListener(channel);
    }

    @Override
    public void onFeatures(String data) {
        try {
            JSONObject json = dispatcher.parseFeatures(data);
            // The listener can veto delivery; it sees the parsed JSON re-serialized, not the raw
            // data.
            if (listener.shouldDeliver("live", json.toString())) {
                dispatcher.update(json);
            }
        } catch (JSONException | NullPointerException e) {
            Logger.logExceptionWithMessage("live receiver", e);
        }
    }

    void dispatch(@Nullable String data, @Nullable String title, @Nullable String message) {
        dispatcher.setFeatureTitle(data, title, message);
    }

    interface LiveListener {

        /** When called, do not propagate the event if {@code false} is returned. */
        boolean shouldDeliver(@NonNull String channel, @NonNull String message);

        void onStatus(@NonNull String status);
    }
}
