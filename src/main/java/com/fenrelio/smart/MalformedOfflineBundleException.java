/*
 * A checked exception whose four constructors pass an optional message and cause straight to
 * Exception, so callers must catch or declare it.
 */
package com.fenrelio.smart;

class MalformedOfflineBundleException extends Exception {
    public MalformedOfflineBundleException() {
    }

    public MalformedOfflineBundleException(String s) {
        super(s);
    }

    public MalformedOfflineBundleException(Throwable throwable) {
        super(throwable);
    }

    public MalformedOfflineBundleException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
