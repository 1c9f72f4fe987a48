package com.fenrelio.smart;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * String constants naming which screen is visible. Source retention means the annotation serves
 * only as a compile-time marker.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface ViewStatus {
    /**
     * The search view is visible on the screen
     */
    String SEARCH_VIEW = "SEARCH_VIEW";
    /**
     * The card view is visible on the screen
     */
    String CARD_VIEW = "CARD_VIEW";
    /**
     * Navigation view is visible on the screen
     */
    String NAVIGATION_VIEW = "NAVIGATION_VIEW";
    /**
     * An error view is visible on the screen
     */
    String ERROR_VIEW = "ERROR_VIEW";
    /**
     * The settings view is visible on the screen
     */
    String SETTINGS_VIEW = "SETTINGS_VIEW";
    /**
     * Only a map is visible on the screen
     */
    String MAP_ONLY = "MAP_ONLY";
    /**
     * Invalid status.
     */
    String INVALID = "INVALID";
}
