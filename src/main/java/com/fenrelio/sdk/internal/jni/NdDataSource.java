/*
 * Fixed set of data-source constants whose integer codes come from the native library at class
 * load instead of being written in Java. getValue supplies the code to native calls such as
 * NdGuideApi.addBeaconMeasurement, and toString gives the native constant name.
 */
package com.fenrelio.sdk.internal.jni;

public final class NdDataSource {
  public static final NdDataSource ADVERTISEMENT = new NdDataSource("nd_guide_data_source_advertisement", NativeTrackingJNI.nd_guide_data_source_advertisement_get());

  public static final NdDataSource MANUFACTURER = new NdDataSource("nd_guide_data_source_manufacturer", NativeTrackingJNI.nd_guide_data_source_manufacturer_get());

  public static final NdDataSource EDDYSTONE_SERVICE = new NdDataSource("nd_guide_data_source_eddystone_service", NativeTrackingJNI.nd_guide_data_source_eddystone_service_get());

  private static NdDataSource[] VALUES = { ADVERTISEMENT, MANUFACTURER, EDDYSTONE_SERVICE };

  public final int getValue() { return value; }

  @Override
  public String toString() { return name; }

  private final int value;
  private final String name;

  private static int nextValue = 0;

  /**
   * Private, so the three constants above are the only instances.
   */
  private NdDataSource(String name, int value) { this.name = name; this.value = value; nextValue = value + 1; }
}
