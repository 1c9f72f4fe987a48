package com.fenrelio.sdk.internal.jni;

import static org.junit.Assert.assertEquals;
import static java.util.Arrays.asList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelemetryBridgeTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private static List<String> records(NativeMap t, SpTelemetryEventType type, long upTo) {
    List<String> out = new ArrayList<>();
    TelemetryBridge.startTelemetryIter(t, type, upTo);
    while (TelemetryBridge.nextTelemetryIter(t) == 0) {
      String key = TelemetryBridge.usesUniqueKey(type) == 1 ? TelemetryBridge.getTelemetryIterUniqueKey(t) + "=" : "";
      out.add(key + TelemetryBridge.getTelemetryIterData(t));
    }
    TelemetryBridge.endTelemetryIter(t);
    return out;
  }

  @Test
  public void recordsOfOneTypeComeBackUpToATimestampAndGoOnRemovalWhileAnotherTypesStay() {
    String path = new File(folder.getRoot(), "telemetry.db").getPath();
    TelemetryStore guide = TelemetryStore.open(path);
    guide.put(SpTelemetryEventType.USERLOCATION.getValue(), null, 1000, "{\"type\":\"userlocation\",\"ts\":1000}");
    guide.put(SpTelemetryEventType.USERLOCATION.getValue(), null, 3000, "{\"type\":\"userlocation\",\"ts\":3000}");
    guide.put(SpTelemetryEventType.KNOWN_BEACON.getValue(), "u:af774f3518299426a456:000000000001", 2500,
        "{\"type\":\"known_beacon\",\"beacon\":\"u:af774f3518299426a456:000000000001\"}");

    NativeMap t = TelemetryBridge.createTelemetry();
    TelemetryBridge.initTelemetry(t, path, System.currentTimeMillis(), null);
    assertEquals(asList("{\"type\":\"userlocation\",\"ts\":1000}"), records(t, SpTelemetryEventType.USERLOCATION, 2000));

    TelemetryBridge.removeTelemetryData(t, 2000);
    assertEquals(asList(), records(t, SpTelemetryEventType.USERLOCATION, 2000));
    assertEquals(asList("{\"type\":\"userlocation\",\"ts\":3000}"), records(t, SpTelemetryEventType.USERLOCATION, 5000));
    assertEquals(asList("u:af774f3518299426a456:000000000001={\"type\":\"known_beacon\",\"beacon\":\"u:af774f3518299426a456:000000000001\"}"),
        records(t, SpTelemetryEventType.KNOWN_BEACON, 5000));
  }
}
