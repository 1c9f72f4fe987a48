package com.fenrelio.sdk.internal.jni;

/**
 * Beacon fence result types.
 */
public final class BeaconConstants {
  public static final int DWELL = 2;
  static final int EXIT = 3;

  private BeaconConstants() {}
}
