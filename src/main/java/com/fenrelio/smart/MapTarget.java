package com.fenrelio.smart;

/**
 * Callers may leave reset unimplemented; the default does nothing.
 */
interface MapTarget {

    void setTitle(String title);

    void setSubtitle(String subTitle);

    default void reset() {

    }
}
