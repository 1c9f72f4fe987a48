/*
 * EngineHolder subclass whose initialize and stop hooks do nothing, while configure and release
 * pass the context (and config) straight to LiveSessionHolder.
 */
package com.fenrelio.smart;

import android.content.Context;

/**
 * Registers itself as the {@link EngineHolder} instance when the class is loaded.
 */
class DefaultTelemetryHandler extends EngineHolder {

    static {
        // Runs once, when the JVM initializes this class.
        EngineHolder.setInstance(new DefaultTelemetryHandler());
    }

    @Override
    protected void onInitialize(Context context) {
    }

    @Override
    protected void onStop() {
    }

    @Override
    protected void onConfigure(Context context, SdkConfig config) {
        LiveSessionHolder.configure(context, config);
    }

    @Override
    protected void onRelease(Context context) {
        LiveSessionHolder.release(context);
    }
}
