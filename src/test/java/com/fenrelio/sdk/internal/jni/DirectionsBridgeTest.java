package com.fenrelio.sdk.internal.jni;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectionsBridgeTest {

  private static final double LAT = 61.5, LON = 23.76;
  private static final double M_LAT = 1 / 111194.93, M_LON = M_LAT / Math.cos(Math.toRadians(LAT));

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /** [lon, lat, level] of the point x metres east and y metres north of (LAT, LON). */
  private static String at(double x, double y, int level) {
    return "[" + (LON + x * M_LON) + "," + (LAT + y * M_LAT) + "," + level + "]";
  }

  private static String line(String type, String... points) {
    return "{\"type\":\"Feature\",\"properties\":{\"travel_type\":\"" + type + "\"},"
        + "\"geometry\":{\"type\":\"LineString\",\"coordinates\":[" + String.join(",", points) + "]}}";
  }

  private File file(String name, String members, String... features) throws IOException {
    File file = new File(folder.getRoot(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(("{\"type\":\"FeatureCollection\"," + members + "\"features\":[" + String.join(",", features) + "]}").getBytes("UTF-8"));
    }
    return file;
  }

  /** A manager on routes.db in the test folder, with the route data file added when given. */
  private DirectionsManager manager(File data) {
    DirectionsManager manager = DirectionsBridge.initDirectionsManager(DirectionsBridge.createDirectionsManager(),
        new File(folder.getRoot(), "routes.db").getAbsolutePath(), 0, null);
    if (data != null) {
      assertEquals(0, DirectionsBridge.addManagerTile(manager, data.getAbsolutePath()));
    }
    return manager;
  }

  private static RouteSearch search(DirectionsManager manager, double x0, double y0, int level0, double x1, double y1, int level1) {
    RouteSearch search = RoutingNative.createSearch(manager, 1);
    assertEquals(0, RoutingNative.setOrigin(search, LAT + y0 * M_LAT, LON + x0 * M_LON, level0));
    assertEquals(1, RoutingNative.addDestination(search, LAT + y1 * M_LAT, LON + x1 * M_LON, level1));
    return search;
  }

  /** The found route's through points (x,y,level in metres) with their actions, and its length, read as RouteBuilder does. */
  private static List<String> readRoute(RouteSearch search) throws Exception {
    List<String> route = new ArrayList<>();
    int count = DirectionsBridge.getRouteStepCount(search);
    float length = 0;
    for (int i = 0; i < count; i++) {
      DirectionsBridge.loadSolverRouteStep(search, i);
      length += DirectionsBridge.getRouteStepSrcLengthM(search);
      route.add(Math.round((DirectionsBridge.getRouteStepThroughLon(search) - LON) / M_LON) + ","
          + Math.round((DirectionsBridge.getRouteStepThroughLat(search) - LAT) / M_LAT) + ","
          + DirectionsBridge.getRouteStepThroughLvl(search) + " "
          + new JSONObject(DirectionsBridge.getRouteStepInstruction(search)).getString("action"));
    }
    route.add("length " + Math.round(length + DirectionsBridge.getRouteStepDstLengthM(search)));
    assertEquals(1L, DirectionsBridge.getRouteStepDstPointId(search));
    return route;
  }

  @Test
  public void twoFloorNetworkGivesTheShortestRouteWithAFloorChange() throws Exception {
    DirectionsManager manager = manager(file("all_routes", "",
        line("walk", at(0, 0, 0), at(20, 0, 0), at(60, 0, 0)),
        line("elevator", at(20, 0, 0), at(20, 0, 1)),
        line("stairs", at(60, 0, 0), at(60, 5, 1)),
        line("walk", at(20, 0, 1), at(20, 30, 1), at(60, 5, 1)),
        // a floor change on a walkway is no link
        line("walk", at(0, 0, 0), at(0, 30, 1), at(20, 30, 1))));
    RouteSearch search = search(manager, 0, 2, 0, 18, 30, 1);

    assertEquals(0, RoutingNative.startSearch(search));
    assertEquals(RoutingStatus.ROUTE_FOUND, RoutingNative.nextRoute(search));
    // from the origin 2 m off the network, east, up the elevator, north, west to the destination
    assertEquals(Arrays.asList("0,0,0 turn_left", "20,0,0 go_upwards", "20,0,1 turn_left", "20,30,1 turn_left", "length 54"),
        readRoute(search));
    DirectionsBridge.loadSolverRouteStep(search, 3);
    assertEquals(1, DirectionsBridge.getRouteStepDstLvl(search));
    assertEquals(RoutingStatus.FINISHED, RoutingNative.nextRoute(search));
    RoutingNative.releaseSearch(manager, search);

    // the route database is read again on the next start
    RouteSearch again = search(manager(null), 0, 0, 0, 20, 30, 1);
    assertEquals(0, RoutingNative.startSearch(again));
    assertEquals(RoutingStatus.ROUTE_FOUND, RoutingNative.nextRoute(again));
    assertEquals(Arrays.asList("20,0,0 go_upwards", "20,0,1 turn_left", "length 50"), readRoute(again));
  }

  @Test
  public void neededTileIsAskedForAndTheSearchGoesOnOnceAdded() throws Exception {
    String box = "[" + (LON + 45 * M_LON) + "," + (LAT - 10 * M_LAT) + "," + (LON + 100 * M_LON) + "," + (LAT + 10 * M_LAT) + "]";
    DirectionsManager manager = manager(file("all_routes", "\"tiles\":[{\"index\":7,\"bbox\":" + box + "}],",
        line("walk", at(0, 0, 0), at(50, 0, 0))));
    File tile = file("7.tile", "\"tile\":7,", line("walk", at(50, 0, 0), at(70, 0, 0), at(70, 20, 0)));
    RouteSearch search = search(manager, 0, 0, 0, 70, 10, 0);

    assertEquals(RoutingStatus.NEEDS_TILE, RoutingNative.startSearch(search));
    assertEquals("7", RoutingNative.getRequiredTile(search));
    assertEquals(0, RoutingNative.addTile(search, tile.getAbsolutePath()));
    assertEquals(0, RoutingNative.startSearch(search));
    assertEquals(RoutingStatus.ROUTE_FOUND, RoutingNative.nextRoute(search));
    assertEquals(Arrays.asList("50,0,0 continue", "70,0,0 turn_left", "length 80"), readRoute(search));
  }
}
