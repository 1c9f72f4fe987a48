package com.fenrelio.smart;

import android.content.Context;

/**
 * Its static block installs it as the DispatcherHolder instance when the class is loaded, so it
 * only takes effect once something loads it.
 */
class ModuleRegistration extends DispatcherHolder
{
    static {
        DispatcherHolder.setInstance(new ModuleRegistration());
    }

    @Override
    protected void dispatchEvent(ObjectKeyResolver event) {
        ServiceHolder.setDataProvider(event);
    }

    @Override
    protected void onInitialize(Context context) {
        ServiceHolder.initEngine(context);
    }

    @Override
    protected void onConfigure(Context context, SdkConfig config) {
        ServiceHolder.resetIfNotConfigured(context, config);
    }

    @Override
    protected void onRelease(Context context) {
    }

    @Override
    protected void onStop() {
        ServiceHolder.shutdown();
    }
}
