/*
 * Fixed set of telemetry event-type constants, each pairing a native constant name with an integer
 * code read from the native library during class initialization; getValue exposes the code and
 * toString the name.
 */
package com.fenrelio.sdk.internal.jni;

public final class SpTelemetryEventType {
  /**
   * Every initializer calls into native code, so if any getter throws, class initialization fails
   * and the whole type becomes unusable.
   */
  public static final SpTelemetryEventType UNSUPPORTED = new SpTelemetryEventType("sp_telemetry_event_type_unsupported", NativeTrackingJNI.sp_telemetry_event_type_unsupported_get());

  public static final SpTelemetryEventType USERLOCATION = new SpTelemetryEventType("sp_telemetry_event_type_userlocation", NativeTrackingJNI.sp_telemetry_event_type_userlocation_get());

  public static final SpTelemetryEventType ETLM = new SpTelemetryEventType("sp_telemetry_event_type_etlm", NativeTrackingJNI.sp_telemetry_event_type_etlm_get());

  public static final SpTelemetryEventType KNOWN_BEACON = new SpTelemetryEventType("sp_telemetry_event_type_known_beacon", NativeTrackingJNI.sp_telemetry_event_type_known_beacon_get());

  public static final SpTelemetryEventType UNKNOWN_BEACON = new SpTelemetryEventType("sp_telemetry_event_type_unknown_beacon", NativeTrackingJNI.sp_telemetry_event_type_unknown_beacon_get());

  /**
   * COUNT is built the same way, so its code is whatever the native getter returns rather than a
   * tally kept in Java.
   */
  public static final SpTelemetryEventType COUNT = new SpTelemetryEventType("sp_telemetry_event_type_count", NativeTrackingJNI.sp_telemetry_event_type_count_get());

  private static SpTelemetryEventType[] VALUES = { UNSUPPORTED, USERLOCATION, ETLM, KNOWN_BEACON, UNKNOWN_BEACON, COUNT };

  public final int getValue() { return value; }

  @Override
  public String toString() { return name; }

  private final int value;
  private final String name;

  private static int nextValue = 0;

  private SpTelemetryEventType(String name, int value) { this.name = name; this.value = value; nextValue = value + 1; }
}
