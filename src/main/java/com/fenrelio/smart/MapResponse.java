package com.fenrelio.smart;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * SUCCESS means only that the query completed; callers must still check whether a result exists.
 */
@StringDef({MapResponse.SUCCESS, MapResponse.OBJECT_NOT_FOUND, MapResponse.NETWORK_ERROR, MapResponse.NOT_SUPPORTED})
@Retention(RetentionPolicy.SOURCE)
public @interface MapResponse {
    /**
     * Operation was completed successfully, Success does not mean result item exists, just that query was successful
     */
    String SUCCESS = "SUCCESS";

    /**
     * Object was not found
     */
    String OBJECT_NOT_FOUND = "OBJECT_NOT_FOUND";

    /**
     * Network is not available
     */
    String NETWORK_ERROR = "NETWORK_ERROR";

    /**
     * Feature is not supported
     */
    String NOT_SUPPORTED = "NOT_SUPPORTED";
}
