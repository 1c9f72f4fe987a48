package com.fenrelio.sdk.internal.jni;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A beacon fence store: the fences by beacon id and the results of the current poll. Kept in
 * memory, like the geofences.
 */
public class BeaconStoreHandle {
  static final class Fence {
    final double radiusM;
    final long timeoutS;
    final double durationS;
    long firstInRangeS = -1;
    long lastInRangeS = -1;
    boolean dwelling;

    Fence(double radiusM, long timeoutS, double durationS) {
      this.radiusM = radiusM;
      this.timeoutS = timeoutS;
      this.durationS = durationS;
    }
  }

  final Map<String, Fence> fences = new LinkedHashMap<>();
  /** {beacon id, type} of each result. */
  NativeIter<Object[]> results;

  BeaconStoreHandle() {}
}
