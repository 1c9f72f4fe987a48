package com.fenrelio.smart;

/**
 * Switches for how the positioning engine treats its results.
 */
final class Config {

    private Config() {
    }

    /**
     * When true, computed positions keep only their encoded payload and the native coordinates
     * are not copied onto the location; they are always copied.
     */
    static boolean ignoreNativeLocationCoords() {
        return false;
    }
}
