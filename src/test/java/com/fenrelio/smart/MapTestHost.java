package com.fenrelio.smart;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import com.fenrelio.smart.listeners.MapEventListener;
import com.fenrelio.smart.listeners.NavigationEventListener;
import com.fenrelio.smart.listeners.UserTaskListener;
import com.fenrelio.smart.listeners.ViewStatusListener;
import com.mapbox.mapboxsdk.geometry.LatLng;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * A host activity for the map screen, as an app would write it: it implements the SDK's listener
 * interfaces (SmartMapFragment picks them up in onAttach) and records every call as a line
 * "name arg1 arg2", e.g. "onMapLoaded", "onVisibleFloorChanged 1 B1", "onUserTaskResponse STARTED".
 *
 * <pre>
 * {@literal @}Rule public final SdkTestRule sdk = new SdkTestRule();
 * MapTestHost host = MapTestHost.open(sdk);      // SDK started with map-config.json, map loaded
 * host.fragment.setCamera(...); sdk.idleUntil(...); host.calls ...
 * </pre>
 *
 * <p>The map data: src/test/resources/map-config.json points mapDataURL at
 * http://localhost/mapvendor.example/, so the style URL (mapDataURL + mapStylePath + "/buildings")
 * is on an allowed style domain; the style and its GeoJSON "tiles" are under
 * backend-data/mapvendor.example/.
 */
public class MapTestHost extends FragmentActivity
    implements MapEventListener, UserTaskListener, ViewStatusListener, NavigationEventListener {

  static final String MAP_CONFIG = "src/test/resources/map-config.json";

  /** Every listener call, in order. */
  final List<String> calls = new ArrayList<>();
  /** The objects of each onMapClick. */
  final List<List<SmartMapObject>> clicks = new ArrayList<>();
  /** The tasks of each onUserTaskResponse, parallel to the "onUserTaskResponse" lines. */
  final List<UserTask> tasks = new ArrayList<>();
  /** The object of each onViewStatusChanged (may be null). */
  final List<SmartMapObject> viewObjects = new ArrayList<>();
  /** What onMapClick answers (true consumes the tap). */
  boolean consumeClicks = false;
  /** What onSearchResultSelected answers (true: the host takes the result). */
  boolean consumeSearchResults = false;
  SmartMapFragment fragment;

  /** Starts the SDK with map-config.json, opens the host with the map fragment, waits for onMapLoaded. */
  static MapTestHost open(SdkTestRule sdk) throws IOException {
    return open(sdk, mapConfig());
  }

  /** As open(sdk), with this config text. */
  static MapTestHost open(SdkTestRule sdk, String config) throws IOException {
    startSdk(sdk, config);
    MapTestHost host = create();
    host.awaitCall(sdk, "onMapLoaded");
    return host;
  }

  /** The map config text, for tests that change it. */
  static String mapConfig() throws IOException {
    return new String(Files.readAllBytes(Paths.get(MAP_CONFIG)), StandardCharsets.UTF_8);
  }

  /** The map config with the indoor blue dot on: positioning runs and the status button is shown. */
  static String blueDotConfig() throws IOException {
    return mapConfig().replace("\"mapStylePath\"", "\"bluedot\": {\"indoor\": true}, \"mapStylePath\"");
  }

  static void startSdk(SdkTestRule sdk, String config) throws IOException {
    if (sdk.startSdk(SdkTestRule.API_KEY, sdk.config(config)) != 5) {
      throw new AssertionError("the SDK did not start: " + FenrelioClient.getInstance().getLoadError());
    }
  }

  /** The host activity, resumed, with SmartMapFragment.newInstance() added to it. */
  static MapTestHost create() {
    MapTestHost host = Robolectric.buildActivity(MapTestHost.class).setup().get();
    host.fragment = SmartMapFragment.newInstance();
    host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host.fragment).commitNow();
    return host;
  }

  /** Runs the main looper until a call starting with this text has been recorded. */
  void awaitCall(SdkTestRule sdk, String call) {
    sdk.idleUntil(call, () -> count(call) > 0);
  }

  /** The recorded calls that start with this text. */
  List<String> calls(String call) {
    List<String> matching = new ArrayList<>();
    for (String c : calls) {
      if (c.startsWith(call)) {
        matching.add(c);
      }
    }
    return matching;
  }

  /** The number of recorded calls that start with this text. */
  int count(String call) {
    return calls(call).size();
  }

  /** The texts shown in the bottom sheet. */
  List<String> sheetTexts() {
    return texts(findViewById(R.id.sp_bottom_sheet_frame));
  }

  /** The texts of this view and of the text views below it, in order. */
  static List<String> texts(View view) {
    List<String> texts = new ArrayList<>();
    if (view instanceof TextView) {
      texts.add(((TextView) view).getText().toString());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
      }
    }
    return texts;
  }

  /** The map controller of the fragment (null until the map is ready). */
  SteerMapController map() {
    return ReflectionHelpers.getField(fragment, "map");
  }

  /** A finger tap on the map view at this place. */
  void tap(LatLng latLng) {
    PointF point = map().getMap().getProjection().toScreenLocation(latLng);
    long now = SystemClock.uptimeMillis();
    MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0);
    MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0);
    fragment.getMapView().onTouchEvent(down);
    fragment.getMapView().onTouchEvent(up);
  }

  @Override
  public boolean onMapClick(List<SmartMapObject> objects) {
    clicks.add(objects);
    calls.add("onMapClick " + objects.size());
    return consumeClicks;
  }

  @Override
  public void onMapLoaded() {
    calls.add("onMapLoaded");
  }

  @Override
  public void onVisibleFloorChanged(int levelIndex, String buildingRef) {
    calls.add("onVisibleFloorChanged " + levelIndex + " " + buildingRef);
  }

  @Override
  public void onUserFloorChanged(int levelIndex, String buildingRef) {
    calls.add("onUserFloorChanged " + levelIndex + " " + buildingRef);
  }

  @Override
  public boolean onSearchResultSelected(SmartMapObject object) {
    calls.add("onSearchResultSelected " + object.getLocalRef());
    return consumeSearchResults;
  }

  @Override
  public void onSearchCategorySelected(JSONObject category, List<SmartMapObject> objects) {
    calls.add("onSearchCategorySelected " + objects.size());
  }

  @Override
  public void onUserTaskResponse(UserTask userTask, String response) {
    tasks.add(userTask);
    calls.add("onUserTaskResponse " + response);
  }

  @Override
  public void onViewStatusChanged(String viewId, SmartMapObject selectedMapObject) {
    viewObjects.add(selectedMapObject);
    calls.add("onViewStatusChanged " + viewId);
  }

  @Override
  public void onBottomSheetStateChanged(int newState) {
    calls.add("onBottomSheetStateChanged " + newState);
  }

  @Override
  public void onNavigationPreviewAppeared() {
    calls.add("onNavigationPreviewAppeared");
  }

  @Override
  public void onNavigationStarted() {
    calls.add("onNavigationStarted");
  }

  @Override
  public void onNavigationEnded() {
    calls.add("onNavigationEnded");
  }

  @Override
  public void onNavigationFailed(String reason) {
    calls.add("onNavigationFailed " + reason);
  }

  @Override
  public void onNavigationDestinationReached() {
    calls.add("onNavigationDestinationReached");
  }
}
