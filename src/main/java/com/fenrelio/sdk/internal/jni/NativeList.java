/*
 * Keeps a raw native address as a long; getCPtr yields it, or zero for null.
 */
package com.fenrelio.sdk.internal.jni;

public class NativeList {
  private transient long nativePtr;

  protected NativeList(long cPtr, boolean cMemoryOwn) {
    nativePtr = cPtr;
  }

  protected static long getCPtr(NativeList obj) {
    return (obj == null) ? 0 : obj.nativePtr;
  }
}
