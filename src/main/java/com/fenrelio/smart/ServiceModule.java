/*
 * Base for SDK services. The pause, resume and network hooks default to no-ops, while initialize,
 * configure, stop and release must be implemented, even if empty.
 */
package com.fenrelio.smart;

import android.content.Context;

abstract class ServiceModule {
    protected void onPause() {
    }

    protected void onResume() {
    }

    protected void onNetworkAvailable() {
    }

    protected void onNetworkLost() {
    }

    protected abstract void onInitialize(Context context);

    protected abstract void onStop();

    protected abstract void onConfigure(Context context, SdkConfig config);

    protected abstract void onRelease(Context context);
}
