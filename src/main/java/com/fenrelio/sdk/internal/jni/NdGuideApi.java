/*
 * Exposes the native guide library as static methods that, apart from alloc, take a NativeObject
 * handle, unwrap it with NativeObject.getPointer and forward the call to indoorguideJNI with the
 * remaining arguments. alloc and init produce handles, or null when the native side returns a zero
 * pointer, and free hands one back. Wrapper types are translated at the boundary: enums become int
 * codes through getValue, callbacks and config structs become raw pointers through getCPtr, and
 * the measurement result comes back through NdResult.swigToEnum. The class holds no state of its
 * own, so nothing in Java enforces an order between calls, such as the start and end of an
 * iteration.
 */
package com.fenrelio.sdk.internal.jni;

public class NdGuideApi {
  public static void clearNearby(NativeObject self) {
    indoorguideJNI.nd_guide_nearby_clear(NativeObject.getPointer(self));
  }

  public static void writeAndResetTrackingData(NativeObject self) {
    indoorguideJNI.nd_guide_write_and_reset_tracking_data(NativeObject.getPointer(self));
  }

  /**
   * Nothing in Java records whether an iteration is open; the caller keeps startNearbyIter, the
   * nextNearby and getNearby calls, and endNearbyIter in order on the same handle.
   */
  public static void startNearbyIter(NativeObject self) {
    indoorguideJNI.nd_guide_nearby_iter_start(NativeObject.getPointer(self));
  }

  /**
   * The config is passed both as its raw pointer and as the object, which keeps the wrapper
   * reachable for the whole native call so its finalizer cannot free the struct mid-call; a null
   * config arrives as pointer 0.
   */
  public static void setTrackingConfig(NativeObject self, nd_guide_tracking_config a0) {
    indoorguideJNI.nd_guide_set_tracking_config(NativeObject.getPointer(self), nd_guide_tracking_config.getCPtr(a0), a0);
  }

  public static int nextNearby(NativeObject self) {
    return indoorguideJNI.nd_guide_nearby_iter_next(NativeObject.getPointer(self));
  }

  /**
   * Same open-and-close pairing as the nearby iteration, here with getNextMissingBeaconInfo and
   * endMissingInfoIter; the timeout is forwarded unchanged.
   */
  public static void startMissingInfoIter(NativeObject self, long timeout_ms) {
    indoorguideJNI.nd_guide_missing_info_iter_start(NativeObject.getPointer(self), timeout_ms);
  }

  public static void endNearbyIter(NativeObject self) {
    indoorguideJNI.nd_guide_nearby_iter_end(NativeObject.getPointer(self));
  }

  public static void setPlatform(NativeObject self, String platform) {
    indoorguideJNI.nd_guide_set_platform(NativeObject.getPointer(self), platform);
  }

  public static String getBeaconDataRef(NativeObject self, String id, long timeout_ms) {
    return indoorguideJNI.nd_guide_get_beacon_data_ref(NativeObject.getPointer(self), id, timeout_ms);
  }

  public static void addCompassHeadingDeg(NativeObject self, int a0) {
    indoorguideJNI.nd_guide_inertia_add_compass_heading_deg(NativeObject.getPointer(self), a0);
  }

  public static double getPositioningAltitude(NativeObject self) {
    return indoorguideJNI.nd_guide_positioning_get_altitude(NativeObject.getPointer(self));
  }

  public static int addAcceleration(NativeObject self, float x, float y, float z) {
    return indoorguideJNI.nd_guide_inertia_add_acceleration(NativeObject.getPointer(self), x, y, z);
  }

  public static void addGyroHeadingDeg(NativeObject self, int a0) {
    indoorguideJNI.nd_guide_inertia_add_gyro_heading_deg(NativeObject.getPointer(self), a0);
  }

  /**
   * No Java state is cleared here, so a handle passed to free must not be used with any other
   * method afterwards.
   */
  public static void free(NativeObject self) {
    indoorguideJNI.nd_guide_free(NativeObject.getPointer(self));
  }

  public static long getHeadingDeg(NativeObject self) {
    return indoorguideJNI.nd_guide_inertia_get_heading_deg(NativeObject.getPointer(self));
  }

  public static long getHeadingAccuracyDeg(NativeObject self) {
    return indoorguideJNI.nd_guide_inertia_get_heading_accuracy_deg(NativeObject.getPointer(self));
  }

  /**
   * A zero pointer from native init becomes null rather than a wrapper, so callers must check the
   * result before using it; a null callback reaches native code as 0 through
   * NativeCallback.getCPtr.
   */
  public static NativeObject init(NativeObject data_loader, NativeCallback callback, String file_path, String ndd_file_name, long timeout_ms) {
    long cPtr = indoorguideJNI.nd_guide_init(NativeObject.getPointer(data_loader), NativeCallback.getCPtr(callback), file_path, ndd_file_name, timeout_ms);
    return (cPtr == 0) ? null : new NativeObject(cPtr, false);
  }

