/*
 * Holds two process-wide objects in static fields: a DirectionsCache created by initEngine and
 * released by shutdown, and an ObjectKeyResolver set from elsewhere. resetIfNotConfigured asks the
 * engine to check for an update only when the config names no offline bundle, so initEngine must
 * have run first.
 */
package com.fenrelio.smart;

import android.content.Context;

class ServiceHolder {
    private static ObjectKeyResolver dataProvider;
    private static DirectionsCache engine;

    static void initEngine(Context context) {
        engine = new DirectionsCache();
    }

    static ObjectKeyResolver getDataProvider() {
        return dataProvider;
    }

    public static DirectionsCache getEngine() {
        return engine;
    }

    static void resetIfNotConfigured(Context context, final SdkConfig config) {
        if (!isConfigured(config)) {
            // engine is dereferenced without a check here, so it must already exist.
            engine.checkUpdate();
        }
    }

    private static boolean isConfigured(final SdkConfig config) {
        return config.getSearchHint() != null || config.isSheetExpanded();
    }

    static void setDataProvider(ObjectKeyResolver provider) {
        dataProvider = provider;
    }

    static void shutdown() {
        if (engine != null) {
            engine.release();
        }
        // Cleared after release, so getEngine returns null until initEngine runs again.
        engine = null;
    }

}
