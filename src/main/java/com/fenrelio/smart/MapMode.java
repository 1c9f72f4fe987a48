package com.fenrelio.smart;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describes how Map is operating and what layout it has
 */
@StringDef({MapMode.MAP_ONLY, MapMode.STATIC, MapMode.USER_TASK, MapMode.SEARCH})
@Retention(RetentionPolicy.SOURCE)
public @interface MapMode {
    /**
     * Object search mode
     */
    String SEARCH = "SEARCH";

    /**
     * Navigation task
     */
    String USER_TASK = "USER_TASK";

    /**
     * Static map
     */
    String STATIC = "STATIC";

    /**
     * Map only mode
     */
    String MAP_ONLY = "MAP_ONLY";

}
