package com.fenrelio.smart;

/**
 * Checked exception for a call that needs the SDK started.
 */
class SdkNotStartedException extends Exception {

    public SdkNotStartedException() {
        super("SDK not started");
    }
}
