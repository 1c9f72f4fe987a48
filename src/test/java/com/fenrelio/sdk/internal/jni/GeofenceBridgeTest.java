package com.fenrelio.sdk.internal.jni;

import static org.junit.Assert.assertEquals;
import static java.util.Arrays.asList;

import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

public class GeofenceBridgeTest {
  /** A square on floor 2 around (61.5, 23.76), [lat, lon] pairs, with a small hole in its middle. */
  private static final double[] SQUARE = {61.499, 23.758, 61.499, 23.762, 61.501, 23.762, 61.501, 23.758};
  private static final double[] HOLE = {61.4998, 23.7595, 61.4998, 23.7605, 61.5002, 23.7605, 61.5002, 23.7595};
  private static final int FLOOR = 2;
  private static final int ENTRY = TransitionFlags.GEOFENCE_TRANSITION_ENTRY;
  private static final int EXIT = TransitionFlags.GEOFENCE_TRANSITION_EXIT;
  private static final int DWELL = TransitionFlags.GEOFENCE_TRANSITION_DWELLED_IN;

  private NativeList store;

  @Before
  public void setUp() {
    store = GeofenceBridge.createGeofence();
    GeofenceBridge.initGeofence(store, "geofences.db", 0, null);
  }

  private void addSquare(String id, int minDwellInMs) {
    GeofenceBridge.beginPolygonalGeofence(store, id, ENTRY | EXIT | DWELL, minDwellInMs, 0, 0, "lobby");
    GeofenceBridge.addPolygonalExterior(store, SQUARE, 4, FLOOR);
    GeofenceBridge.addPolygonalHole(store, HOLE, 4, FLOOR);
    GeofenceBridge.completePolygonalGeofence(store);
  }

  private List<String> evaluate(long tsMs, double lat, double lon, int floor) {
    List<String> out = new ArrayList<>();
    GeofenceBridge.beginEvaluation(store, tsMs, lat, lon, 5.0, floor);
    while (GeofenceBridge.nextEvaluationResult(store) == 0) {
      out.add(GeofenceBridge.getEvaluationResultIdentifier(store) + "/" + GeofenceBridge.getEvaluationResultInfo(store)
          + "/" + GeofenceBridge.getEvaluationResultTransition(store));
    }
    GeofenceBridge.endEvaluation(store);
    return out;
  }

  @Test
  public void positionOnAnotherFloorOrInsideTheHoleGivesNothing() {
    addSquare("a", 60000);
    assertEquals(asList(), evaluate(1000, 61.4995, 23.759, FLOOR + 1));
    assertEquals(asList(), evaluate(2000, 61.5, 23.76, FLOOR));
  }

  @Test
  public void dwellComesOnceAfterTheMinimumDwellTime() {
    addSquare("a", 10000);
    assertEquals(asList("a/lobby/" + ENTRY), evaluate(0, 61.4995, 23.759, FLOOR));
    assertEquals(asList(), evaluate(9999, 61.4995, 23.759, FLOOR));
    assertEquals(asList("a/lobby/" + DWELL), evaluate(10000, 61.4995, 23.759, FLOOR));
    assertEquals(asList(), evaluate(20000, 61.4995, 23.759, FLOOR));
  }
}
