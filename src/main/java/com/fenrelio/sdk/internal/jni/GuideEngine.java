package com.fenrelio.sdk.internal.jni;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * The positioning guide behind indoorguideJNI, one per guide handle: beacon measurements, the nearby
 * list, missing beacon data, a position from the beacons heard, the heading, and tracking telemetry.
 * The position is the centroid of the set NDD's beacons heard in the last 5 s on the floor they
 * are heard most on, each weighted by its received power; its "altitude" is the floor times 3 m.
 */
final class GuideEngine {
  private static final String TAG = "fenrelio-native";
  /** Samples of the last WINDOW_MS make the position. */
  private static final long WINDOW_MS = 5000;
  /** Beacons heard in the last HEARD_MS are checked for missing data. */
  private static final long HEARD_MS = 60000;
  /** Rssi at 1 m from a beacon, dBm. */
  static final int RSSI_1M = -59;
  private static final long NO_HEADING = 65535;
  private static final Random random = new Random();

  /** The frame kinds tracked, each with its flag: UID, EID, iBeacon, URL, TLM, eTLM. */
  static final class TrackingConfig {
    int uid, eid, ibeacon, url, tlm, etlm, bluetoothLocation, gpsLocation, collectUnknownData, locationIntervalS;

    private int flag(char kind) {
      return kind == 'u' ? uid : kind == 'e' ? eid : kind == 'i' ? ibeacon : kind == 'l' ? url : kind == 't' ? tlm : etlm;
    }
  }

  /** A parsed advertisement: kind as in TrackingConfig, id for UID, EID and iBeacon, TLM bytes. */
  private static final class Frame {
    final char kind;
    final String id;
    final byte[] tlm;

    Frame(char kind, String id, byte[] tlm) {
      this.kind = kind;
      this.id = id;
      this.tlm = tlm;
    }
  }

  private static final class Sample {
    final String id;
    final int rssi;
    final long timeMs;

    Sample(String id, int rssi, long timeMs) {
      this.id = id;
      this.rssi = rssi;
      this.timeMs = timeMs;
    }
  }

  /** One beacon's measurements since the last write. */
  private static final class Aggregate {
    boolean known;
    long first, last, rssiSum;
    int count, rssiMin = Integer.MAX_VALUE, rssiMax = Integer.MIN_VALUE;
    byte[] tlm;
  }

  private GuideData data;
  private TelemetryStore telemetry;
  private String platform = "";
  private JSONObject config = new JSONObject();
  private TrackingConfig tracking = new TrackingConfig();

  private String resolvedId, resolvedUse = "";
  private final Map<String, String> idByAddress = new HashMap<>();
  private final ArrayDeque<Sample> samples = new ArrayDeque<>();
  private final Map<String, Long> heard = new HashMap<>();
  private final Map<String, Integer> nearby = new LinkedHashMap<>();
  private NativeIter<Map.Entry<String, Integer>> nearbyIter;
  private final Map<String, Long> missingUntil = new HashMap<>();
  private final Map<String, String> missingData = new HashMap<>();
  private Iterator<String> missingIter;

  private double latitude = Double.NaN, longitude = Double.NaN, accuracy;
  private int floor;
  private long fixTimeMs;

  /** Compass minus gyro heading of the last 10 compass headings, radians. */
  private final ArrayDeque<Double> offsets = new ArrayDeque<>();
  private int gyro;

  private final Map<String, Aggregate> aggregates = new HashMap<>();
  private final List<Object[]> events = new ArrayList<>();
  private long lastLocationMs;

  static GuideEngine of(long guidePtr) {
    GuideEngine guide = Handles.get(guidePtr, GuideEngine.class);
    if (guide == null) {
      throw new IllegalStateException("no guide " + guidePtr);
    }
    return guide;
  }

  static TrackingConfig config(long configPtr) {
    TrackingConfig config = Handles.get(configPtr, TrackingConfig.class);
    if (config == null) {
      throw new IllegalStateException("no tracking config " + configPtr);
    }
    return config;
  }

  static void free(long guidePtr) {
    GuideEngine guide = Handles.remove(guidePtr, GuideEngine.class);
    if (guide != null && guide.data != null) {
      guide.data.close();
    }
  }

  /** Opens beacons.db and telemetry.db; the guide then goes on under the same handle. */
  synchronized long init(long guidePtr, String dataPath, String telemetryPath) {
    data = new GuideData(dataPath);
    telemetry = TelemetryStore.open(telemetryPath);
    return guidePtr;
  }

