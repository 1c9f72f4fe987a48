/*
 * Every callback defaults to a no-op, so implementers override only what they need.
 */
package com.fenrelio.smart;

interface EventListener {

    default void onReady() {
    }

    default void onError(String s) {
    }

    default void onFinished() {
    }
}
