/*
 * Installs itself as the PlatformProvider when the class loads and passes the provider's lifecycle
 * calls on to SearchManager.
 */
package com.fenrelio.smart;

import android.content.Context;

/**
 * @suppress
 */
class ServiceCallbacks extends PlatformProvider {
    static {
        PlatformProvider.setInstance(new ServiceCallbacks());
    }

    private ServiceCallbacks() {
    }

    /**
     * Each lifecycle hook hands the work to SearchManager; onStop does nothing.
     */
    @Override
    protected void onInitialize(Context context) {
        SearchManager.initProvider(context);
    }

    @Override
    protected void initialize(Context context, SdkConfig config) {
        SearchManager.configure(context, config);
    }

    @Override
    protected void onConfigure(Context context, SdkConfig config) {
        // Configuration runs before activation, so SearchManager is set up with this config before
        // it starts.
        initialize(context, config);
        SearchManager.activate();
    }

    @Override
    protected void onRelease(Context context) {
        SearchManager.deactivate();
    }

    @Override
    protected void onStop() {
    }
}