  synchronized void setPlatform(String platform) {
    this.platform = platform;
  }

  synchronized void setTrackingConfig(long configPtr) {
    tracking = config(configPtr);
  }

  /** Merges the keys of a JSON object into the guide config. */
  synchronized void updateConfig(String json) {
    try {
      JSONObject update = new JSONObject(json);
      for (Iterator<String> keys = update.keys(); keys.hasNext(); ) {
        String key = keys.next();
        config.put(key, update.get(key));
      }
    } catch (JSONException e) {
      Log.w(TAG, "config not understood: " + json, e);
    }
  }

  // ---- measurements

  /**
   * 0 when a beacon id was resolved, 1 for no supported frame, 2 for a frame without an id (URL,
   * TLM) or one that the namespace or uuid filter drops.
   */
  synchronized int addMeasurement(byte[] address, int dataSource, byte[] payload, int length, byte rssi, long timeMs) {
    resolvedId = null;
    resolvedUse = "";
    Frame frame = dataSource == NativeTrackingJNI.nd_guide_data_source_advertisement_get() ? parse(payload, length) : null;
    if (frame == null) {
      return 1;
    }
    String mac = "m:" + hex(address, 0, address.length);
    int level = rssi + config.optInt("guide_rssi_correction", 0);
    if (config.optInt("guide_rssi_debug", 0) != 0) {
      Log.d(TAG, mac + " " + frame.kind + " " + frame.id + " " + level + " " + timeMs);
    }
    String namespace = config.optString("guide_eddystone_namespace", "").toLowerCase();
    String uuid = config.optString("guide_ibeacon_uuid", "").toLowerCase();
    if (frame.id == null) {
      String id = idByAddress.get(mac);
      track(frame, id != null ? id : mac, null, level, timeMs);
      return 2;
    }
    if (frame.kind == 'u' && !frame.id.startsWith("u:" + namespace) || frame.kind == 'i' && !frame.id.startsWith("i:" + uuid)) {
      return 2;
    }
    String id = frame.id;
    if (frame.kind == 'e') {
      String beacon = data.resolveEid(id, timeMs);
      id = beacon != null ? beacon : id;
    }
    String[] mapped = data.beacon(id);
    resolvedId = id;
    resolvedUse = mapped != null ? mapped[1] : "";
    idByAddress.put(mac, id);
    heard.put(id, timeMs);
    nearby.put(id, level);
    samples.addLast(new Sample(id, level, timeMs));
    while (samples.peekFirst().timeMs < timeMs - HEARD_MS) {
      samples.removeFirst();
    }
    track(frame, id, mapped != null, level, timeMs);
    return 0;
  }

  synchronized String getResolvedId() {
    return resolvedId;
  }

  synchronized String getResolvedUse() {
    return resolvedUse;
  }

  /** Eddystone (service data of 0xFEAA) and iBeacon (Apple manufacturer data) in a scan record. */
  private static Frame parse(byte[] p, int length) {
    length = Math.min(length, p.length);
    for (int i = 0; i + 1 < length && p[i] != 0; i += (p[i] & 0xff) + 1) {
      int type = p[i + 1] & 0xff, d = i + 2, n = Math.min(i + 1 + (p[i] & 0xff), length) - d;
      if (type == 0x16 && n >= 3 && (p[d] & 0xff) == 0xaa && (p[d + 1] & 0xff) == 0xfe) {
        int kind = p[d + 2] & 0xff;
        if (kind == 0x00 && n >= 20) {
          return new Frame('u', "u:" + hex(p, d + 4, 10) + ":" + hex(p, d + 14, 6), null);
        } else if (kind == 0x30 && n >= 12) {
          return new Frame('e', "e:" + hex(p, d + 4, 8), null);
        } else if (kind == 0x10) {
          return new Frame('l', null, null);
        } else if (kind == 0x20 && n >= 16) {
          return new Frame(p[d + 3] == 0 ? 't' : 'x', null, Arrays.copyOfRange(p, d + 3, d + n));
        }
      } else if (type == 0xff && n >= 25 && (p[d] & 0xff) == 0x4c && p[d + 1] == 0 && p[d + 2] == 0x02 && p[d + 3] == 0x15) {
        ByteBuffer b = ByteBuffer.wrap(p, d + 4, 20);
        return new Frame('i', "i:" + new UUID(b.getLong(), b.getLong()) + ":" + (b.getShort() & 0xffff) + ":" + (b.getShort() & 0xffff), null);
      }
    }
    return null;
  }

