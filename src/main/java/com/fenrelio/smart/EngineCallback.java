/*
 * Declares the callbacks an engine receives: a request carrying live config, receive settings and
 * a listener, retries and failures for a map target, status and enabled changes, results, and an
 * activity query.
 */
package com.fenrelio.smart;

interface EngineCallback {
    void onRequest(LiveConfig liveConfig, ReceiveSettings receiveSettings, EventListener eventListener);

    void onRetry(MapTarget mapTarget);

    void onStatusChanged(ResultCallback resultCallback);

    void onFailure(MapTarget mapTarget);

    void onResult(EventListener eventListener);

    void onEnabledChanged(boolean enabled);

    boolean isActive();
}
