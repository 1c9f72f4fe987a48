/*
 * Base options type holding a completion callback hash code, which stays Integer.MIN_VALUE until
 * set and is serialized through Parceler's @Parcel.
 */
package com.fenrelio.smart;

import org.parceler.Parcel;

@Parcel
class BaseOptions {
    private int completionCallbackHashcode = Integer.MIN_VALUE;

    public BaseOptions() {
    }

    public void completionCallbackHashcode(int hashCode) {
        completionCallbackHashcode = hashCode;
    }

    public int getCompletionCallbackHashcode() {
        return completionCallbackHashcode;
    }
}
