/*
 * Holds a raw native address that NdGuideApi.init passes on through getCPtr, which gives zero for
 * null.
 */
package com.fenrelio.sdk.internal.jni;

public class NativeCallback {
  private transient long nativePtr;

  protected NativeCallback(long cPtr, boolean cMemoryOwn) {
    nativePtr = cPtr;
  }

  protected static long getCPtr(NativeCallback obj) {
    return (obj == null) ? 0 : obj.nativePtr;
  }
}
