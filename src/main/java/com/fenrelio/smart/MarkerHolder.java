/*
 * Holds one MarkerOptions value and reports it through its getter and as the opts= part of its
 * toString text.
 */
package com.fenrelio.smart;

/**
 * Value object wrapping marker options.
 */
final class MarkerHolder {

    private MarkerOptions options;

    public MarkerOptions getOptions() {
        return options;
    }

    @Override
    public String toString() {
        return SdkUtils.describeObject(this,
            "opts=" + options
        );
    }
}
