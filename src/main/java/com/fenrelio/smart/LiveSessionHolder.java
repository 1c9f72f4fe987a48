/*
 * Holds one process-wide EngineCallback, which is either a LiveSessionClient or a disabled stub,
 * chosen by the SdkConfig debug flag each time configure runs. get returns whichever is current,
 * and release switches it off. The stub is assigned in the field initializer and configure always
 * assigns a non-null value, so get never returns null.
 */
package com.fenrelio.smart;

import android.content.Context;

class LiveSessionHolder {
    private static EngineCallback current = createDisabled();

    static void configure(Context context, final SdkConfig sdkConfig) {
        if (sdkConfig.isDebugEnabled()) {
            // The new client replaces whatever was current and is switched on at once.
            current = new LiveSessionClient(context, sdkConfig);
            current.onEnabledChanged(true);
        } else {
            current = createDisabled();
        }
    }

    public static EngineCallback get() {
        return current;
    }

    static void release(Context context) {
        // Release only switches the current callback off and keeps the object, so a later get
        // still returns it.
        current.onEnabledChanged(false);
    }

    private static EngineCallback createDisabled() {
        // On the stub, the request, result and status calls answer with an error message when a
        // listener or callback is given; the failure, retry and enable calls do nothing, and
        // isActive is always false.
        return new EngineCallback() {
            @Override
            public void onRequest(LiveConfig config, ReceiveSettings settings, EventListener listener) {
                if (listener != null) {
                    listener.onError("Live not enabled in SdkConfig");
                }
            }

            @Override
            public void onResult(EventListener listener) {
                if (listener != null) {
                    listener.onError("Live not enabled in SdkConfig");
                }
            }

            @Override
            public void onStatusChanged(ResultCallback callback) {
                if (callback != null) {
                    callback.onMessage("Live not enabled in SdkConfig");
                }
            }

            @Override
            public boolean isActive() {
                return false;
            }

            @Override
            public void onFailure(MapTarget target) {

            }

            @Override
            public void onEnabledChanged(boolean z) {

            }

            @Override
            public void onRetry(MapTarget target) {

            }
        };
    }
}
