package com.fenrelio.sdk.internal.jni;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Beacon fences: a beacon heard within a fence's radius for durationS seconds gives DWELL; after
 * that, timeoutS seconds without it in range give EXIT. Times are in seconds. Readings are RSSI
 * values, turned into a distance with -59 dBm at 1 m and free-space loss.
 */
public final class BeaconBridge {
  private BeaconBridge() {}

  public static BeaconStoreHandle createBeaconStore() {
    return new BeaconStoreHandle();
  }

  /** The fences are kept in memory; the path is not used. */
  public static BeaconStoreHandle initBeaconStore(BeaconStoreHandle store, String path, long nowS, NativeCallback callback) {
    return store;
  }

  /** The mask and info are not used here: the caller filters the results by its own mask. */
  public static int addBeaconFence(BeaconStoreHandle store, String beaconId, int mask, double radiusM, long timeoutS, double durationS, String info) {
    if (beaconId == null) {
      return -1;
    }
    store.fences.put(beaconId, new BeaconStoreHandle.Fence(radiusM, timeoutS, durationS));
    return 0;
  }

  /** A radius of 0 or less takes every reading as in range; readings outside -127..20 dBm are ignored. */
  public static void updateBeaconState(BeaconStoreHandle store, String beaconId, int rssi, long nowS) {
    BeaconStoreHandle.Fence fence = store.fences.get(beaconId);
    if (fence == null || rssi < -127 || rssi > 20) {
      return;
    }
    double distanceM = Math.pow(10, (GuideEngine.RSSI_1M - rssi) / 20.0);
    if (fence.radiusM <= 0 || distanceM <= fence.radiusM) {
      if (fence.firstInRangeS < 0) {
        fence.firstInRangeS = nowS;
      }
      fence.lastInRangeS = nowS;
    }
  }

  public static void beginBeaconPoll(BeaconStoreHandle store, long nowS) {
    List<Object[]> results = new ArrayList<>();
    for (Map.Entry<String, BeaconStoreHandle.Fence> entry : store.fences.entrySet()) {
      BeaconStoreHandle.Fence fence = entry.getValue();
      if (fence.firstInRangeS < 0) {
        continue;
      }
      boolean stale = nowS - fence.lastInRangeS > fence.timeoutS;
      if (fence.dwelling && stale) {
        fence.dwelling = false;
        fence.firstInRangeS = -1;
        results.add(new Object[] {entry.getKey(), BeaconConstants.EXIT});
      } else if (!fence.dwelling && !stale && nowS - fence.firstInRangeS >= fence.durationS) {
        fence.dwelling = true;
        results.add(new Object[] {entry.getKey(), BeaconConstants.DWELL});
      }
    }
    store.results = new NativeIter<>(results);
  }

  /** 0 when it moved to a result, 1 at the end. */
  public static int nextBeaconResult(BeaconStoreHandle store) {
    return store.results == null ? 1 : store.results.next();
  }

  public static String getBeaconResultBeaconId(BeaconStoreHandle store) {
    Object[] result = result(store);
    return result == null ? null : (String) result[0];
  }

  public static int getBeaconResultType(BeaconStoreHandle store) {
    Object[] result = result(store);
    return result == null ? 0 : (Integer) result[1];
  }

  public static void endBeaconResults(BeaconStoreHandle store) {
    store.results = null;
  }

  private static Object[] result(BeaconStoreHandle store) {
    return store.results == null ? null : store.results.current();
  }

  /** Forgets the readings of fences not yet dwelling once they are older than the timeout. */
  public static void finishBeaconPoll(BeaconStoreHandle store, long nowS) {
    for (BeaconStoreHandle.Fence fence : store.fences.values()) {
      if (!fence.dwelling && fence.firstInRangeS >= 0 && nowS - fence.lastInRangeS > fence.timeoutS) {
        fence.firstInRangeS = -1;
      }
    }
  }
}
