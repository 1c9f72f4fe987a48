package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import backend.BackendServer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import okhttp3.OkHttpClient;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Live location sharing, SmartSDK.loginToLive / logoutFromLive / setLiveConfiguration. */
@RunWith(RobolectricTestRunner.class)
public class LiveLoginTest {

  static final String LOGIN = "{\"transmit\":{\"id\":\"u1\",\"password\":\"p\",\"title\":\"Me\",\"groups\":[\"g\"],"
      + "\"geofences\":{\"allowed\":[\"a\"],\"neutral\":[],\"forbidden\":[]}},"
      + "\"receive\":{\"showsThisDevice\":true,\"groups\":[\"g\"]}}";

  @Rule public final SdkTestRule sdk = new SdkTestRule();

  private final List<String> broadcasts = new ArrayList<>();
  private final List<String> features = new ArrayList<>();
  private Application app;

  @Before
  public void setUp() {
    app = (Application) sdk.context();
    IntentFilter filter = new IntentFilter(SmartSDK.BROADCAST_LIVE_LOGIN);
    filter.addAction(SmartSDK.BROADCAST_LIVE_LOGOUT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent.getAction());
      }
    }, filter);
  }

  /** The asset config with a live API key and the indoor blue dot (the live client asks for positions). */
  static SdkConfig.Builder liveConfig(SdkTestRule sdk) throws Exception {
    return sdk.config(SmartSDK.readAsset(sdk.context(), "fenrelio_default_config.json")
        .replace("\"liveURL\"", "\"liveApiKey\": \"live-key\", \"liveURL\"")
        .replace("\"mapDataURL\"", "\"bluedot\": {\"indoor\": true}, \"mapDataURL\""));
  }

  static PositioningManager engine() {
    return (PositioningManager) SdkController.getSecondaryEngine();
  }

  /** A Fenrelio position from the positioning engine, past the live request's throttle. */
  static void locate(double lat, double lon) throws InterruptedException {
    Thread.sleep(50);
    engine().onLocationChanged(LocationFactory.create("Fenrelio", lat, lon, "b1", 1));
  }

  /**
   * Runs the main looper until the condition holds, its clock moving on (the polls are delayed
   * posts) only while no live call is in flight, so that each poll is answered before the next.
   */
  static void awaitPolled(SdkTestRule sdk, String what, BooleanSupplier condition) {
    OkHttpClient live = ReflectionHelpers.getStaticField(LiveApiClient.class, "httpClient");
    sdk.idleUntil(what, () -> {
      if (live.dispatcher().runningCallsCount() == 0) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
      }
      return condition.getAsBoolean();
    });
  }

  private List<BackendServer.Posted> posted(String path) {
    return sdk.backend().getLivePosts().stream().filter(p -> p.path.equals(path)).collect(Collectors.toList());
  }

  private String nextServiceAction() {
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      if (intent.getComponent().getClassName().equals(BackgroundModeService.class.getName())) {
        return intent.getAction();
      }
    }
    return null;
  }

  private void subscribe() {
    LiveSessionHolder.get().onFailure(new MapTarget() {
      @Override
      public void onFeatures(String data) {
        features.add(data);
      }

      @Override
      public void onError(String message) {
      }
    });
  }

  @Test
  public void loginQueuedBeforeTheStartSharesThePositionAndLogoutEndsIt() throws Exception {
    SmartSDK.getInstance().loginToLive(app, new JSONObject(LOGIN));
    assertEquals(5, sdk.startSdk(SdkTestRule.API_KEY, liveConfig(sdk)));
    sdk.idleUntil("login broadcast", () -> !broadcasts.isEmpty());
    assertEquals(SmartSDK.BROADCAST_LIVE_LOGIN, broadcasts.get(0));
    BackendServer.Posted login = posted("/login").get(0);
    assertEquals("live-key", login.header("Authorization"));
    assertEquals("{\"id\":\"u1\",\"password\":\"p\",\"groups\":[\"g\"],"
        + "\"geofences\":{\"allowed\":[\"a\"],\"neutral\":[],\"forbidden\":[]}}", login.body);
    assertEquals("com.fenrelio.sdk.location.REQUEST_START", nextServiceAction());

    subscribe();
    locate(61.5, 23.8);
    sdk.idleUntil("a location post", () -> !posted("/locations").isEmpty());
    BackendServer.Posted location = posted("/locations").get(0);
    String session = location.header("X-Session-Id");
    assertNotNull(session);
    JSONObject body = new JSONObject(location.body);
    assertEquals("u1", body.getString("id"));
    assertEquals("[23.8,61.5]", body.getJSONObject("geometry").getJSONArray("coordinates").toString());
    assertEquals("b1", body.getJSONObject("properties").getString("buildingRef"));
    // a bogus fix soon after a sent position keeps the session alive
    engine().onStop();
    sdk.idleUntil("a keep-alive", () -> !posted("/keep-alive").isEmpty());
    assertEquals(session, posted("/keep-alive").get(0).header("X-Session-Id"));
    // the polls of sdk-data show this device, as the receive settings ask
    awaitPolled(sdk, "this device in sdk-data", () -> features.stream().anyMatch(f -> f.contains("\"u1\"")));

    SmartSDK.getInstance().logoutFromLive(app);
    sdk.idleUntil("logout broadcast", () -> broadcasts.size() == 2);
    assertEquals(SmartSDK.BROADCAST_LIVE_LOGOUT, broadcasts.get(1));
    assertEquals("{\"id\":\"u1\"}", posted("/logout").get(0).body);
    assertEquals("com.fenrelio.sdk.location.REQUEST_STOP", nextServiceAction());
    int sent = sdk.backend().getLivePosts().size();
    locate(61.5, 23.8);
    sdk.idleUntil("a moment", () -> true);
    assertEquals("nothing sent after the logout", sent, sdk.backend().getLivePosts().size());
  }

  @Test
  public void unparsableConfigSendsNothingAndFailedLoginOrLogoutBroadcastsLogout() throws Exception {
    assertEquals(5, sdk.startSdk(SdkTestRule.API_KEY, liveConfig(sdk)));
    // not logged in: logging out only broadcasts
    SmartSDK.getInstance().logoutFromLive(app);
    sdk.idleUntil("a moment", () -> true);
    assertEquals(SmartSDK.BROADCAST_LIVE_LOGOUT, broadcasts.remove(0));

    SmartSDK.getInstance().loginToLive(app, new JSONObject(LOGIN.replace("\"password\":\"p\",", "")));
    sdk.idleUntil("a moment", () -> true);
    assertTrue(sdk.backend().getLivePosts().isEmpty());
    assertTrue(broadcasts.isEmpty());

    SmartSDK.getInstance().loginToLive(app, new JSONObject(LOGIN.replace("\"p\"", "\"wrong\"")));
    sdk.idleUntil("logout broadcast", () -> !broadcasts.isEmpty());
    assertEquals(SmartSDK.BROADCAST_LIVE_LOGOUT, broadcasts.get(0));
    assertEquals(1, posted("/login").size());
    assertNull("no background service", nextServiceAction());
  }

  @Test
  public void nullLiveConfigurationDisablesLiveAtOnce() throws Exception {
    SmartSDK.getInstance().loginToLive(app, new JSONObject(LOGIN));
    assertEquals(5, sdk.startSdk(SdkTestRule.API_KEY, liveConfig(sdk)));
    sdk.idleUntil("login broadcast", () -> !broadcasts.isEmpty());
    nextServiceAction();
    locate(61.5, 23.8);
    sdk.idleUntil("a location post", () -> !posted("/locations").isEmpty());

    SmartSDK.getInstance().setLiveConfiguration(app, null);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(SmartSDK.BROADCAST_LIVE_LOGOUT, broadcasts.get(1));
    assertEquals("com.fenrelio.sdk.location.REQUEST_STOP", nextServiceAction());
    int sent = sdk.backend().getLivePosts().size();
    locate(61.5, 23.8);
    sdk.idleUntil("a moment", () -> true);
    assertEquals("no positions sent", sent, sdk.backend().getLivePosts().size());
  }
}