  /**
   * source is unwrapped with getValue before the native call, so a null source throws
   * NullPointerException in Java and nothing is forwarded.
   */
  public static void setTrackingLocation(NativeObject self, double latitude_deg, double longitude_deg, float accuracy_m, int altitude_m, NdLocationSource source, long timestampMs, String guidetag_id) {
    indoorguideJNI.nd_guide_set_tracking_location(NativeObject.getPointer(self), latitude_deg, longitude_deg, accuracy_m, altitude_m, source.getValue(), timestampMs, guidetag_id);
  }

  public static String getNearbyBeaconId(NativeObject self) {
    return indoorguideJNI.nd_guide_nearby_get_beacon_id(NativeObject.getPointer(self));
  }

  /**
   * buf goes to native code as the array itself, and the int result is returned unchanged.
   */
  public static int getCache(NativeObject api, byte[] buf) {
    return indoorguideJNI.nd_guide_get_cache(NativeObject.getPointer(api), buf);
  }

  public static void addMissingBeaconInfo(NativeObject beacon_id, String major, String minor, long type, long heading) {
    indoorguideJNI.nd_guide_add_missing_beacon_info(NativeObject.getPointer(beacon_id), major, minor, type, heading);
  }

  public static void updateConfig(NativeObject self, String id, long timeout_ms) {
    indoorguideJNI.ndd_guide_config_update(NativeObject.getPointer(self), id, timeout_ms);
  }

  public static double getPositioningAccuracy(NativeObject self) {
    return indoorguideJNI.nd_guide_positioning_get_accuracy(NativeObject.getPointer(self));
  }

  public static int addBeaconMappings(NativeObject self, String data, long timeout_ms) {
    return indoorguideJNI.nd_guide_add_beacon_mappings(NativeObject.getPointer(self), data, timeout_ms);
  }

  public static String getResolvedBeaconUse(NativeObject self) {
    return indoorguideJNI.nd_guide_beacon_get_resolved_beacon_use(NativeObject.getPointer(self));
  }

  /**
   * The id and payload lengths are forwarded as given, not taken from the arrays; the native int
   * result is mapped back to an NdResult, and a null data_source fails with NullPointerException
   * before the call.
   */
  public static NdResult addBeaconMeasurement(NativeObject self, byte[] beacon_id, int beacon_id_length, NdDataSource data_source, byte[] payload, int payload_length, byte rssi, long timestamp_uptime_ms) {
    return NdResult.swigToEnum(indoorguideJNI.nd_guide_beacon_add_measurement(NativeObject.getPointer(self), beacon_id, beacon_id_length, data_source.getValue(), payload, payload_length, rssi, timestamp_uptime_ms));
  }

  public static void addEidBeaconMapping(NativeObject self, String beacon_id, String eid, long ibeacon_major, long ibeacon_minor, long eddystone_namespace_id) {
    indoorguideJNI.nd_guide_add_eid_beacon_mapping(NativeObject.getPointer(self), beacon_id, eid, ibeacon_major, ibeacon_minor, eddystone_namespace_id);
  }

  public static long getPositioningTimestampMs(NativeObject self) {
    return indoorguideJNI.nd_guide_positioning_get_timestamp_ms(NativeObject.getPointer(self));
  }

  public static void endMissingInfoIter(NativeObject self) {
    indoorguideJNI.nd_guide_missing_info_iter_end(NativeObject.getPointer(self));
  }

  public static String getNextMissingBeaconInfo(NativeObject self) {
    return indoorguideJNI.nd_guide_get_next_missing_beacon_info(NativeObject.getPointer(self));
  }

  public static int setNddFile(NativeObject api, String zip_path, String dest_dir_path) {
    return indoorguideJNI.nd_guide_ndd_set_file(NativeObject.getPointer(api), zip_path, dest_dir_path);
  }

  /**
   * Unlike the other timeouts in this class, this one is an int.
   */
  public static int hasValidEidMappings(NativeObject self, String eid, long timestamp_ms, int timeout_ms) {
    return indoorguideJNI.nd_guide_has_valid_eid_mappings(NativeObject.getPointer(self), eid, timestamp_ms, timeout_ms);
  }

  public static int updatePositioning(NativeObject self) {
    return indoorguideJNI.nd_guide_positioning_update(NativeObject.getPointer(self));
  }

  public static String getResolvedBeaconId(NativeObject self) {
    return indoorguideJNI.nd_guide_beacon_get_resolved_beacon_id(NativeObject.getPointer(self));
  }

  public static int getNearbyRssi(NativeObject self) {
    return indoorguideJNI.nd_guide_nearby_get_rssi(NativeObject.getPointer(self));
  }

  /**
   * Same zero-to-null rule as init, so check the result before use.
   */
  public static NativeObject alloc() {
    long cPtr = indoorguideJNI.nd_guide_alloc();
    return (cPtr == 0) ? null : new NativeObject(cPtr, false);
  }
}
