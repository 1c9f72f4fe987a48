/*
 * Stores a raw native address; getCPtr returns it, or zero when the wrapper is null.
 */
package com.fenrelio.sdk.internal.jni;

public class NativeHandle2 {
  private transient long nativePtr;

  protected NativeHandle2(long cPtr, boolean cMemoryOwn) {
    nativePtr = cPtr;
  }

  protected static long getCPtr(NativeHandle2 obj) {
    return (obj == null) ? 0 : obj.nativePtr;
  }
}
