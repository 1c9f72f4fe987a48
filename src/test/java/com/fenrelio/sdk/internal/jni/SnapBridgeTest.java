package com.fenrelio.sdk.internal.jni;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnapBridgeTest {

  private static final double LAT = 61.5, LON = 23.76;
  private static final double M_LAT = 1 / 111194.93, M_LON = M_LAT / Math.cos(Math.toRadians(LAT));

  /** The route 20 m east (step 0), then 20 m north (step 1), on floor 2, set as RouteTracker does. */
  private static NativeSnap route() {
    NativeSnap snap = SnapBridge.initSnap(SnapBridge.createSnap(3), null);
    assertEquals(0, SnapBridge.setRoutePoint(snap, 0, LAT, LON, 2, 0));
    assertEquals(0, SnapBridge.setRoutePoint(snap, 1, LAT, LON + 20 * M_LON, 2, 1));
    assertEquals(0, SnapBridge.setRoutePoint(snap, 2, LAT + 20 * M_LAT, LON + 20 * M_LON, 2, 1));
    assertEquals(-1, SnapBridge.setRoutePoint(snap, 3, LAT, LON, 2, 1));
    SnapBridge.setRoutePointsComplete(snap);
    return snap;
  }

  @Test
  public void positionBesideTheRouteSnapsOntoTheRightSegment() {
    NativeSnap snap = route();

    // 1 m west of the second segment, 5 m up it
    assertEquals(0, SnapBridge.updateSnap(snap, LAT + 5 * M_LAT, LON + 19 * M_LON, 3, 2, 1000));
    assertEquals(1, SnapBridge.getCurrentStep(snap));
    assertEquals(LAT + 5 * M_LAT, SnapBridge.getLocationOnRouteLatitude(snap), 1e-8);
    assertEquals(LON + 20 * M_LON, SnapBridge.getLocationOnRouteLongitude(snap), 1e-8);
    assertEquals(2, SnapBridge.getLocationOnRouteLevel(snap));
    assertEquals(1, SnapBridge.getDistanceToRoute(snap), 0.01);
    assertEquals(15, SnapBridge.getDistanceToGoalHorizontalM(snap), 0.01);
    assertEquals(15, SnapBridge.getDistanceToNextStepM(snap), 0.01);
    assertEquals(15, SnapBridge.getTimeToGoalS(snap), 0.01);
    assertEquals(0, SnapBridge.getDistanceToGoalLevels(snap));
    assertEquals(0, SnapBridge.getRouteBearingDeg(snap), 0.01);

    // 2 m south of the first segment, 5 m along it
    assertEquals(0, SnapBridge.updateSnap(snap, LAT - 2 * M_LAT, LON + 5 * M_LON, 3, 2, 2000));
    assertEquals(0, SnapBridge.getCurrentStep(snap));
    assertEquals(2, SnapBridge.getDistanceToRoute(snap), 0.01);
    assertEquals(15, SnapBridge.getDistanceToNextStepM(snap), 0.01);
    assertEquals(15, SnapBridge.getTimeToNextStepS(snap), 0.01);
    assertEquals(35, SnapBridge.getDistanceToGoalHorizontalM(snap), 0.01);
    assertEquals(90, SnapBridge.getRouteBearingDeg(snap), 0.01);

    // at the goal
    assertEquals(0, SnapBridge.updateSnap(snap, LAT + 20 * M_LAT, LON + 20 * M_LON, 3, 2, 3000));
    assertEquals(0, SnapBridge.getDistanceToGoalSegmentHorizontalM(snap), 0.01);
    assertEquals(0, SnapBridge.getStraightDistanceToGoalSegmentM(snap, LAT + 20 * M_LAT, LON + 20 * M_LON), 0.01);

    // another floor: no segment to snap to
    assertEquals(1, SnapBridge.updateSnap(snap, LAT, LON, 3, 3, 4000));
    SnapBridge.freeSnap(snap);
  }
}