  private static String hex(byte[] bytes, int from, int count) {
    StringBuilder s = new StringBuilder();
    for (int i = from; i < from + count; i++) {
      s.append(String.format("%02x", bytes[i] & 0xff));
    }
    return s.toString();
  }

  // ---- nearby list and missing data

  synchronized void startNearby() {
    nearbyIter = new NativeIter<>(new ArrayList<>(nearby.entrySet()));
  }

  synchronized int nextNearby() {
    return nearbyIter != null ? nearbyIter.next() : 1;
  }

  synchronized String getNearbyId() {
    Map.Entry<String, Integer> item = nearbyItem();
    return item != null ? item.getKey() : null;
  }

  synchronized int getNearbyRssi() {
    Map.Entry<String, Integer> item = nearbyItem();
    return item != null ? item.getValue() : 0;
  }

  private Map.Entry<String, Integer> nearbyItem() {
    return nearbyIter != null ? nearbyIter.current() : null;
  }

  synchronized void endNearby() {
    nearbyIter = null;
  }

  synchronized void clearNearby() {
    nearby.clear();
  }

  /** The key is not reported missing until expiryMs; a non-empty info is the data reference for it. */
  synchronized void addMissingInfo(String key, String info, long expiryMs) {
    missingUntil.put(key, expiryMs);
    if (info != null && !info.isEmpty()) {
      missingData.put(key, info);
    }
  }

  /**
   * What is missing for the beacons heard in the last minute before nowMs that have no coordinates:
   * the beacon id itself (u:, e: or i:) for one not mapped, and, when the NDD set holds none of
   * the beacons heard in the last WINDOW_MS, "data:&lt;data_ref&gt;" for a mapped beacon heard then.
   */
  synchronized void startMissingInfo(long nowMs) {
    Set<String> missing = new LinkedHashSet<>(), ndds = new LinkedHashSet<>();
    boolean held = false;
    for (Iterator<Map.Entry<String, Long>> it = heard.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry<String, Long> beacon = it.next();
      if (beacon.getValue() < nowMs - HEARD_MS) {
        it.remove();
        continue;
      }
      boolean recent = beacon.getValue() > nowMs - WINDOW_MS;
      if (data.coordinates.containsKey(beacon.getKey())) {
        held |= recent;
        continue;
      }
      String[] mapped = data.beacon(beacon.getKey());
      String key = mapped == null ? beacon.getKey() : mapped[0].isEmpty() || data.hasNdd(mapped[0]) || !recent ? null : "data:" + mapped[0];
      Long until = key != null ? missingUntil.get(key) : null;
      if (key != null && (until == null || until <= nowMs)) {
        (mapped == null ? missing : ndds).add(key);
      }
    }
    if (!held) {
      missing.addAll(ndds);
    }
    missingIter = missing.iterator();
  }

  /** The next missing entry, null at the end. */
  synchronized String nextMissingInfo() {
    return missingIter != null && missingIter.hasNext() ? missingIter.next() : null;
  }

  synchronized void endMissingInfo() {
    missingIter = null;
  }

  // ---- mappings and data

  synchronized int addMappings(String path) {
    return data.addMappings(path);
  }

  synchronized void addEidMapping(String eid, String id, long validFromMs, long validToMs) {
    data.addEid(eid, id, null, validFromMs, validToMs);
  }

  synchronized int hasValidEidMappings(String building, long timeMs, int hours) {
    return data.hasValidEids(building, timeMs, hours) ? 1 : 0;
  }

  /** The NDD that holds a beacon (u:, i:, or e: resolved at nowMs), else the info given for it, else null. */
  synchronized String getDataRef(String id, long nowMs) {
    String beacon = id.startsWith("e:") ? data.resolveEid(id, nowMs) : id;
    String[] mapped = beacon != null ? data.beacon(beacon) : null;
    return mapped != null && !mapped[0].isEmpty() ? mapped[0] : missingData.get(id);
  }

  synchronized int setNdd(String path, String name) {
    return data.addNdd(path, name);
  }

  // ---- position

