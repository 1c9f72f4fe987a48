package com.fenrelio.sdk.internal.jni;

/**
 * Result code of a guide call, compared by reference with SUCCESS (native 0).
 */
public final class NdResult {
  public static final NdResult SUCCESS = new NdResult(0);

  private final int value;

  private NdResult(int value) { this.value = value; }

  /** SUCCESS for 0; every other code gets an instance of its own. */
  static NdResult swigToEnum(int value) {
    return value == SUCCESS.value ? SUCCESS : new NdResult(value);
  }
}
