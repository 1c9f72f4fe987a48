/*
 * Checked exception that carries a routing failure message, optionally with a cause.
 */
package com.fenrelio.smart;

final class RouteException extends Exception {
    public RouteException(String message) {
        super(message);
    }

    public RouteException(String message, Throwable th) {
        super(message, th);
    }
}
