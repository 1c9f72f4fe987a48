/*
 * String constants naming object sources, grouped in an annotation kept only in source code.
 */
package com.fenrelio.smart;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Object source identifiers.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface ObjectSource {
    String LIVE = "LIVE";
    String STATIC = "STATIC";
    String MARKER = "MARKER";
}
