package com.fenrelio.sdk.internal.jni;

/**
 * Values of the native core's tracking enums: telemetry event types (consecutive from 0, COUNT last),
 * guide data sources and location sources.
 */
class NativeTrackingJNI {
  static int sp_telemetry_event_type_unsupported_get() { return 0; }
  static int sp_telemetry_event_type_userlocation_get() { return 1; }
  static int sp_telemetry_event_type_etlm_get() { return 2; }
  static int sp_telemetry_event_type_known_beacon_get() { return 3; }
  static int sp_telemetry_event_type_unknown_beacon_get() { return 4; }
  static int sp_telemetry_event_type_count_get() { return 5; }

  static int nd_guide_data_source_advertisement_get() { return 0; }
  static int nd_guide_data_source_manufacturer_get() { return 1; }
  static int nd_guide_data_source_eddystone_service_get() { return 2; }

  static int nd_guide_location_source_unknown_get() { return 0; }
  static int nd_guide_location_source_bluetooth_get() { return 1; }
  static int nd_guide_location_source_gps_get() { return 2; }
}
