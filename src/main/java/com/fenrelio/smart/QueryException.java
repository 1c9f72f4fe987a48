package com.fenrelio.smart;

/**
 * Checked exception for a failed data query or download, with an error code: 100 no network,
 * 101 authentication failed, 102 bad query, 104 network or I/O error, 105 internal error,
 * 107 not found or no content, 108 failed to load, 109 SDK not started.
 */
class QueryException extends Exception {

    private final int errorCode;

    public QueryException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return SdkUtils.describeObject(this, "code=" + errorCode, "message=" + getMessage());
    }
}
