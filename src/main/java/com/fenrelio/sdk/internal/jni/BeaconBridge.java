package com.fenrelio.sdk.internal.jni;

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
    double distanceM = Math.pow(10, (-59 - rssi) / 20.0);
    if (fence.radiusM <= 0 || distanceM <= fence.radiusM) {
      if (fence.firstInRangeS < 0) {
        fence.firstInRangeS = nowS;
      }
      fence.lastInRangeS = nowS;
    }
  }

  public static void beginBeaconPoll(BeaconStoreHandle store, long nowS) {
    store.resultIds.clear();
    store.resultTypes.clear();
    store.resultIndex = -1;
    for (Map.Entry<String, BeaconStoreHandle.Fence> entry : store.fences.entrySet()) {
      BeaconStoreHandle.Fence fence = entry.getValue();
      if (fence.firstInRangeS < 0) {
        continue;
      }
      boolean stale = nowS - fence.lastInRangeS > fence.timeoutS;
      if (fence.dwelling && stale) {
        fence.dwelling = false;
        fence.firstInRangeS = -1;
        store.resultIds.add(entry.getKey());
        store.resultTypes.add(BeaconConstants.EXIT);
      } else if (!fence.dwelling && !stale && nowS - fence.firstInRangeS >= fence.durationS) {
        fence.dwelling = true;
        store.resultIds.add(entry.getKey());
        store.resultTypes.add(BeaconConstants.DWELL);
      }
    }
  }

  /** 0 when it moved to a result, 1 at the end. */
  public static int nextBeaconResult(BeaconStoreHandle store) {
    if (store.resultIndex >= store.resultIds.size()) {
      return 1;
    }
    store.resultIndex++;
    return store.resultIndex < store.resultIds.size() ? 0 : 1;
  }

  public static String getBeaconResultBeaconId(BeaconStoreHandle store) {
    int i = store.resultIndex;
    return i >= 0 && i < store.resultIds.size() ? store.resultIds.get(i) : null;
  }

  public static int getBeaconResultType(BeaconStoreHandle store) {
    int i = store.resultIndex;
    return i >= 0 && i < store.resultTypes.size() ? store.resultTypes.get(i) : 0;
  }

  public static void endBeaconResults(BeaconStoreHandle store) {
    store.resultIds.clear();
    store.resultTypes.clear();
    store.resultIndex = -1;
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
