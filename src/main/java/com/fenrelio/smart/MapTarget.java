/*
 * Receives feature data as a string, or an error message; reset does nothing unless overridden.
 */
package com.fenrelio.smart;

interface MapTarget {

    void onFeatures(String features);

    void onError(String message);

    default void reset() {

    }
}
