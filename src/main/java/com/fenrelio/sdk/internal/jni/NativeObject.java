package com.fenrelio.sdk.internal.jni;

/**
 * Holder for a native object pointer.
 */
public class NativeObject {
    /** Pointer to the native object. */
    private transient long nativePtr;

    /**
     * The ownsNative flag is not stored, so this class never frees native memory.
     */
    protected NativeObject(long nativePtr, boolean ownsNative) {
        this.nativePtr = nativePtr;
    }

    /**
     * Returns the raw native pointer for a given object, or 0 if the object
     * is null.
     */
    protected static long getPointer(NativeObject obj) {
        // A null object maps to 0, which native calls receive as a null pointer.
        return (obj == null) ? 0L : obj.nativePtr;
    }

}
