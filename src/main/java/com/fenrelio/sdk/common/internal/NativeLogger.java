package com.fenrelio.sdk.common.internal;

import com.fenrelio.sdk.internal.jni.NativeCallback;

/**
 * The log callback handed to the native core at init. The core is Java and logs through
 * android.util.Log itself, so the callback carries no native pointer and nothing is freed.
 */
public class NativeLogger {
  private final NativeCallback callback = new NativeCallback(0, false) {};

  public NativeLogger() {}

  public NativeCallback get() {
    return callback;
  }

  public void delete() {}
}
