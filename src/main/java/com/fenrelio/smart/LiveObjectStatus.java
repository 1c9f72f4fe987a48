package com.fenrelio.smart;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describes LiveObject status
 */
@StringDef({LiveObjectStatus.UNKNOWN, LiveObjectStatus.ALLOWED, LiveObjectStatus.FORBIDDEN, LiveObjectStatus.NEUTRAL})
@Retention(RetentionPolicy.SOURCE)
public @interface LiveObjectStatus {
    /**
     * Status is unknown, which means object might be allowed or forbidden
     */
    String UNKNOWN = "unknown";

    /**
     * Object is allowed to be in path
     */
    String ALLOWED = "allowed";

    /**
     * Object is forbidden to be in path
     */
    String FORBIDDEN = "forbidden";

    /**
     * Object is neutral, e.g. you don't want to enforce any specific path policies
     */
    String NEUTRAL = "neutral";
}
