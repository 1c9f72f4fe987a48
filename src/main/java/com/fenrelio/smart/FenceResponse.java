package com.fenrelio.smart;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Constants for responses to geofence operations.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface FenceResponse {

    /**
     * The operation succeeded.
     */
    String SUCCESS = "SUCCESS";

    /**
     * The geofence could not be found.
     */
    String OBJECT_NOT_FOUND = "OBJECT_NOT_FOUND";

    /**
     * The provided geofence data was incomplete or incorrect.
     */
    String MALFORMED_DATA = "MALFORMED_DATA";
}
