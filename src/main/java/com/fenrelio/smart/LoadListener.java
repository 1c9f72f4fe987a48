/*
 * Load-status callbacks; implementers must supply onReady, and the rest default to no-ops.
 */
package com.fenrelio.smart;

interface LoadListener {

    void onReady();

    default void onLoadFailed(SdkLoadException error) {
    }

    default void onUnavailable() {
    }

    default void onRecovered() {
    }
}
