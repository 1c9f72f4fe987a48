package com.fenrelio.sdk.internal.jni;

/**
 * These are raw native entry points that take bare pointers; nothing here checks pointers or
 * lengths.
 */
public class indoorguideJNI {
    public final static native void delete_nd_guide_tracking_config(long configPtr);
    public final static native long new_nd_guide_tracking_config();
    public final static native long nd_guide_alloc();
    /**
     * Takes the alloc result and returns a pointer that callers should use from then on.
     */
    public final static native long nd_guide_init(long guidePtr, long contextPtr, String dataPath, String cachePath, long timestamp);
    public final static native int nd_guide_ndd_set_file(long guidePtr, String name, String path);
    /**
     * The cache is copied into the caller's buffer, and the int return comes from native code.
     */
    public final static native int nd_guide_get_cache(long guidePtr, byte[] buffer);
    /**
     * Missing-info iteration is start, repeated next calls, then end; the getter returns the next
     * entry.
     */
    public final static native void nd_guide_missing_info_iter_start(long guidePtr, long timestamp);
    public final static native String nd_guide_get_next_missing_beacon_info(long guidePtr);
    public final static native void nd_guide_missing_info_iter_end(long guidePtr);
    public final static native void nd_guide_set_tracking_location(long guidePtr, double latitude, double longitude, float accuracy, int floor, int flags, long timestamp, String info);
    public final static native void nd_guide_write_and_reset_tracking_data(long guidePtr);
    /**
     * The config setters pass both the raw config pointer and the wrapper object.
     */
    public final static native void nd_guide_tracking_config_uid_set(long configPtr, nd_guide_tracking_config config, int value);
    public final static native void nd_guide_tracking_config_url_set(long configPtr, nd_guide_tracking_config config, int value);
    public final static native void nd_guide_tracking_config_eid_set(long configPtr, nd_guide_tracking_config config, int value);
    public final static native void nd_guide_tracking_config_tlm_set(long configPtr, nd_guide_tracking_config config, int value);
    public final static native void nd_guide_tracking_config_etlm_set(long configPtr, nd_guide_tracking_config config, int value);
    public final static native void nd_guide_tracking_config_bluetooth_location_set(long configPtr, nd_guide_tracking_config config, int value);
    public final static native void nd_guide_tracking_config_gps_location_set(long configPtr, nd_guide_tracking_config config, int value);
    public final static native void nd_guide_tracking_config_ibeacon_set(long configPtr, nd_guide_tracking_config config, int value);
    public final static native void nd_guide_tracking_config_collect_unknown_data_set(long configPtr, nd_guide_tracking_config config, int value);
    public final static native void nd_guide_tracking_config_location_interval_s_set(long configPtr, nd_guide_tracking_config config, int value);
    public final static native void nd_guide_set_tracking_config(long guidePtr, long configPtr, nd_guide_tracking_config config);
    public final static native void nd_guide_free(long guidePtr);
    /**
     * The address is read as a slice given by offset and length; payloadLength is passed
     * separately from the payload array.
     */
    public final static native int nd_guide_beacon_add_measurement(long guidePtr, byte[] address, int offset, int length, byte[] payload, int payloadLength, byte rssi, long timestamp);
    public final static native String nd_guide_beacon_get_resolved_beacon_id(long guidePtr);
    public final static native String nd_guide_beacon_get_resolved_beacon_use(long guidePtr);
    public final static native String nd_guide_nearby_get_beacon_id(long guidePtr);
    public final static native int nd_guide_nearby_get_rssi(long guidePtr);
    /**
     * Nearby iteration is start, next, then end; the id and rssi getters read the current entry.
     */
    public final static native void nd_guide_nearby_iter_start(long guidePtr);
    public final static native void nd_guide_nearby_iter_end(long guidePtr);
    public final static native int nd_guide_nearby_iter_next(long guidePtr);
    public final static native long nd_guide_positioning_get_timestamp_ms(long guidePtr);
    public final static native double nd_guide_positioning_get_altitude(long guidePtr);
    public final static native double nd_guide_positioning_get_accuracy(long guidePtr);
    public final static native int nd_guide_positioning_update(long guidePtr);
    public final static native void nd_guide_nearby_clear(long guidePtr);
    public final static native void nd_guide_set_platform(long guidePtr, String platform);
    public final static native int nd_guide_has_valid_eid_mappings(long guidePtr, String key, long timestamp, int flags);
    public final static native void nd_guide_add_eid_beacon_mapping(long guidePtr, String eid, String beaconId, long validFrom, long validTo, long timestamp);
    public final static native String nd_guide_get_beacon_data_ref(long guidePtr, String beaconId, long timestamp);
    public final static native void nd_guide_add_missing_beacon_info(long guidePtr, String key, String info, long timestamp, long expiry);
    public final static native int nd_guide_add_beacon_mappings(long guidePtr, String mappings, long timestamp);
    /**
     * The prefix is ndd_, not nd_, so it must match the native symbol name exactly.
     */
    public final static native void ndd_guide_config_update(long guidePtr, String config, long timestamp);
    public final static native int nd_guide_inertia_add_acceleration(long guidePtr, float x, float y, float z);
    public final static native void nd_guide_inertia_add_gyro_heading_deg(long guidePtr, int headingDeg);
    public final static native void nd_guide_inertia_add_compass_heading_deg(long guidePtr, int headingDeg);
    /**
     * The heading values come back as long even though they are added as int.
     */
    public final static native long nd_guide_inertia_get_heading_accuracy_deg(long guidePtr);
    public final static native long nd_guide_inertia_get_heading_deg(long guidePtr);
}
