/*
 * Forwards each lifecycle hook to FileServices (initialize, init, configure, stop and debug
 * toggle), while release does nothing. A static initializer registers the single private instance
 * as soon as the class is loaded.
 */
package com.fenrelio.smart;

import android.content.Context;

class SdkLifecycleBridge extends Telemetry {

    static {
        // Runs once, at class load; nothing outside this class can construct it.
        setInstance(new SdkLifecycleBridge());
    }

    private SdkLifecycleBridge() {
    }

    @Override
    protected void onInitialize(Context context) {
        FileServices.initServices(context);
    }

    @Override
    protected void onInit(Context context, SdkConfig config) {
        FileServices.setConfig(context, config);
    }

    @Override
    protected void onConfigure(Context context, SdkConfig config) {
        FileServices.start(context, config);
    }

    /**
     * onStop stops file services.
     */
    @Override
    protected void onStop() {
        FileServices.stop();
    }

    @Override
    protected void onEnabled(boolean enabled) {
        FileServices.setDebugMode(enabled);
    }

    @Override
    protected void onRelease(Context context) {
    }

}
