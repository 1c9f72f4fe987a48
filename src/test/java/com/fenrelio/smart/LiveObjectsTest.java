package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;

import androidx.lifecycle.Lifecycle;
import com.fenrelio.smart.listeners.LiveObjectListener;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The people of the live server on the map's live layer, and the host's LiveObjectListener. */
@RunWith(RobolectricTestRunner.class)
public class LiveObjectsTest {

  @Rule public final SdkTestRule sdk = new SdkTestRule();

  private final OkHttpClient http = new OkHttpClient();
  private final List<String> calls = new ArrayList<>();
  private String otherSession;

  /** Another device, "u2" with the geofences p1 allowed and p3 forbidden, posts to the live server. */
  private String post(String call, String body) throws IOException {
    Request.Builder request = new Request.Builder().url("http://localhost/" + call)
        .header("Authorization", "live-key")
        .post(RequestBody.create(body, MediaType.parse("application/json")));
    if (otherSession != null) {
      request.header("X-Session-Id", otherSession);
    }
    try (Response response = http.newCall(request.build()).execute()) {
      return response.body().string();
    }
  }

  private void otherAt(double lat, double lon) throws Exception {
    post("locations", "{\"id\":\"u2\",\"type\":\"Feature\",\"properties\":{\"layerIndex\":0,\"buildingRef\":\"B1\","
        + "\"subType\":\"person\",\"title\":\"Other\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[" + lon + "," + lat + "]}}");
  }

  private List<Feature> liveLayer(MapTestHost host) {
    return ((GeoJsonSource) host.map().getMap().getStyle().getSource("live")).querySourceFeatures(null);
  }

  @Test
  public void peopleOfSdkDataAppearOnTheLiveLayerAndEachChangeIsHeardOnce() throws Exception {
    MapTestHost host = MapTestHost.open(sdk, MapTestHost.mapConfig().replace("\"liveURL\"", "\"liveApiKey\": \"live-key\", \"liveURL\""));
    host.fragment.setLiveObjectListener(new LiveObjectListener() {
      @Override
      public void onLiveObjectAppeared(String objectId) {
        calls.add("appeared " + objectId);
      }

      @Override
      public void onLiveObjectUpdated(String objectId, String[] tagIds, String json) {
        calls.add("updated " + objectId + " " + Arrays.toString(tagIds) + " " + json);
      }

      @Override
      public void onLiveObjectDisappeared(String oid) {
        calls.add("disappeared " + oid);
      }
    });
    otherSession = new JSONObject(post("login", "{\"id\":\"u2\",\"password\":\"q\",\"groups\":[\"g\"],"
        + "\"geofences\":{\"allowed\":[\"p1\"],\"neutral\":[],\"forbidden\":[\"p3\"]}}")).getString("session");
    otherAt(61.4985, 23.7610);

    SmartSDK.getInstance().loginToLive(host, new JSONObject(LiveLoginTest.LOGIN));
    LiveLoginTest.awaitPolled(sdk, "u2 appeared", () -> calls.contains("appeared u2"));
    assertEquals(1, liveLayer(host).size());
    assertEquals("Other", liveLayer(host).get(0).getStringProperty("title"));

    // the layer follows the map's pause and resume
    host.getSupportFragmentManager().beginTransaction().setMaxLifecycle(host.fragment, Lifecycle.State.STARTED).commitNow();
    host.getSupportFragmentManager().beginTransaction().setMaxLifecycle(host.fragment, Lifecycle.State.RESUMED).commitNow();
    otherAt(61.4982, 23.7604);  // into p1
    LiveLoginTest.awaitPolled(sdk, "u2 updated", () -> calls.size() == 2);
    assertEquals("updated u2 [p1] allowed", calls.get(1));

    host.fragment.setLiveObjectInfo("u2", "title", "Boss");
    LiveLoginTest.awaitPolled(sdk, "the new title", () -> "Boss".equals(liveLayer(host).get(0).getStringProperty("title")));

    post("logout", "{\"id\":\"u2\"}");
    LiveLoginTest.awaitPolled(sdk, "u2 disappeared", () -> liveLayer(host).isEmpty());
    assertEquals(Arrays.asList("appeared u2", "updated u2 [p1] allowed", "disappeared u2"), calls);
  }

  @Test
  public void liveObjectInfoGivenBeforeTheMapIsReadyIsNoCrash() {
    SmartMapFragment.newInstance().setLiveObjectInfo("u2", "title", "Boss");
  }
}