  /** 0 when a position was found, 1 when no beacon with coordinates was heard lately. */
  synchronized int updatePositioning() {
    long since = System.currentTimeMillis() - WINDOW_MS;
    Map<String, double[]> rssi = new HashMap<>(); // id: {sum, count}
    long newest = 0;
    for (Sample s : samples) {
      if (s.timeMs > since && data.coordinates.containsKey(s.id)) {
        double[] sum = rssi.get(s.id);
        if (sum == null) {
          rssi.put(s.id, sum = new double[2]);
        }
        sum[0] += s.rssi;
        sum[1]++;
        newest = Math.max(newest, s.timeMs);
      }
    }
    // weight: received power relative to 1 m, i.e. 1 / distance² for a distance 10^((RSSI_1M - rssi) / 20)
    Map<Integer, Double> floorWeights = new HashMap<>();
    Map<String, Double> weights = new HashMap<>();
    for (Map.Entry<String, double[]> e : rssi.entrySet()) {
      double w = Math.pow(10, (e.getValue()[0] / e.getValue()[1] - RSSI_1M) / 10);
      weights.put(e.getKey(), w);
      floorWeights.merge((int) data.coordinates.get(e.getKey())[2], w, Double::sum);
    }
    if (weights.isEmpty()) {
      latitude = longitude = Double.NaN;
      return 1;
    }
    int best = floorWeights.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
    double sum = 0, lat = 0, lon = 0, range = 0;
    for (Map.Entry<String, Double> e : weights.entrySet()) {
      double[] c = data.coordinates.get(e.getKey());
      if ((int) c[2] == best) {
        double w = e.getValue();
        sum += w;
        lat += w * c[0];
        lon += w * c[1];
        range += Math.sqrt(w); // w times the distance
      }
    }
    latitude = lat / sum;
    longitude = lon / sum;
    accuracy = Math.max(1, range / sum);
    floor = best;
    fixTimeMs = newest;
    return 0;
  }

  synchronized long getTimestampMs() {
    return fixTimeMs;
  }

  synchronized double getAccuracy() {
    return accuracy;
  }

  /** The floor times 3 m. */
  synchronized double getAltitude() {
    return floor * 3.0;
  }

  /**
   * The buffer as PayloadEncoder lays it out: random bytes, latitude and longitude (NaN without a
   * position) at slots i and i + 1 of 8 bytes, i as a double in the last 8 bytes, native byte order.
   */
  synchronized int getCache(byte[] buffer) {
    random.nextBytes(buffer);
    int slot = random.nextInt(buffer.length / 8 - 2);
    ByteBuffer.wrap(buffer).order(ByteOrder.nativeOrder())
        .putDouble(slot * 8, latitude).putDouble(slot * 8 + 8, longitude).putDouble(buffer.length - 8, slot);
    return buffer.length;
  }

  // ---- inertia

  /** Acceleration in g; 1 when it shows motion, else 0. */
  synchronized int addAcceleration(float x, float y, float z) {
    if (!config.optBoolean("guide_use_accelerometer", true)) {
      return 0;
    }
    return Math.abs(Math.sqrt(x * x + y * y + z * z) - 1) > 0.05 ? 1 : 0;
  }

  /** The azimuth of the game rotation vector, negated by the caller. */
  synchronized void addGyroHeading(int deg) {
    if (config.optBoolean("guide_use_gyro", true)) {
      gyro = -deg;
    }
  }

  /** Compass azimuth -180..180: the heading is the gyro heading plus the mean compass offset to it. */
  synchronized void addCompassHeading(int deg) {
    if (config.optBoolean("guide_use_compass", true)) {
      offsets.addLast(Math.toRadians(deg - gyro));
      if (offsets.size() > 10) {
        offsets.removeFirst();
      }
    }
  }

  /** 0..359, 65535 for none. */
  synchronized long getHeading() {
    if (offsets.isEmpty()) {
      return NO_HEADING;
    }
    double[] sc = sinCos();
    return Math.floorMod(Math.round(gyro + Math.toDegrees(Math.atan2(sc[0], sc[1]))), 360);
  }

  /** Circular standard deviation of the compass offsets, 2..180 degrees. */
  synchronized long getHeadingAccuracy() {
    if (offsets.isEmpty()) {
      return 180;
    }
    double[] sc = sinCos();
    double r = Math.min(1, Math.hypot(sc[0], sc[1]) / offsets.size());
    return Math.round(Math.max(2, Math.min(180, Math.toDegrees(Math.sqrt(-2 * Math.log(r))))));
  }

