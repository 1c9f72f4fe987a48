package com.fenrelio.sdk.internal.jni;

import static org.junit.Assert.assertEquals;
import static java.util.Arrays.asList;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class BeaconBridgeTest {
  private static final String BEACON = "u:af774f3518299426a456:000000000001";

  private static List<String> poll(BeaconStoreHandle store, long nowS) {
    List<String> out = new ArrayList<>();
    BeaconBridge.beginBeaconPoll(store, nowS);
    while (BeaconBridge.nextBeaconResult(store) == 0) {
      out.add(BeaconBridge.getBeaconResultBeaconId(store) + "/" + BeaconBridge.getBeaconResultType(store));
    }
    BeaconBridge.endBeaconResults(store);
    BeaconBridge.finishBeaconPoll(store, nowS);
    return out;
  }

  @Test
  public void readingsNearTheBeaconLongerThanItsDurationGiveDwellThenSilenceGivesExit() {
    BeaconStoreHandle store = BeaconBridge.createBeaconStore();
    BeaconBridge.initBeaconStore(store, "beaconfence.db", 100, null);
    // 3 m radius, exit after 10 s out of range, dwell after 5 s in range
    assertEquals(0, BeaconBridge.addBeaconFence(store, BEACON, 5, 3, 10, 5.0, "door"));

    for (long t = 100; t < 105; t++) {
      BeaconBridge.updateBeaconState(store, BEACON, -60, t);
      assertEquals(asList(), poll(store, t));
    }
    BeaconBridge.updateBeaconState(store, BEACON, -60, 105);
    assertEquals(asList(BEACON + "/" + BeaconConstants.DWELL), poll(store, 105));

    BeaconBridge.updateBeaconState(store, BEACON, -90, 110); // about 35 m away: out of range
    assertEquals(asList(), poll(store, 115));
    assertEquals(asList(BEACON + "/" + BeaconConstants.EXIT), poll(store, 116));
    assertEquals(asList(), poll(store, 130));
  }
}
