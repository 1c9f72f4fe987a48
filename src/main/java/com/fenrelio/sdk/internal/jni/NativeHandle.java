/*
 * Holds a native address; getPointer returns it, or 0 for a null wrapper, for use by bridge code
 * in the same package.
 */
package com.fenrelio.sdk.internal.jni;

public class NativeHandle {
    private transient long nativePtr;
    protected NativeHandle(long nativePtr, boolean ownsNative) { this.nativePtr = nativePtr; }
    protected static long getPointer(NativeHandle n) { return (n == null) ? 0L : n.nativePtr; }
}
