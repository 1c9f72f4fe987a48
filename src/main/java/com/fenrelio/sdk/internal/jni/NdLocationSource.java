/*
 * Fixed set of location-source constants with integer codes fetched from the native library when
 * the class loads. NdGuideApi.setTrackingLocation passes getValue to native code, and toString
 * gives the native constant name.
 */
package com.fenrelio.sdk.internal.jni;

public final class NdLocationSource {
  public static final NdLocationSource UNKNOWN = new NdLocationSource("nd_guide_location_source_unknown", NativeTrackingJNI.nd_guide_location_source_unknown_get());

  public static final NdLocationSource BLUETOOTH = new NdLocationSource("nd_guide_location_source_bluetooth", NativeTrackingJNI.nd_guide_location_source_bluetooth_get());

  public static final NdLocationSource GPS = new NdLocationSource("nd_guide_location_source_gps", NativeTrackingJNI.nd_guide_location_source_gps_get());

  private static NdLocationSource[] VALUES = { UNKNOWN, BLUETOOTH, GPS };

  public final int getValue() { return value; }

  @Override
  public String toString() { return name; }

  private final int value;
  private final String name;

  private static int nextValue = 0;

  /**
   * Private, so UNKNOWN, BLUETOOTH and GPS are the only instances.
   */
  private NdLocationSource(String name, int value) { this.name = name; this.value = value; nextValue = value + 1; }
}
