package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The licence check, and the start that runs behind it against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

  @Rule public final SdkTestRule sdk = new SdkTestRule();

  @Test
  public void everyTokenIsRefused() throws Exception {
    Context context = sdk.context();
    File config = new File(context.getFilesDir(), "user-config.json");
    Files.write(config.toPath(), SmartSDK.readAsset(context, "fenrelio_default_config.json").getBytes(StandardCharsets.UTF_8));
    int status = sdk.status();

    assertThrows(UnauthorizedApiAccessRuntimeException.class, () -> SmartSDK.getInstance().start(context, "eyJhbGciOiJSUzI1NiJ9.e30.c2ln"));
    assertThrows(UnauthorizedApiAccessRuntimeException.class, () -> SmartSDK.getInstance().start(context, SdkTestRule.API_KEY, config));
    assertThrows(UnauthorizedApiAccessRuntimeException.class, () -> SmartSDK.getInstance().start(context, "not a token", "{}"));
    assertEquals(status, sdk.status());
    assertFalse(SdkConfig.isStarted());
  }

  @Test
  public void startRunsEveryModuleAndFillsTheSearchRepository() {
    List<String> broadcasts = new ArrayList<>();
    LocalBroadcastManager.getInstance(sdk.context()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent.getAction());
      }
    }, new IntentFilter(SmartSDK.BROADCAST_LIVE_LOGOUT));
    // queued until the SDK is ready: onReady runs it
    SmartSDK.getInstance().logoutFromLive(sdk.context());
    assertTrue(broadcasts.isEmpty());

    assertEquals(5, sdk.startSdk());

    assertEquals(Arrays.asList(3, 1, 5), sdk.statuses());
    assertNull(FenrelioClient.getInstance().getLoadError());
    assertEquals(SdkTestRule.API_KEY, SdkConfig.getInstance().getUserAgent());
    assertEquals(Arrays.asList(SmartSDK.BROADCAST_LIVE_LOGOUT), broadcasts);
    // continueLoading gave both managers the config
    assertSame(SdkConfig.getInstance(), ReflectionHelpers.getStaticField(SmartGeofenceManager.class, "sdkConfig"));
    assertSame(SdkConfig.getInstance(), ReflectionHelpers.getStaticField(SmartLocationManager.class, "sdkConfig"));
    // the building and the POIs of the back-end, from the start's meta queries
    assertEquals(Set.of("Building One", "Cafe Aurora", "Meeting Room Sauna", "Toilets"), sdk.awaitSearchRepository(4));
    // and a floor fence for each floor of the building
    sdk.idleUntil("floor fences", () -> fenceIds().containsAll(
        Arrays.asList("floorfence-tester-b1-0", "floorfence-tester-b1-1")));
  }

  private Set<String> fenceIds() {
    Set<String> ids = new TreeSet<>();
    for (Geofence fence : GeofenceManager.getInstance(sdk.context()).getAllGeofences()) {
      ids.add(fence.getRequestId());
    }
    return ids;
  }

  @Test
  public void configFileNamedByTheKeyIsLoadedAndShutdownAllowsAnotherStart() throws Exception {
    String key = SdkTestRule.apiKey("{\"cfg\":\"user-config.json\"}");
    String text = SmartSDK.readAsset(sdk.context(), "fenrelio_default_config.json");
    Files.write(new File(sdk.context().getFilesDir(), "user-config.json").toPath(), text.getBytes(StandardCharsets.UTF_8));

    assertEquals(5, sdk.startSdk(key, sdk.defaultConfig()));
    assertTrue(SdkConfig.getInstance().toString().contains("user-config.json"));
    assertEquals(key, SdkConfig.getInstance().getUserAgent());
    sdk.awaitSearchRepository(4);

    // the start's meta downloads still in flight end first: one that is handled across the shutdown
    // and the next start writes its file while the file services are down
    sdk.waitForQuiet();
    FenrelioClient.getInstance().shutdown();
    assertEquals(2, sdk.status());
    assertFalse(SdkConfig.isStarted());

    assertEquals(5, sdk.startSdk());
    assertEquals(SdkTestRule.API_KEY, SdkConfig.getInstance().getUserAgent());
    sdk.awaitSearchRepository(4);
  }

  @Test
  public void keyOfAnotherShapeFails() {
    assertEquals(-1, sdk.startSdk("h." + SdkTestRule.API_KEY.split("\\.")[1], sdk.defaultConfig()));
    assertLoadError(-103, 0);
    assertFalse(SdkConfig.isStarted());

    assertEquals(-1, sdk.startSdk("h..s", sdk.defaultConfig()));
    assertLoadError(-103, 0);
  }

  @Test
  public void configThatDoesNotParseFails() throws Exception {
    Files.write(new File(sdk.context().getFilesDir(), "broken.json").toPath(), "{\"services\": [".getBytes(StandardCharsets.UTF_8));
    assertEquals(-1, sdk.startSdk(SdkTestRule.apiKey("{\"cfg\":\"broken.json\"}"), sdk.defaultConfig()));
    assertLoadError(-301, 3);
    assertFalse(SdkConfig.isStarted());
  }

  @Test
  public void configNamedByTheKeyMissingFails() {
    assertEquals(-1, sdk.startSdk(SdkTestRule.apiKey("{\"cfg\":\"nowhere.json\"}"), sdk.defaultConfig()));
    assertLoadError(-100, 5);
  }

  private static void assertLoadError(int code, int reason) {
    SdkLoadException error = FenrelioClient.getInstance().getLoadError();
    assertEquals(code, error.getErrorCode());
    assertEquals(reason, error.getReasonCode());
  }
}
