package com.fenrelio.smart;

/**
 * Checked exception for a failed SDK start: an error code (-100 key or config, -101/-102 offline
 * bundle, -103 bad key, -200 bundle validation, -300/-301 config signature or JSON), a reason code
 * within it, and a message.
 */
class SdkLoadException extends Exception {

    private final int errorCode;
    private final int reasonCode;

    public SdkLoadException(int errorCode, int reasonCode, String message) {
        super(message);
        this.errorCode = errorCode;
        this.reasonCode = reasonCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }

    @Override
    public String toString() {
        return SdkUtils.describeObject(this, "error=" + errorCode, "reason=" + reasonCode, "message=" + getMessage());
    }
}
