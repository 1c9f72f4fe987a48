/*
 * Declares argument-free start and stop callbacks for implementers.
 */
package com.fenrelio.smart;

interface LifecycleListener {
    void onStart();
    void onStop();
}
