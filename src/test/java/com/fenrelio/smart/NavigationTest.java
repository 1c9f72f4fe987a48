package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mapbox.mapboxsdk.style.layers.Layer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Route preview and turn-by-turn navigation in SmartMapFragment. The start
 * downloads the route data from the back-end (backend-data/routes/all_routes: a corridor from the
 * cafe R101 on floor 0 to an elevator up to floor 1, and a piece by the toilets R102 that joins
 * nothing; the floor 1 corridor on to the meeting room R201 is route tile 7, which a search asks
 * for); positions come in as the positioning engine gives them.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

  private static final SmartMapObject CAFE = new SmartMapObject(61.4982, 23.7604, 0, "R101", "B1");
  private static final SmartMapObject MEETING_ROOM = new SmartMapObject(61.4985, 23.7612, 1, "R201", "B1");

  @Rule public final SdkTestRule sdk = new SdkTestRule();

  /** The map screen with the indoor blue dot on a device with Bluetooth LE, once the route data is in. */
  private MapTestHost open() throws Exception {
    PositioningTest.prepareDevice(sdk);
    MapTestHost host = MapTestHost.open(sdk, MapTestHost.blueDotConfig());
    sdk.idleUntil("the route database", () -> FileServices.getFileStore().entryFile("routes.db").exists());
    return host;
  }

  /**
   * A position as the positioning engine's guide makes it (LowLevelGuide.computePosition) and hands
   * it to its listeners, the indoor location source among them (which takes the floor from the
   * altitude); the engine passes on at most one position a second. The setters are called as the
   * guide calls them.
   */
  private void position(double lat, double lon, int floor) throws InterruptedException {
    SteerLocation location = BeaconFacade.createLocation("Fenrelio");
    location.setLatitude(lat);
    location.setLongitude(lon);
    location.setTime(System.currentTimeMillis());
    location.setAccuracy(2f);
    location.setAltitude(floor * 3.0);
    location.removeBearing();
    List<SdkCallbackAdapter> listeners = ReflectionHelpers.getField(BeaconFacade.getEventSink(), "listeners");
    for (SdkCallbackAdapter listener : listeners) {
      listener.onItem(location);
    }
    sdk.idleUntil("the position", () -> true);
    Thread.sleep(800);
  }

  private static List<String> routeLayers(MapTestHost host) {
    List<String> ids = new ArrayList<>();
    for (Layer layer : host.map().getMap().getStyle().getLayers()) {
      if (layer.getId().startsWith("route-")) {
        ids.add(layer.getId().replaceAll("-layer-.*", ""));
      }
    }
    return ids;
  }

  /** The calls from the first one that starts with this text on, count of them. */
  private static List<String> callsFrom(MapTestHost host, String call, int count) {
    for (int i = 0; i < host.calls.size(); i++) {
      if (host.calls.get(i).startsWith(call)) {
        return host.calls.subList(i, Math.min(i + count, host.calls.size()));
      }
    }
    return new ArrayList<>();
  }

  @Test
  public void previewThenNavigateToARoomOnAnotherFloorWithARerouteOnTheWay() throws Exception {
    MapTestHost host = open();
    position(61.4982, 23.7604, 0);
    NavigationUserTask task = new NavigationUserTask("R201", "B1");
    host.fragment.startUserTask(task);
    host.awaitCall(sdk, "onNavigationPreviewAppeared");
    assertEquals(Arrays.asList("onUserTaskResponse STARTED", "onNavigationPreviewAppeared"), callsFrom(host, "onUserTaskResponse", 2));
    assertSame(task, host.fragment.getCurrentUserTask());
    // the route on the map: its line, the floor change, the start and the destination
    assertTrue(routeLayers(host).containsAll(Arrays.asList("route-line", "route-floor-up", "route-origin", "route-destination")));
    assertEquals(Arrays.asList("Meeting Room Sauna", "76 m, 1 min", "Navigate"), host.sheetTexts());

    host.findViewById(R.id.route_preview_start).performClick();
    host.awaitCall(sdk, "onNavigationStarted");
    // the next step and the steps after it: east to the elevator, up, left, then right
    assertEquals(Arrays.asList("22 m", "In 22 m", "Then Turn left", "76 m", "1 min",
        "In 34 m, Turn right", "In 22 m, Continue", "Meeting Room Sauna"), host.sheetTexts());

    position(61.4982, 23.7606, 0);
    assertEquals(Arrays.asList("11 m", "In 11 m", "Then Turn left", "65 m", "1 min"), host.sheetTexts().subList(0, 5));
    position(61.4979, 23.7606, 0);  // 33 m off the route
    position(61.4982, 23.7607, 0);  // a new route from here
    sdk.idleUntil("the new route", () -> host.count("onNavigationStarted") == 2);
    position(61.4982, 23.7608, 1);  // out of the elevator
    position(61.4984, 23.7608, 1);
    assertEquals(Arrays.asList("11 m", "In 11 m", "Then Turn right", "32 m", "32 s"), host.sheetTexts().subList(0, 5));
    position(61.4985, 23.7610, 1);
    assertEquals(0, host.count("onNavigationDestinationReached"));
    position(61.4985, 23.7612, 1);

    assertEquals(Arrays.asList("onNavigationDestinationReached", "onNavigationEnded", "onUserTaskResponse COMPLETED"),
        callsFrom(host, "onNavigationDestinationReached", 3));
    assertNull(host.fragment.getCurrentUserTask());
    assertTrue(routeLayers(host).isEmpty());
  }

  @Test
  public void withoutPositionOrOriginOrWithoutRouteTheTaskFails() throws Exception {
    MapTestHost host = open();
    host.fragment.startUserTask(new NavigationUserTask(MEETING_ROOM));
    assertEquals(Arrays.asList("onUserTaskResponse STARTED", "onNavigationFailed USER_LOCATION_NOT_FOUND", "onUserTaskResponse ERROR"),
        callsFrom(host, "onUserTaskResponse", 3));
    assertNull(host.fragment.getCurrentUserTask());

    // the toilets are only on a piece of corridor that joins no other
    NavigationUserTask task = new NavigationUserTask(new SmartMapObject(61.4988, 23.7616, 0, "R102", "B1"));
    task.setOrigin(CAFE);
    host.fragment.startUserTask(task);
    host.awaitCall(sdk, "onNavigationFailed ROUTE_NOT_FOUND");
    assertEquals(Arrays.asList("onNavigationFailed ROUTE_NOT_FOUND", "onUserTaskResponse ERROR"),
        callsFrom(host, "onNavigationFailed ROUTE", 2));
    assertEquals(0, host.count("onNavigationPreviewAppeared"));
    assertNull(host.fragment.getCurrentUserTask());
  }

  @Test
  public void anotherTaskMeanwhileIsBusyAndCancelEndsTheTask() throws Exception {
    MapTestHost host = open();
    // from the cafe through a point by the elevator to the meeting room
    NavigationUserTask task = new NavigationUserTask(Arrays.asList(
        new SmartMapObject(61.4982, 23.7607, 0, "", "B1"), MEETING_ROOM));
    task.setOrigin(CAFE);
    host.fragment.startUserTask(task);
    host.awaitCall(sdk, "onNavigationPreviewAppeared");
    assertFalse(routeLayers(host).isEmpty());

    host.fragment.startUserTask(new NavigationUserTask("R102", "B1"));
    assertEquals("onUserTaskResponse BUSY", host.calls.get(host.calls.size() - 1));
    assertSame(task, host.fragment.getCurrentUserTask());

    host.fragment.cancelCurrentUserTask();
    host.awaitCall(sdk, "onUserTaskResponse CANCELLED");
    assertTrue(host.calls.contains("onNavigationEnded"));
    assertEquals(0, host.count("onNavigationFailed"));
    assertNull(host.fragment.getCurrentUserTask());
    assertTrue(routeLayers(host).isEmpty());
  }
}
