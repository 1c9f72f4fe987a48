package com.fenrelio.sdk.internal.jni;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The native geofencing functions: circular and polygonal fences, each on its floor, evaluated
 * against positions. Fences are kept in memory for the life of the handle; the store path is
 * accepted and not used, since GeofenceMonitor keeps its Java list only in memory and ignores the
 * registration of an id the store already lists.
 * Iteration follows the native protocol (NativeIter).
 */
class NativeGeofencingJNI {
  private static final int EXIT = 1;
  private static final int DWELLED_OUT = 2;
  private static final int ENTRY = 4;
  private static final int DWELLED_IN = 8;

  private static final int UNKNOWN = 0;
  private static final int INSIDE = 1;
  private static final int EXITED = 2;

  private static final class Ring {
    final double[] latLon;
    final int count;
    final int floor;

    Ring(double[] latLon, int count, int floor) {
      this.latLon = latLon;
      this.count = count;
      this.floor = floor;
    }
  }

  private static final class Fence {
    String id;
    String info;
    int transitions;
    int minDwellInMs;
    int minDwellOutMs;
    long expiresAtMs;
    boolean circular;
    double lat;
    double lon;
    double radiusM;
    int floor;
    final List<Ring> exteriors = new ArrayList<>();
    final List<Ring> holes = new ArrayList<>();
    int state = UNKNOWN;
    long since;
    boolean dwelled;
  }

  private static final class Geofences {
    final Map<String, Fence> fences = new LinkedHashMap<>();
    Fence pending;
    NativeIter<Fence> iter;
    NativeIter<Object[]> results;
  }

  static long sp_geofence_alloc() {
    return Handles.put(new Geofences());
  }

  static long sp_geofence_init(long g, String dbPath, long tsMs, long logCb) {
    return Handles.get(g, Geofences.class) == null ? 0 : g;
  }

  static void sp_geofence_iter_start(long g) {
    Geofences store = Handles.get(g, Geofences.class);
    if (store != null) {
      store.iter = new NativeIter<>(new ArrayList<>(store.fences.values()));
    }
  }

  /** Lists the fences that contain the point; the accuracy is not used. */
  static int sp_geofence_iter_start_with_location(long g, double lat, double lon, double accuracy, int level) {
    Geofences store = Handles.get(g, Geofences.class);
    if (store == null) {
      return 1;
    }
    List<Fence> found = new ArrayList<>();
    for (Fence fence : store.fences.values()) {
      if (contains(fence, lat, lon, level)) {
        found.add(fence);
      }
    }
    store.iter = new NativeIter<>(found);
    return 0;
  }

  static int sp_geofence_iter_next(long g) {
    Geofences store = Handles.get(g, Geofences.class);
    return store == null || store.iter == null ? 1 : store.iter.next();
  }

  static String sp_geofence_iter_get_identifier(long g) {
    Fence fence = iterFence(g);
    return fence == null ? null : fence.id;
  }

  static String sp_geofence_iter_get_info(long g) {
    Fence fence = iterFence(g);
    return fence == null ? null : fence.info;
  }

  static int sp_geofence_iter_get_transitions(long g) {
    Fence fence = iterFence(g);
    return fence == null ? 0 : fence.transitions;
  }

  static void sp_geofence_iter_end(long g) {
    Geofences store = Handles.get(g, Geofences.class);
    if (store != null) {
      store.iter = null;
    }
  }

