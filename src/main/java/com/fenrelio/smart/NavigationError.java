/*
 * String codes for navigation failures, grouped in an annotation that is kept only in source code.
 */
package com.fenrelio.smart;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Error codes for navigation failures.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface NavigationError {

    String ROUTE_NOT_FOUND = "ROUTE_NOT_FOUND";
    String POI_NOT_FOUND = "POI_NOT_FOUND";
    String USER_LOCATION_NOT_FOUND = "USER_LOCATION_NOT_FOUND";

}
