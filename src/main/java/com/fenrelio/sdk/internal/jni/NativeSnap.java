package com.fenrelio.sdk.internal.jni;

/**
 * Holds a route snapper pointer only; the ownership flag is ignored and it is freed through
 * SnapBridge.freeSnap.
 */
public class NativeSnap {
  private transient long nativePtr;

  protected NativeSnap(long cPtr, boolean cMemoryOwn) {
    nativePtr = cPtr;
  }

  protected static long getCPtr(NativeSnap obj) {
    return (obj == null) ? 0 : obj.nativePtr;
  }
}
