/*
 * Implements the guide API in Java behind long handles. Each object is registered with
 * Handles.put, which returns the long that callers use as a pointer. Later calls resolve that long
 * back to its GuideEngine through GuideEngine.of, or to a tracking config through
 * GuideEngine.config, and delegate to it. A guide is allocated, initialised with data and cache
 * paths, fed beacon measurements, inertial samples, mappings and tracking settings, and read
 * through cursor-style start, next and end calls for missing info and nearby beacons. Guides are
 * released with nd_guide_free and configs with delete_nd_guide_tracking_config.
 */
package com.fenrelio.sdk.internal.jni;

public class indoorguideJNI {
    /**
     * The expected class is passed along with the handle, so Handles.remove can tell config
     * handles apart from guide handles.
     */
    public final static void delete_nd_guide_tracking_config(long configPtr) { Handles.remove(configPtr, GuideEngine.TrackingConfig.class); }
    /**
     * Each call registers a new TrackingConfig and returns its handle. The setters below write to
     * that object through this handle.
     */
    public final static long new_nd_guide_tracking_config() { return Handles.put(new GuideEngine.TrackingConfig()); }
    public final static long nd_guide_alloc() { return Handles.put(new GuideEngine()); }
    /**
     * GuideEngine.init receives the guide's own handle together with the two paths, and its long
     * result is what this method returns.
     */
    public final static long nd_guide_init(long guidePtr, long contextPtr, String dataPath, String cachePath, long timestamp) { return GuideEngine.of(guidePtr).init(guidePtr, dataPath, cachePath); }
    public final static int nd_guide_ndd_set_file(long guidePtr, String name, String path) { return GuideEngine.of(guidePtr).setNdd(name, path); }
    /**
     * The engine fills the caller's buffer and returns an int.
     */
    public final static int nd_guide_get_cache(long guidePtr, byte[] buffer) { return GuideEngine.of(guidePtr).getCache(buffer); }
    /**
     * The missing-info read is a cursor on the guide. It must be started here, read with
     * nextMissingInfo, and closed with the end call on the same guide handle.
     */
    public final static void nd_guide_missing_info_iter_start(long guidePtr, long timestamp) { GuideEngine.of(guidePtr).startMissingInfo(timestamp); }
    public final static String nd_guide_get_next_missing_beacon_info(long guidePtr) { return GuideEngine.of(guidePtr).nextMissingInfo(); }
    public final static void nd_guide_missing_info_iter_end(long guidePtr) { GuideEngine.of(guidePtr).endMissingInfo(); }
    /**
     * All tracking-location arguments are forwarded to the engine in the order received.
     */
    public final static void nd_guide_set_tracking_location(long guidePtr, double latitude, double longitude, float accuracy, int floor, int flags, long timestamp, String info) { GuideEngine.of(guidePtr).setTrackingLocation(latitude, longitude, accuracy, floor, flags, timestamp, info); }
    public final static void nd_guide_write_and_reset_tracking_data(long guidePtr) { GuideEngine.of(guidePtr).writeAndResetTrackingData(); }
    /**
     * Each config setter writes one int field directly on the TrackingConfig registered under
     * configPtr. A change takes effect on a guide only once that handle is passed to
     * nd_guide_set_tracking_config.
     */
    public final static void nd_guide_tracking_config_uid_set(long configPtr, nd_guide_tracking_config config, int value) { GuideEngine.config(configPtr).uid = value; }
    public final static void nd_guide_tracking_config_url_set(long configPtr, nd_guide_tracking_config config, int value) { GuideEngine.config(configPtr).url = value; }
    public final static void nd_guide_tracking_config_eid_set(long configPtr, nd_guide_tracking_config config, int value) { GuideEngine.config(configPtr).eid = value; }
    public final static void nd_guide_tracking_config_tlm_set(long configPtr, nd_guide_tracking_config config, int value) { GuideEngine.config(configPtr).tlm = value; }
    public final static void nd_guide_tracking_config_etlm_set(long configPtr, nd_guide_tracking_config config, int value) { GuideEngine.config(configPtr).etlm = value; }
    public final static void nd_guide_tracking_config_bluetooth_location_set(long configPtr, nd_guide_tracking_config config, int value) { GuideEngine.config(configPtr).bluetoothLocation = value; }
    public final static void nd_guide_tracking_config_gps_location_set(long configPtr, nd_guide_tracking_config config, int value) { GuideEngine.config(configPtr).gpsLocation = value; }
    public final static void nd_guide_tracking_config_ibeacon_set(long configPtr, nd_guide_tracking_config config, int value) { GuideEngine.config(configPtr).ibeacon = value; }
    public final static void nd_guide_tracking_config_collect_unknown_data_set(long configPtr, nd_guide_tracking_config config, int value) { GuideEngine.config(configPtr).collectUnknownData = value; }
    public final static void nd_guide_tracking_config_location_interval_s_set(long configPtr, nd_guide_tracking_config config, int value) { GuideEngine.config(configPtr).locationIntervalS = value; }
    /**
     * The guide is given the config handle rather than the config object, so later writes through
     * the setters above reach the same TrackingConfig.
     */
    public final static void nd_guide_set_tracking_config(long guidePtr, long configPtr, nd_guide_tracking_config config) { GuideEngine.of(guidePtr).setTrackingConfig(configPtr); }
    /**
     * Release goes through GuideEngine.free with the handle rather than through Handles directly.
     */
    public final static void nd_guide_free(long guidePtr) { GuideEngine.free(guidePtr); }
    /**
     * The callers pass the address length as offset and the data source as length; payloadLength is passed
     * separately from the payload array.
     */
    public final static int nd_guide_beacon_add_measurement(long guidePtr, byte[] address, int offset, int length, byte[] payload, int payloadLength, byte rssi, long timestamp) { return GuideEngine.of(guidePtr).addMeasurement(address, length, payload, payloadLength, rssi, timestamp); }
    /**
     * The resolved-beacon getters take no beacon id, so they return whatever the engine currently
     * holds as its resolved beacon.
     */
    public final static String nd_guide_beacon_get_resolved_beacon_id(long guidePtr) { return GuideEngine.of(guidePtr).getResolvedId(); }
    public final static String nd_guide_beacon_get_resolved_beacon_use(long guidePtr) { return GuideEngine.of(guidePtr).getResolvedUse(); }
    /**
     * The nearby getters read the entry the nearby cursor is on. The cursor is opened with
     * nd_guide_nearby_iter_start, advanced with nd_guide_nearby_iter_next, and closed with
     * nd_guide_nearby_iter_end.
     */
    public final static String nd_guide_nearby_get_beacon_id(long guidePtr) { return GuideEngine.of(guidePtr).getNearbyId(); }
    public final static int nd_guide_nearby_get_rssi(long guidePtr) { return GuideEngine.of(guidePtr).getNearbyRssi(); }
    public final static void nd_guide_nearby_iter_start(long guidePtr) { GuideEngine.of(guidePtr).startNearby(); }
    public final static void nd_guide_nearby_iter_end(long guidePtr) { GuideEngine.of(guidePtr).endNearby(); }
    public final static int nd_guide_nearby_iter_next(long guidePtr) { return GuideEngine.of(guidePtr).nextNearby(); }
    /**
     * The positioning getters read engine state and take no arguments besides the handle.
     */
    public final static long nd_guide_positioning_get_timestamp_ms(long guidePtr) { return GuideEngine.of(guidePtr).getTimestampMs(); }
    public final static double nd_guide_positioning_get_altitude(long guidePtr) { return GuideEngine.of(guidePtr).getAltitude(); }
    public final static double nd_guide_positioning_get_accuracy(long guidePtr) { return GuideEngine.of(guidePtr).getAccuracy(); }
    /**
     * Returns the engine's int result for the update.
     */
    public final static int nd_guide_positioning_update(long guidePtr) { return GuideEngine.of(guidePtr).updatePositioning(); }
    public final static void nd_guide_nearby_clear(long guidePtr) { GuideEngine.of(guidePtr).clearNearby(); }
    public final static void nd_guide_set_platform(long guidePtr, String platform) { GuideEngine.of(guidePtr).setPlatform(platform); }
    /**
     * The key, timestamp and flags are passed through, and the int result comes back unchanged.
     */
    public final static int nd_guide_has_valid_eid_mappings(long guidePtr, String key, long timestamp, int flags) { return GuideEngine.of(guidePtr).hasValidEidMappings(key, timestamp, flags); }
    /**
     * The engine receives the eid, the beacon id, validFrom and the timestamp.
     */
    public final static void nd_guide_add_eid_beacon_mapping(long guidePtr, String eid, String beaconId, long validFrom, long validTo, long timestamp) { GuideEngine.of(guidePtr).addEidMapping(eid, beaconId, validFrom, timestamp); }
    public final static String nd_guide_get_beacon_data_ref(long guidePtr, String beaconId, long timestamp) { return GuideEngine.of(guidePtr).getDataRef(beaconId, timestamp); }
    /**
     * The engine receives the key, the info and the expiry.
     */
    public final static void nd_guide_add_missing_beacon_info(long guidePtr, String key, String info, long timestamp, long expiry) { GuideEngine.of(guidePtr).addMissingInfo(key, info, expiry); }
    /**
     * All mappings arrive as one string and are handed to the engine unparsed.
     */
    public final static int nd_guide_add_beacon_mappings(long guidePtr, String mappings, long timestamp) { return GuideEngine.of(guidePtr).addMappings(mappings); }
    public final static void ndd_guide_config_update(long guidePtr, String config, long timestamp) { GuideEngine.of(guidePtr).updateConfig(config); }
    /**
     * Takes one three-axis float sample per call and returns the engine's int result.
     */
    public final static int nd_guide_inertia_add_acceleration(long guidePtr, float x, float y, float z) { return GuideEngine.of(guidePtr).addAcceleration(x, y, z); }
    /**
     * Gyro and compass headings are whole-degree ints, fed through separate calls.
     */
    public final static void nd_guide_inertia_add_gyro_heading_deg(long guidePtr, int headingDeg) { GuideEngine.of(guidePtr).addGyroHeading(headingDeg); }
    public final static void nd_guide_inertia_add_compass_heading_deg(long guidePtr, int headingDeg) { GuideEngine.of(guidePtr).addCompassHeading(headingDeg); }
    /**
     * Heading accuracy and heading are returned as longs, although the headings go in as ints.
     */
    public final static long nd_guide_inertia_get_heading_accuracy_deg(long guidePtr) { return GuideEngine.of(guidePtr).getHeadingAccuracy(); }
    public final static long nd_guide_inertia_get_heading_deg(long guidePtr) { return GuideEngine.of(guidePtr).getHeading(); }
}
