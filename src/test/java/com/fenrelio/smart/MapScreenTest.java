package com.fenrelio.smart;

import static com.fenrelio.smart.MapTestHost.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The map screen: SmartMapFragment in a host activity. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

  private static final LatLng CAFE = new LatLng(61.4982, 23.7604);          // R101, floor 0
  private static final LatLng MEETING_ROOM = new LatLng(61.4985, 23.7612);  // R201, floor 1

  @Rule public final SdkTestRule sdk = new SdkTestRule();

  private final List<String> responses = new ArrayList<>();

  @Test
  public void j05TheMapLoadsOnceFromTheStyleServedByTheMapServer() throws Exception {
    MapTestHost host = MapTestHost.open(sdk);
    Style style = host.map().getMap().getStyle();
    // the style came from the back-end into the store, and to the map from the SDK's MapServer,
    // which also served its GeoJSON "tiles" out of the store
    assertTrue(FileServices.getFileStore().entryFile("style").length() > 0);
    MapServer server = ReflectionHelpers.getField(host.fragment.getMapView(), "styleLoader");
    assertTrue(server.getUrl().matches("http://localhost:\\d+/style"));
    assertEquals(4, ((GeoJsonSource) style.getSource("indoor")).querySourceFeatures(null).size());
    sdk.idleUntil("the loading overlay gone",
        () -> host.findViewById(R.id.sp_map_overlay_screen).getVisibility() == View.GONE);
    // the startup view of the config: building B1 in view, its default floor shown
    host.awaitCall(sdk, "onVisibleFloorChanged 0 B1");
    assertEquals(1, host.count("onMapLoaded"));
  }

  @Test
  public void j05AStyleOutsideTheAllowedDomainsShowsAMessageAndNoMap() throws Exception {
    // style at http://localhost/map/style/buildings
    MapTestHost.startSdk(sdk, MapTestHost.mapConfig().replace("/mapvendor.example/", "/map/"));
    MapTestHost host = MapTestHost.create();
    sdk.idleUntil("the overlay message", () -> texts(host.findViewById(R.id.sp_map_overlay_screen)).contains(
        "Failed to load map style: Unsupported map style domain: localhost"));
    assertNull(host.map());
    assertEquals(0, host.count("onMapLoaded"));
  }

  @Test
  public void j06FloorsFollowTheCameraAndTheLevelPicker() throws Exception {
    MapTestHost host = MapTestHost.open(sdk);
    host.fragment.setCamera(61.4985, 23.7610, 18, 0, 0, 1, "B1");
    host.awaitCall(sdk, "onVisibleFloorChanged 1 B1");
    assertTrue(filter(host, "room-fill").contains("[\"filter-==\", \"layerIndex\", 1.0]"));
    assertTrue(filter(host, "room-label").contains("[\"filter-==\", \"layerIndex\", 1.0]"));

    View ground = levelRow(host.findViewById(R.id.fenrelio_map_level_switcher), "Ground");
    assertNotNull(ground);
    ground.performClick();
    host.awaitCall(sdk, "onVisibleFloorChanged 0 B1");
    assertTrue(filter(host, "room-fill").contains("[\"filter-==\", \"layerIndex\", 0.0]"));
  }

  @Test
  public void j06AFloorChangeRewritesOnlyTheFiltersOwnValues() {
    String filter = FilterExpressionBuilder.buildExpression("[\"all\", [\"filter-==\", \"layerIndex\", 1.0], "
        + "[\"filter-==\", \"buildingRef\", \"B1\"], [\"filter->=\", \"height\", 11.0]]", "B1", 0).toString();
    assertEquals("[\"all\", [\"filter-==\", \"layerIndex\", 0.0], "
        + "[\"filter-==\", \"buildingRef\", \"B1\"], [\"filter->=\", \"height\", 11.0]]", filter);
  }

  @Test
  public void j07CameraRequestsBeforeTheMapIsReadyAreKeptAndApplied() throws Exception {
    MapTestHost.startSdk(sdk, MapTestHost.mapConfig());
    MapTestHost host = MapTestHost.create();
    host.fragment.setCamera(10, 10, 3);
    host.fragment.setCamera(CAFE.getLatitude(), CAFE.getLongitude(), 19);  // only the last one counts
    host.fragment.setWidgetPadding(10, 20, 30, 40);                        // top, right, bottom, left
    host.awaitCall(sdk, "onMapLoaded");
    idle();

    SmartMapCameraOptions camera = host.fragment.getSmartMapCameraOptions();
    assertEquals(CAFE.getLatitude(), camera.getLatitude(), 1e-9);
    assertEquals(CAFE.getLongitude(), camera.getLongitude(), 1e-9);
    assertEquals(19, camera.getZoomLevel(), 1e-9);
    View padding = host.findViewById(R.id.sp_map_padding);
    assertEquals(Arrays.asList(10, 20, 30, 40),
        Arrays.asList(padding.getPaddingTop(), padding.getPaddingRight(), padding.getPaddingBottom(), padding.getPaddingLeft()));
    assertArrayEquals(new int[] {40, 10, 20, 30}, host.fragment.getWidgetPadding());  // left, top, right, bottom
  }

  @Test
  public void j07CameraToABuildingOrAnObject() throws Exception {
    buildingAsMultiPolygon(30);
    MapTestHost host = MapTestHost.open(sdk);

    host.fragment.setCameraToBuildingRef("B1", responses::add);
    awaitResponses(1);
    CameraPosition camera = host.map().getCameraPosition();
    assertEquals(30, camera.bearing, 1e-9);  // the building's natural orientation
    assertEquals(61.4985, camera.target.getLatitude(), 1e-4);
    assertEquals(23.7610, camera.target.getLongitude(), 1e-4);

    host.fragment.animateCameraToObject("R201", "B1", 20, status -> responses.add("object " + status));
    awaitResponses(2);
    camera = host.map().getCameraPosition();
    assertEquals(MEETING_ROOM.getLatitude(), camera.target.getLatitude(), 1e-9);
    assertEquals(MEETING_ROOM.getLongitude(), camera.target.getLongitude(), 1e-9);
    assertEquals(20, host.fragment.getSmartMapCameraOptions().getZoomLevel(), 1e-9);
    host.awaitCall(sdk, "onVisibleFloorChanged 1 B1");

    host.fragment.setCameraToObject("R999", "B1", 20, status -> responses.add("unknown object " + status));
    awaitResponses(3);
    host.fragment.animateCameraToBuildingRef("B9", status -> responses.add("unknown building " + status));
    awaitResponses(4);
    assertEquals(Arrays.asList("SUCCESS", "object SUCCESS", "unknown object OBJECT_NOT_FOUND",
        "unknown building OBJECT_NOT_FOUND"), responses);
  }

  @Test
  public void j08MarkersAndIconImages() throws Exception {
    MapTestHost host = MapTestHost.open(sdk);
    SmartMapObject cafe = new SmartMapObject(CAFE.getLatitude(), CAFE.getLongitude(), 0, "R101", "B1");
    SmartMapObject room = new SmartMapObject(MEETING_ROOM.getLatitude(), MEETING_ROOM.getLongitude(), 1, "R201", "B1");
    host.fragment.addMarker(cafe);
    host.fragment.addMarker(new SmartMapObject(cafe));
    assertEquals(1, markers(host).size());
    host.fragment.addMarkers(Arrays.asList(cafe, room), "top", "cafe-icon", "#ff0000", "#ffffff");
    assertEquals(2, markers(host).size());
    host.fragment.removeMarker(cafe);
    assertEquals(Arrays.asList("R201"), refs(markers(host)));
    host.fragment.removeAllMarkers();
    assertEquals(0, markers(host).size());

    host.fragment.addIconImage("cafe-icon", R.drawable.ic_gps_fixed);
    assertNotNull(host.map().getMap().getStyle().getImage("cafe-icon"));
  }

  @Test
  public void j08MarkersRemovedBeforeTheMapIsReady() {
    SmartMapFragment fragment = SmartMapFragment.newInstance();
    fragment.addMarker(new SmartMapObject(CAFE.getLatitude(), CAFE.getLongitude(), 0, "R101", "B1"));
    fragment.removeAllMarkers();
    assertNull(fragment.getArguments().getParcelable(SmartMapFragment.ARGUMENT_MARKER_OPTIONS));
  }

  @Test
  public void j09SetGeoJsonReplacesTheDataOfAGeoJsonSourceOnly() throws Exception {
    MapTestHost host = MapTestHost.open(sdk);
    JSONObject data = new JSONObject("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\","
        + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[23.7604,61.4982]},\"properties\":{\"name\":\"here\"}}]}");
    host.fragment.setGeoJson("poi-overlay", data, status -> responses.add("poi-overlay " + status));
    host.fragment.setGeoJson("world", data, status -> responses.add("world " + status));
    host.fragment.setGeoJson("no-such-source", data, status -> responses.add("no-such-source " + status));
    host.fragment.setGeoJson(null, data, status -> responses.add("null " + status));
    assertEquals(Arrays.asList("poi-overlay SUCCESS", "world NOT_SUPPORTED", "no-such-source OBJECT_NOT_FOUND",
        "null NOT_SUPPORTED"), responses);

    Style style = host.map().getMap().getStyle();
    assertEquals(FeatureCollection.fromJson(data.toString()).features(),
        ((GeoJsonSource) style.getSource("poi-overlay")).querySourceFeatures(null));
    assertEquals(Property.VISIBLE, style.getLayerAs("poi-overlay").getVisibility().value);
  }

  @Test
  public void j10MapModesAndBack() throws Exception {
    MapTestHost host = MapTestHost.open(sdk);
    host.fragment.setMapMode("STATIC");
    assertFalse(host.map().getMap().getUiSettings().isScrollGesturesEnabled());
    host.fragment.setMapMode("MAP_ONLY");
    assertTrue(host.map().getMap().getUiSettings().isScrollGesturesEnabled());
    // MAP_ONLY: the host hears of the tap, but the SDK selects nothing
    host.tap(CAFE);
    idle();
    assertEquals(1, host.count("onMapClick"));
    assertEquals(0, host.count("onUserTaskResponse"));

    // SEARCH shows the search sheet again; Back is not taken while it is collapsed
    host.fragment.setMapMode("SEARCH");
    sdk.idleUntil("the search sheet", () -> host.count("onViewStatusChanged SEARCH_VIEW") == 2);
    assertFalse(host.fragment.onBackPressed());
    // the settings sheet takes Back
    host.findViewById(R.id.settings_button).performClick();
    host.awaitCall(sdk, "onViewStatusChanged SETTINGS_VIEW");
    assertTrue(host.fragment.onBackPressed());

    // USER_TASK: the SDK's own selection runs
    host.fragment.setMapMode("USER_TASK");
    host.tap(CAFE);
    host.awaitCall(sdk, "onUserTaskResponse STARTED");
  }

  @Test
  public void j11ATapSelectsTheObjectAndShowsItsPanelAnotherTaskIsBusy() throws Exception {
    MapTestHost host = MapTestHost.open(sdk);
    host.tap(CAFE);
    host.awaitCall(sdk, "onUserTaskResponse STARTED");
    assertEquals("R101", host.clicks.get(0).get(0).getLocalRef());
    assertTrue(host.sheetTexts().contains("Cafe Aurora"));
    assertEquals(Arrays.asList("R101"), refs(markers(host)));

    host.fragment.startUserTask(new NavigationUserTask("R102", "B1"));
    assertEquals("onUserTaskResponse BUSY", host.calls.get(host.calls.size() - 1));

    host.findViewById(R.id.selected_item_action).performClick();
    // the panel's navigate action hands the object on to navigation: a route preview
    sdk.idleUntil("the route preview", () -> host.fragment.getMapView().isPreviewing());
  }

  @Test
  public void j11SelectMapObjectStartsTheObjectTask() throws Exception {
    MapTestHost host = MapTestHost.open(sdk);
    host.fragment.selectMapObject("R201", "B1");
    host.awaitCall(sdk, "onUserTaskResponse STARTED");
    assertTrue(host.sheetTexts().contains("Meeting Room Sauna"));
  }

  @Test
  public void j12LookUpAMapObject() throws Exception {
    MapTestHost host = MapTestHost.open(sdk);
    host.fragment.getMapObject("R201", "B1", "STATIC", this::found);
    awaitResponses(1);
    host.fragment.getMapObject("R999", "B1", "STATIC", this::found);
    awaitResponses(2);
    HashMap<String, Object> properties = new HashMap<>();
    properties.put("title", "Toilets");
    properties.put("buildingRef", "B1");
    host.fragment.getMapObjectByProperties(properties, this::found);
    properties.put("title", "Sauna");
    host.fragment.getMapObjectByProperties(properties, this::found);
    // other map types are looked up among the markers
    host.fragment.addMarker(new SmartMapObject(CAFE.getLatitude(), CAFE.getLongitude(), 0, "R101", "B1"));
    host.fragment.getMapObject("R101", "B1", "MARKER", this::found);
    host.fragment.getMapObject("R201", "B1", "MARKER", this::found);
    awaitResponses(6);
    assertEquals(Arrays.asList("SUCCESS R201 1 Meeting Room Sauna", "OBJECT_NOT_FOUND", "SUCCESS R102 0 Toilets",
        "OBJECT_NOT_FOUND", "SUCCESS R101 0 ", "OBJECT_NOT_FOUND"), responses);
  }

  private void found(SmartMapObject object, String status) {
    responses.add(object == null ? status
        : status + " " + object.getLocalRef() + " " + object.getFloorIndex() + " " + object.getTitle());
  }

  @Test
  public void j29BottomSheetBroadcastsReachTheViewStatusListener() throws Exception {
    MapTestHost host = MapTestHost.open(sdk);
    LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(host);
    for (int type : new int[] {0, 2, 3, 4, 5, 6, 9}) {
      broadcasts.sendBroadcast(new Intent("com.fenrelio.sdk.MAP_WIDGET_EVENT_BOTTOMSHEET_ATTACHED")
          .putExtra("com.fenrelio.sdk.BOTTOMSHEET_TYPE", type));
    }
    idle();
    List<String> statuses = host.calls("onViewStatusChanged ");
    statuses.replaceAll(call -> call.substring("onViewStatusChanged ".length()));
    assertEquals(Arrays.asList("MAP_ONLY", "NAVIGATION_VIEW", "ERROR_VIEW", "SEARCH_VIEW", "CARD_VIEW", "SETTINGS_VIEW",
        "INVALID"), statuses.subList(statuses.size() - 7, statuses.size()));
  }

  @Test
  public void j05TheMapWaitsForTheSdkAndLoadsOnceItHasStarted() throws Exception {
    MapTestHost host = MapTestHost.create();
    idle();
    assertEquals(View.VISIBLE, host.findViewById(R.id.sp_map_overlay_screen).getVisibility());
    assertNull(host.map());
    MapTestHost.startSdk(sdk, MapTestHost.mapConfig());
    host.awaitCall(sdk, "onMapLoaded");
    sdk.idleUntil("overlay gone", () -> host.findViewById(R.id.sp_map_overlay_screen).getVisibility() == View.GONE);
    assertEquals(1, host.count("onMapLoaded"));
  }

  @Test
  public void j05WithoutNetworkTheStyleFailsWithAMessageAndRetryLoadsIt() throws Exception {
    MapTestHost.startSdk(sdk, MapTestHost.mapConfig());
    sdk.setNetwork(-1);
    MapTestHost host = MapTestHost.create();
    View overlay = host.findViewById(R.id.sp_map_overlay_screen);
    sdk.idleUntil("the overlay message",
        () -> texts(overlay).contains("Failed to load map style: No network connection"));
    assertNull(host.map());

    sdk.setNetwork(ConnectivityManager.TYPE_WIFI);
    overlay.findViewById(R.id.sp_fenrelio_map_loading_screen_button).performClick();
    host.awaitCall(sdk, "onMapLoaded");
  }

  @Test
  public void j05AFailedStartIsShownOnTheMap() throws Exception {
    assertEquals(-1, sdk.startSdk("no-key", sdk.config(MapTestHost.mapConfig())));
    MapTestHost host = MapTestHost.create();
    sdk.idleUntil("the load error", () -> !texts(host.findViewById(R.id.sp_map_overlay_screen)).isEmpty());
    assertEquals("Could not start the map (-103/0): bad API Key", texts(host.findViewById(R.id.sp_map_overlay_screen)).get(0));
    assertEquals(0, host.count("onMapLoaded"));
  }

  @Test
  public void j06NoBuildingInViewGivesFloorZeroWithoutABuilding() throws Exception {
    MapTestHost host = MapTestHost.open(sdk);
    host.awaitCall(sdk, "onVisibleFloorChanged 0 B1");
    host.fragment.setCamera(60.0, 20.0, 18);
    host.awaitCall(sdk, "onVisibleFloorChanged 0 null");
    assertEquals(View.GONE, host.findViewById(R.id.fenrelio_map_level_switcher).getVisibility());
  }

  @Test
  public void j11ATapThatTheHostConsumesOrThatHitsNothingStartsNoTask() throws Exception {
    MapTestHost host = MapTestHost.open(sdk);
    host.tap(new LatLng(61.4989, 23.7601));  // inside the building, no room there
    host.consumeClicks = true;
    host.tap(CAFE);
    idle();
    assertEquals(Arrays.asList("onMapClick 0", "onMapClick 2"), host.calls("onMapClick"));
    assertEquals(0, host.count("onUserTaskResponse"));
    assertNull(host.fragment.getCurrentUserTask());
  }

  @Test
  public void j29TheSelectedObjectReachesTheListenerWithTheCardView() throws Exception {
    MapTestHost host = MapTestHost.open(sdk);
    selectAndAwaitCard(host, () -> host.fragment.selectMapObject("R201", "B1"), "R201 Meeting Room Sauna");
    SmartMapObject cafe = new SmartMapObject(CAFE.getLatitude(), CAFE.getLongitude(), 0, "R101", "B1");
    cafe.setTitle("Cafe Aurora");
    selectAndAwaitCard(host, () -> host.fragment.selectMapObject(cafe), "R101 Cafe Aurora");
    selectAndAwaitCard(host, () -> host.tap(CAFE), "R101 Cafe Aurora");
  }

  /** Runs the selection, waits for the next CARD_VIEW and closes the panel again. */
  private void selectAndAwaitCard(MapTestHost host, Runnable select, String object) {
    int shown = host.count("onViewStatusChanged CARD_VIEW");
    select.run();
    sdk.idleUntil("the card view", () -> host.count("onViewStatusChanged CARD_VIEW") > shown);
    SmartMapObject selected = host.viewObjects.get(host.calls("onViewStatusChanged ").lastIndexOf("onViewStatusChanged CARD_VIEW"));
    assertEquals(object, selected.getLocalRef() + " " + selected.getTitle());
    assertEquals(CAFE.getLatitude(), selected.getLatitude(), 0.001);  // the rooms are in one building
    host.findViewById(R.id.selected_item_close).performClick();
    idle();
  }

  private void idle() {
    sdk.idleUntil("the main looper to idle", () -> true);
  }

  private void awaitResponses(int n) {
    sdk.idleUntil(n + " responses", () -> responses.size() >= n);
  }

  /** Rewrites the back-end's building B1 with a MultiPolygon outline and a natural orientation. */
  private void buildingAsMultiPolygon(double orientation) throws Exception {
    File file = new File(sdk.dataDir(), "buildings.json");
    JSONObject buildings = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    JSONObject b1 = buildings.getJSONArray("features").getJSONObject(0);
    JSONObject geometry = b1.getJSONObject("geometry");
    b1.put("geometry", new JSONObject().put("type", "MultiPolygon")
        .put("coordinates", new JSONArray().put(geometry.getJSONArray("coordinates"))));
    b1.getJSONObject("properties").put("naturalOrientation", orientation);
    Files.write(file.toPath(), buildings.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static String filter(MapTestHost host, String layerId) {
    return host.map().getMap().getStyle().getLayerAs(layerId).getFilter().toString();
  }

  private static List<Feature> markers(MapTestHost host) {
    return ((GeoJsonSource) host.map().getMap().getStyle().getSource("marker")).querySourceFeatures(null);
  }

  private static List<String> refs(List<Feature> features) {
    List<String> refs = new ArrayList<>();
    for (Feature feature : features) {
      refs.add(feature.getStringProperty("localRef"));
    }
    return refs;
  }

  /** The level picker's row with this floor name. */
  private static View levelRow(View view, String name) {
    if (view.getId() == R.id.floor_row_text && name.equals(((TextView) view).getText().toString())) {
      return view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View row = levelRow(((ViewGroup) view).getChildAt(i), name);
        if (row != null) {
          return row;
        }
      }
    }
    return null;
  }
}
