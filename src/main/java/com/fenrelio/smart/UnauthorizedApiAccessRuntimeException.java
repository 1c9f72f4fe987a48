/*
 * Unchecked exception that adds no state of its own; each of its four constructors passes its
 * message, cause or both straight to RuntimeException.
 */
package com.fenrelio.smart;

class UnauthorizedApiAccessRuntimeException extends RuntimeException {

    public UnauthorizedApiAccessRuntimeException() {
        super();
    }

    public UnauthorizedApiAccessRuntimeException(String message) {
        super(message);
    }

    public UnauthorizedApiAccessRuntimeException(Throwable cause) {
        super(cause);
    }

    public UnauthorizedApiAccessRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