  /**
   * Moves every fence's state to the position at tsMs and keeps the transitions that the fence
   * asked for: entry, dwelled in after minDwellIn inside, exit, dwelled out after minDwellOut
   * outside. A new fence starts unknown, so a first position inside gives entry. Expired fences
   * are dropped; an expiry of 0 or -1 never expires. The accuracy is not used.
   */
  static int sp_geofence_evaluation_begin(long g, long tsMs, double lat, double lon, double accuracy, int floor) {
    Geofences store = Handles.get(g, Geofences.class);
    if (store == null) {
      return 1;
    }
    List<Object[]> results = new ArrayList<>();
    for (Iterator<Fence> it = store.fences.values().iterator(); it.hasNext(); ) {
      Fence fence = it.next();
      if (fence.expiresAtMs > 0 && tsMs >= fence.expiresAtMs) {
        it.remove();
        continue;
      }
      if (contains(fence, lat, lon, floor)) {
        if (fence.state != INSIDE) {
          fence.state = INSIDE;
          fence.since = tsMs;
          fence.dwelled = false;
          addResult(results, fence, ENTRY);
        }
        if (!fence.dwelled && tsMs - fence.since >= fence.minDwellInMs) {
          fence.dwelled = true;
          addResult(results, fence, DWELLED_IN);
        }
      } else if (fence.state == INSIDE) {
        fence.state = EXITED;
        fence.since = tsMs;
        fence.dwelled = false;
        addResult(results, fence, EXIT);
      } else if (fence.state == EXITED) {
        if (!fence.dwelled && tsMs - fence.since >= fence.minDwellOutMs) {
          fence.dwelled = true;
          addResult(results, fence, DWELLED_OUT);
        }
      }
    }
    store.results = new NativeIter<>(results);
    return 0;
  }

  static int sp_geofence_evaluation_next_result(long g) {
    Geofences store = Handles.get(g, Geofences.class);
    return store == null || store.results == null ? 1 : store.results.next();
  }

  static String sp_geofence_evaluation_result_get_identifier(long g) {
    Object[] result = result(g);
    return result == null ? null : (String) result[0];
  }

  static String sp_geofence_evaluation_result_get_info(long g) {
    Object[] result = result(g);
    return result == null ? null : (String) result[1];
  }

  static int sp_geofence_evaluation_result_get_transition(long g) {
    Object[] result = result(g);
    return result == null ? 0 : (Integer) result[2];
  }

  static void sp_geofence_evaluation_end(long g) {
    Geofences store = Handles.get(g, Geofences.class);
    if (store != null) {
      store.results = null;
    }
  }

  static int sp_geofence_add_circular(long g, String id, int transitions, double lat, double lon, double radiusM,
                                      int floor, int minDwellInMs, int minDwellOutMs, long expiresAtMs, String info) {
    Geofences store = Handles.get(g, Geofences.class);
    if (store == null || id == null || radiusM <= 0) {
      return -1;
    }
    Fence fence = newFence(id, transitions, minDwellInMs, minDwellOutMs, expiresAtMs, info);
    fence.circular = true;
    fence.lat = lat;
    fence.lon = lon;
    fence.radiusM = radiusM;
    fence.floor = floor;
    store.fences.put(id, fence);
    return 0;
  }

  /** Opens a polygonal fence; its exteriors and holes follow, then complete adds it. */
  static int sp_geofence_add_polygonal_begin(long g, String id, int transitions, int minDwellInMs, int minDwellOutMs,
                                             long expiresAtMs, String info) {
    Geofences store = Handles.get(g, Geofences.class);
    if (store == null || id == null) {
      return -1;
    }
    store.pending = newFence(id, transitions, minDwellInMs, minDwellOutMs, expiresAtMs, info);
    return 0;
  }

  /** latLonPairs holds pointCount [lat, lon] pairs. */
  static int sp_geofence_add_polygonal_add_exterior(long g, double[] latLonPairs, int pointCount, int floor) {
    return addRing(g, false, latLonPairs, pointCount, floor);
  }

  static int sp_geofence_add_polygonal_add_hole(long g, double[] latLonPairs, int pointCount, int floor) {
    return addRing(g, true, latLonPairs, pointCount, floor);
  }

  static int sp_geofence_add_polygonal_complete(long g) {
    Geofences store = Handles.get(g, Geofences.class);
    if (store == null || store.pending == null) {
      return -1;
    }
    store.fences.put(store.pending.id, store.pending);
    store.pending = null;
    return 0;
  }

