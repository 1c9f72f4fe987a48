package com.fenrelio.smart;

import static com.fenrelio.smart.MapTestHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Search in the bottom sheet and the POI selection task. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

  @Rule public final SdkTestRule sdk = new SdkTestRule();

  @Test
  public void typingFiltersTheRepositoryAndATapStartsTheObjectTask() throws Exception {
    MapTestHost host = open(true);
    // SEARCH mode (the default) shows the search sheet with the config's suggestions
    assertTrue(host.sheetTexts().contains("Food"));

    type(host, "caf");
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(host.sheetTexts().contains("Cafe Aurora"));  // the search waits for the debounce
    View row = awaitRow(host, "Cafe Aurora");
    assertEquals(Arrays.asList("Cafe Aurora"), titles(host));

    row.performClick();
    host.awaitCall(sdk, "onUserTaskResponse STARTED");
    assertTrue(host.calls.contains("onSearchResultSelected R101"));
    assertTrue(host.sheetTexts().contains("Cafe Aurora"));
  }

  @Test
  public void aHostThatTakesTheResultGetsItAlone() throws Exception {
    MapTestHost host = open(true);
    host.consumeSearchResults = true;
    type(host, "aurora");
    awaitRow(host, "Cafe Aurora").performClick();
    frame(Duration.ofMillis(100));
    assertTrue(host.calls.contains("onSearchResultSelected R101"));
    assertEquals(0, host.count("onUserTaskResponse"));
  }

  @Test
  public void theLanguageChoosesTheTitlesSearchedAndShown() throws Exception {
    File pois = new File(sdk.dataDir(), "pois.json");
    Files.write(pois.toPath(), new String(Files.readAllBytes(pois.toPath()), StandardCharsets.UTF_8)
        .replace("\"title\": \"Cafe Aurora\",", "\"title\": \"Cafe Aurora\", \"title:fi\": \"Kahvila Aurora\",")
        .getBytes(StandardCharsets.UTF_8));
    MapTestHost host = open(true);
    SmartSDK.getInstance().setLanguage("fi");
    type(host, "kahvila");
    awaitRow(host, "Kahvila Aurora");
    type(host, "accessible");  // a tag
    awaitRow(host, "Toilets");
  }

  @Test
  public void noMatchShowsTheEmptyViewAndARefusedLiveRequestItsError() throws Exception {
    MapTestHost host = open(false);  // no live API key
    row(host, "Free").performClick();
    TextView error = host.findViewById(R.id.sp_search_items_error_view);
    sdk.idleUntil("the error view", () -> frame(Duration.ofMillis(20)) && error.getVisibility() == View.VISIBLE);
    assertEquals("No value for features", error.getText().toString());

    type(host, "sauna x");
    sdk.idleUntil("the empty view", () -> frame(Duration.ofMillis(20))
        && host.findViewById(R.id.sp_empty_view).getVisibility() == View.VISIBLE);
    assertEquals(0, titles(host).size());
  }

  @Test
  public void aRowAfterOneWithoutDescriptionShowsItsDescription() throws Exception {
    MapTestHost host = open(true);
    type(host, "accessible");
    awaitRow(host, "Toilets");
    type(host, "caf");
    TextView subtitle = awaitRow(host, "Cafe Aurora").findViewById(R.id.sp_search_result_subtitle_text);
    assertEquals("Coffee and lunch", subtitle.getText().toString());
    assertEquals(View.VISIBLE, subtitle.getVisibility());
  }

  @Test
  public void aSuggestionListsThePoisWithItsTags() throws Exception {
    MapTestHost host = open(true);
    row(host, "Food").performClick();
    awaitRow(host, "Cafe Aurora");
    assertEquals(Arrays.asList("Cafe Aurora"), titles(host));
    assertEquals("Food", ((EditText) host.findViewById(R.id.sp_search_edittext)).getText().toString());
    assertTrue(host.calls.contains("onSearchCategorySelected 1"));
  }

  @Test
  public void freeRoomsComeFromTheLiveServer() throws Exception {
    Files.write(new File(sdk.dataDir(), "rooms.json").toPath(), ("{\"type\": \"FeatureCollection\", \"features\": ["
        + "{\"type\": \"Feature\", \"properties\": {\"parentRef\": \"R201\", \"occupancy\": \"free\"}},"
        + "{\"type\": \"Feature\", \"properties\": {\"parentRef\": \"R101\", \"occupancy\": \"occupied\"}}]}")
        .getBytes(StandardCharsets.UTF_8));
    MapTestHost host = open(true);
    row(host, "Free").performClick();
    awaitRow(host, "Meeting Room Sauna");
    assertEquals(Arrays.asList("Meeting Room Sauna"), titles(host));
  }

  @Test
  public void poiSelectionTaskCompletesOnTheActionAndIsCancelledOnClose() throws Exception {
    MapTestHost host = MapTestHost.open(sdk);
    sdk.awaitSearchRepository(4);
    SmartMapObject cafe = new SmartMapObject(61.4982, 23.7604, 0, "R101", "B1");
    POISelectionUserTask task = new POISelectionUserTask(cafe, true, "Check in", R.drawable.ic_sp_live_user);
    host.fragment.startUserTask(task);
    host.awaitCall(sdk, "onUserTaskResponse STARTED");
    frame(Duration.ofMillis(100));
    assertTrue(host.sheetTexts().contains("Cafe Aurora"));
    Button action = host.findViewById(R.id.selected_item_action);
    assertEquals("Check in", action.getText().toString());
    assertEquals(R.drawable.ic_sp_live_user,
        shadowOf((BitmapDrawable) action.getCompoundDrawablesRelative()[0]).getCreatedFromResId());

    host.fragment.startUserTask(new POISelectionUserTask(cafe, false, "Other", R.drawable.ic_sp_live_user));
    assertEquals("onUserTaskResponse BUSY", last(host, "onUserTaskResponse"));

    action.performClick();
    frame(Duration.ofMillis(100));
    assertEquals("onUserTaskResponse COMPLETED", last(host, "onUserTaskResponse"));
    assertEquals(task, host.tasks.get(host.tasks.size() - 1));

    host.fragment.startUserTask(new POISelectionUserTask(cafe, false, "Check in", R.drawable.ic_sp_live_user));
    sdk.idleUntil("the second task", () -> host.count("onUserTaskResponse STARTED") == 2);
    frame(Duration.ofMillis(100));
    host.findViewById(R.id.selected_item_close).performClick();
    frame(Duration.ofMillis(100));
    assertEquals("onUserTaskResponse CANCELLED", last(host, "onUserTaskResponse"));
    assertEquals(1, host.count("onUserTaskResponse CANCELLED"));
  }

  @Test
  public void poiSelectionTaskWithAMarkerHighlightsThePoiOnTheShownFloor() throws Exception {
    MapTestHost host = MapTestHost.open(sdk);
    // a style's highlight layer, its filter on the map in the library's form
    FillLayer highlight = new FillLayer("highlight_room", "indoor");
    highlight.setFilter(Expression.Converter.convert("[\"all\", [\"filter-==\", \"layerIndex\", 0], false]"));
    host.map().getMap().getStyle().addLayer(highlight);
    LayerFilterManager filters = ReflectionHelpers.getField(ReflectionHelpers.getField(host.map(), "cameraController"), "mapHelper");
    filters.parseLayers(new JSONObject("{\"layers\": [{\"id\": \"highlight_room\", \"type\": \"fill\","
        + " \"filter\": [\"all\", [\"==\", \"layerIndex\", 0], [\"any\"]]}]}"));
    host.fragment.setCamera(61.4985, 23.7610, 18, 0, 0, 1, "B1");
    host.awaitCall(sdk, "onVisibleFloorChanged 1 B1");

    SmartMapObject room = new SmartMapObject(61.4985, 23.7612, 1, "R201", "B1");
    host.fragment.startUserTask(new POISelectionUserTask(room, true, "Check in", R.drawable.ic_sp_live_user));
    host.awaitCall(sdk, "onUserTaskResponse STARTED");
    String filter = host.map().getMap().getStyle().getLayerAs("highlight_room").getFilter().toString();
    assertTrue(filter, filter.contains("[\"==\", \"localRef\", \"R201\"]"));
    assertTrue(filter, filter.contains("[\"==\", \"layerIndex\", 1.0]"));
  }

  /**
   * The map host, started with map-config.json plus a search block with two suggestions and, if
   * asked, the live API key that the live server wants for its free rooms.
   */
  private MapTestHost open(boolean liveApiKey) throws Exception {
    JSONObject config = new JSONObject(MapTestHost.mapConfig());
    if (liveApiKey) {
      config.getJSONObject("services").getJSONObject("live").getJSONObject("default").put("liveApiKey", "live-key");
    }
    JSONArray suggestions = new JSONArray()
        .put(suggestion("Food", new JSONObject().put("type", "show_pois_with_tags").put("anyTags", new JSONArray().put("food"))))
        .put(suggestion("Free", new JSONObject().put("type", "show_free_live_rooms")
            .put("anyTags", new JSONArray().put("meeting-room").put("cafe"))));
    config.getJSONObject("services").put("search",
        new JSONObject().put("default", new JSONObject().put("searchSuggestions", suggestions)));
    MapTestHost host = MapTestHost.open(sdk, config.toString());
    sdk.awaitSearchRepository(4);
    frame(Duration.ofMillis(100));
    return host;
  }

  private static JSONObject suggestion(String title, JSONObject action) throws Exception {
    return new JSONObject().put("title", title).put("shortTitle", title).put("description", title)
        .put("iconName", "ic_explore").put("action", action);
  }

  private static void type(MapTestHost host, String text) {
    ((EditText) host.findViewById(R.id.sp_search_edittext)).setText(text);
  }

  /** Runs the main looper's clock on by this much, so that delayed work and layout passes run. */
  private static boolean frame(Duration duration) {
    shadowOf(Looper.getMainLooper()).idleFor(duration);
    return true;
  }

  private View awaitRow(MapTestHost host, String text) {
    sdk.idleUntil("a row " + text, () -> frame(Duration.ofMillis(20)) && row(host, text) != null);
    return row(host, text);
  }

  /** The list row that shows this text, or null. */
  private static View row(MapTestHost host, String text) {
    ViewGroup list = host.findViewById(R.id.sp_search_items_list);
    for (int i = 0; i < list.getChildCount(); i++) {
      if (texts(list.getChildAt(i)).contains(text)) {
        return list.getChildAt(i);
      }
    }
    return null;
  }

  /** The titles of the result rows shown. */
  private static List<String> titles(MapTestHost host) {
    List<String> titles = new ArrayList<>();
    ViewGroup list = host.findViewById(R.id.sp_search_items_list);
    for (int i = 0; i < list.getChildCount(); i++) {
      TextView title = list.getChildAt(i).findViewById(R.id.sp_search_result_title_text);
      if (title != null) {
        titles.add(title.getText().toString());
      }
    }
    return titles;
  }

  /** The last recorded call that starts with this text. */
  private static String last(MapTestHost host, String call) {
    List<String> calls = host.calls(call);
    return calls.get(calls.size() - 1);
  }
}
