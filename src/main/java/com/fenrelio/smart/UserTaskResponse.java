package com.fenrelio.smart;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * String constants describing the state of a user task. With source retention, the annotation
 * serves only as a compile-time marker.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface UserTaskResponse {
    /**
     * An error occurred
     */
    String ERROR = "ERROR";
    /**
     * This task has started.
     */
    String STARTED = "STARTED";
    /**
     * This task type is not supported
     */
    String UNSUPPORTED = "UNSUPPORTED";
    /**
     * This task was cancelled.
     */
    String CANCELLED = "CANCELLED";
    /**
     * This task has been completed
     */
    String COMPLETED = "COMPLETED";
    /**
     * Service was busy
     */
    String BUSY = "BUSY";
}