  /** 0 when the fence was there, 1 otherwise. */
  static int sp_geofence_remove(long g, String id) {
    Geofences store = Handles.get(g, Geofences.class);
    return store != null && id != null && store.fences.remove(id) != null ? 0 : 1;
  }

  static int SP_GEOFENCE_TYPE_CIRCULAR_get() { return 0; }
  static int SP_GEOFENCE_TYPE_POLYGONAL_get() { return 1; }
  static int SP_GEOFENCE_TRANSITION_EXIT_get() { return EXIT; }
  static int SP_GEOFENCE_TRANSITION_DWELLED_OUT_get() { return DWELLED_OUT; }
  static int SP_GEOFENCE_TRANSITION_ENTRY_get() { return ENTRY; }
  static int SP_GEOFENCE_TRANSITION_DWELLED_IN_get() { return DWELLED_IN; }
  static int SP_GEOFENCE_TRANSITION_ALL_get() { return EXIT | DWELLED_OUT | ENTRY | DWELLED_IN; }

  private static Fence newFence(String id, int transitions, int minDwellInMs, int minDwellOutMs, long expiresAtMs, String info) {
    Fence fence = new Fence();
    fence.id = id;
    fence.info = info;
    fence.transitions = transitions;
    fence.minDwellInMs = minDwellInMs;
    fence.minDwellOutMs = minDwellOutMs;
    fence.expiresAtMs = expiresAtMs;
    return fence;
  }

  private static int addRing(long g, boolean hole, double[] latLonPairs, int pointCount, int floor) {
    Geofences store = Handles.get(g, Geofences.class);
    if (store == null || store.pending == null || latLonPairs == null || pointCount < 3 || latLonPairs.length < pointCount * 2) {
      return -1;
    }
    (hole ? store.pending.holes : store.pending.exteriors).add(new Ring(latLonPairs.clone(), pointCount, floor));
    return 0;
  }

  private static void addResult(List<Object[]> results, Fence fence, int transition) {
    if ((fence.transitions & transition) != 0) {
      results.add(new Object[] {fence.id, fence.info, transition});
    }
  }

  private static Fence iterFence(long g) {
    Geofences store = Handles.get(g, Geofences.class);
    return store == null || store.iter == null ? null : store.iter.current();
  }

  private static Object[] result(long g) {
    Geofences store = Handles.get(g, Geofences.class);
    return store == null || store.results == null ? null : store.results.current();
  }

  /** Integer.MIN_VALUE, the unknown floor, on either side matches any floor. */
  private static boolean sameFloor(int a, int b) {
    return a == b || a == Integer.MIN_VALUE || b == Integer.MIN_VALUE;
  }

  /** A circle holds the points within its radius; a polygon those inside one of its exteriors and in none of its holes on that floor. */
  private static boolean contains(Fence fence, double lat, double lon, int floor) {
    if (fence.circular) {
      return sameFloor(fence.floor, floor) && RouteNetwork.distance(fence.lat, fence.lon, lat, lon) <= fence.radiusM;
    }
    return inAny(fence.exteriors, lat, lon, floor) && !inAny(fence.holes, lat, lon, floor);
  }

  private static boolean inAny(List<Ring> rings, double lat, double lon, int floor) {
    for (Ring ring : rings) {
      if (sameFloor(ring.floor, floor) && inRing(ring, lat, lon)) {
        return true;
      }
    }
    return false;
  }

  /** Even-odd rule on the [lat, lon] ring. */
  private static boolean inRing(Ring ring, double lat, double lon) {
    boolean inside = false;
    double[] p = ring.latLon;
    for (int i = 0, j = ring.count - 1; i < ring.count; j = i++) {
      double latI = p[i * 2], lonI = p[i * 2 + 1], latJ = p[j * 2], lonJ = p[j * 2 + 1];
      if ((latI > lat) != (latJ > lat) && lon < (lonJ - lonI) * (lat - latI) / (latJ - latI) + lonI) {
        inside = !inside;
      }
    }
    return inside;
  }
}
