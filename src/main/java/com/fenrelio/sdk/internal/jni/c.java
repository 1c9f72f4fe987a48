package com.fenrelio.sdk.internal.jni;

/**
 * Holder of the vendor's licence key. The key is not in the project, so there is none to give.
 */
public final class c {
  private c() {}

  /** No usable key: null, so every licence token is refused. */
  public static String a() {
    return null;
  }
}
