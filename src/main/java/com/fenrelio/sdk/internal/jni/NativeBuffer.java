/*
 * Holds a raw native address as a long; getCPtr returns it, or zero for a null wrapper.
 */
package com.fenrelio.sdk.internal.jni;

public class NativeBuffer {
  private transient long nativePtr;

  protected NativeBuffer(long cPtr, boolean cMemoryOwn) {
    nativePtr = cPtr;
  }

  protected static long getCPtr(NativeBuffer obj) {
    return (obj == null) ? 0 : obj.nativePtr;
  }
}
