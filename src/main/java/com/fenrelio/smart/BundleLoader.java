/*
 * Loader contract: initialize takes a context, a Target and a callback that reports completion,
 * warnings, errors, cancellation and the ready OfflineBundle.
 */
package com.fenrelio.smart;

import android.content.Context;

interface BundleLoader {
    interface LoadCallback {
        void onComplete();

        void onFinish();

        void onError(String message);

        void onCancel();

        void onWarning(String message);

        void onBundleReady(OfflineBundle bundle);
    }

    boolean uninstall();

    void initialize(Context context, Target bundleNameSource, LoadCallback callback);
}
