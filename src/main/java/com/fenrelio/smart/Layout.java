package com.fenrelio.smart;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describes marker layout, e.g. whether marker icon is placed above, below, on left or right of marker text
 */
@StringDef({Layout.TOP, Layout.BOTTOM, Layout.LEFT, Layout.RIGHT})
@Retention(RetentionPolicy.SOURCE)
public @interface Layout {
    /**
     * Marker
     * <pre>
     * ICON
     * text
     * </pre>
     */
    String TOP = "top";

    /**
     * Marker
     * <pre>
     * text
     * ICON
     * </pre>
     */
    String BOTTOM = "bottom";

    /**
     * Marker
     * <pre>
     * text ICON
     * </pre>
     */
    String LEFT = "left";

    /**
     * Marker
     * <pre>
     * ICON text
     * </pre>
     */
    String RIGHT = "right";
}