  private double[] sinCos() {
    double[] sc = new double[2];
    for (double a : offsets) {
      sc[0] += Math.sin(a);
      sc[1] += Math.cos(a);
    }
    return sc;
  }

  // ---- tracking

  /** mapped: whether the beacon is in the mappings, null when the caller has not looked it up. */
  private void track(Frame frame, String id, Boolean mapped, int rssi, long timeMs) {
    if (tracking.flag(frame.kind) == 0) {
      return;
    }
    if (frame.kind == 'x') {
      events.add(new Object[] {NativeTrackingJNI.sp_telemetry_event_type_etlm_get(), timeMs,
          json("type", "etlm", "ts", timeMs, "beacon", id, "etlm", hex(frame.tlm, 0, frame.tlm.length), "device", platform)});
      return;
    }
    boolean known = data.coordinates.containsKey(id) || (mapped != null ? mapped : data.beacon(id) != null);
    if (!known && tracking.collectUnknownData == 0) {
      return;
    }
    Aggregate a = aggregates.get(id);
    if (a == null) {
      aggregates.put(id, a = new Aggregate());
      a.first = timeMs;
    }
    a.known = known;
    if (frame.kind == 't') {
      a.tlm = frame.tlm;
      return;
    }
    a.last = timeMs;
    a.count++;
    a.rssiSum += rssi;
    a.rssiMin = Math.min(a.rssiMin, rssi);
    a.rssiMax = Math.max(a.rssiMax, rssi);
  }

  /** A user location event, for the sources allowed, at most one each location interval. */
  synchronized void setTrackingLocation(double lat, double lon, float accuracy, int floor, int source, long timeMs, String building) {
    boolean bluetooth = source == NativeTrackingJNI.nd_guide_location_source_bluetooth_get();
    boolean gps = source == NativeTrackingJNI.nd_guide_location_source_gps_get();
    if (!(bluetooth && tracking.bluetoothLocation != 0 || gps && tracking.gpsLocation != 0)
        || timeMs - lastLocationMs < tracking.locationIntervalS * 1000L) {
      return;
    }
    lastLocationMs = timeMs;
    events.add(new Object[] {NativeTrackingJNI.sp_telemetry_event_type_userlocation_get(), timeMs,
        json("type", "userlocation", "ts", timeMs, "lat", lat, "lon", lon, "accuracy", (double) accuracy, "floor", floor,
            "building", building, "source", bluetooth ? "bluetooth" : "gps", "device", platform)});
  }

  /** Writes the events and beacon aggregates gathered into the telemetry store and starts anew. */
  synchronized void writeAndResetTrackingData() {
    if (telemetry != null) {
      for (Object[] e : events) {
        telemetry.put((Integer) e[0], null, (Long) e[1], (String) e[2]);
      }
      for (Map.Entry<String, Aggregate> e : aggregates.entrySet()) {
        Aggregate a = e.getValue();
        JSONObject record = new JSONObject();
        try {
          record.put("type", a.known ? "known_beacon" : "unknown_beacon").put("beacon", e.getKey())
              .put("first", a.first).put("last", a.last).put("count", a.count).put("device", platform);
          if (a.count > 0) {
            record.put("rssi_avg", a.rssiSum / a.count).put("rssi_min", a.rssiMin).put("rssi_max", a.rssiMax);
          }
          if (a.tlm != null) {
            ByteBuffer t = ByteBuffer.wrap(a.tlm, 1, 12);
            record.put("battery_mv", t.getShort() & 0xffff).put("temperature", t.getShort() / 256.0)
                .put("adv_count", t.getInt() & 0xffffffffL).put("uptime_s", (t.getInt() & 0xffffffffL) / 10);
          }
        } catch (JSONException ex) {
          throw new IllegalStateException(ex);
        }
        telemetry.put(a.known ? NativeTrackingJNI.sp_telemetry_event_type_known_beacon_get()
            : NativeTrackingJNI.sp_telemetry_event_type_unknown_beacon_get(), e.getKey(), Math.max(a.first, a.last), record.toString());
      }
    }
    events.clear();
    aggregates.clear();
  }

  private static String json(Object... pairs) {
    JSONObject o = new JSONObject();
    try {
      for (int i = 0; i < pairs.length; i += 2) {
        o.put((String) pairs[i], pairs[i + 1]);
      }
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return o.toString();
  }
}
