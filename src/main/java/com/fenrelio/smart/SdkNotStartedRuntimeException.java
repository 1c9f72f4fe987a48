package com.fenrelio.smart;

/**
 * Unchecked exception for a call that needs the SDK started, e.g. SdkConfig.getInstance().
 */
class SdkNotStartedRuntimeException extends RuntimeException {

    public SdkNotStartedRuntimeException() {
        super("SDK not started");
    }
}
