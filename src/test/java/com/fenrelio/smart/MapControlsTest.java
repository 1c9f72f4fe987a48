package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The map screen's own controls: the settings sheet, the positioning status
 * button with its dialogs and overlays, the developer monitor button and the
 * permission request flow, through SmartMapFragment in a host activity.
 */
@RunWith(RobolectricTestRunner.class)
public class MapControlsTest {

  private static final String LINKS = "\"settings\": {\"default\": {\"enabled\": true, \"externalLinks\": ["
      + "{\"title\": \"Help desk\", \"link\": \"https://help.example/\", \"type\": \"web\"},"
      + "{\"title\": \"Feedback\", \"link\": \"feedback@help.example\", \"type\": \"email\"}]}},";

  @Rule public final SdkTestRule sdk = new SdkTestRule();

  private Application app;

  @Before
  public void setUp() {
    app = (Application) sdk.context();
  }

  @Test
  public void settingsSheetStoresTheTogglesAndOpensTheLinks() throws Exception {
    MapTestHost host = MapTestHost.open(sdk, services(MapTestHost.mapConfig(), LINKS));
    View settingsButton = host.findViewById(R.id.settings_button);
    settingsButton.performClick();
    SettingsItemView accessible = host.findViewById(R.id.accessible_navigation);
    assertNotNull("the settings sheet is shown", accessible);
    assertFalse(settingsButton.isEnabled());
    assertEquals("settings enabled: the sheet peeks", View.VISIBLE, host.findViewById(R.id.settings_peek).getVisibility());
    assertEquals("no developer monitor button", View.GONE, host.findViewById(R.id.fenrelio_map_fab_monitor).getVisibility());

    toggle(accessible);
    assertTrue(new Route2.Builder().setDestination(new MapLocation("test")).build().accessibilityEnabled);
    SettingsItemView diagnostics = host.findViewById(R.id.diagnostics);
    assertTrue("diagnostics count as on", isChecked(diagnostics));
    toggle(diagnostics);
    assertFalse(SdkPreferences.getInstance().getBoolean("sp_preferences_diagnostics", true));
    toggle(diagnostics);
    idleFor(5);
    assertNotNull("telemetry started 5 s later", ReflectionHelpers.getField(TelemetryManager.getInstance(), "config"));
    toggle(diagnostics);
    assertNull("telemetry stopped", ReflectionHelpers.getField(TelemetryManager.getInstance(), "config"));

    host.findViewById(R.id.attr_openstreet_map).performClick();
    assertStarted(Intent.ACTION_VIEW, "http://www.openstreetmap.org/copyright");
    linkNamed(host, "Help desk").performClick();
    assertStarted(Intent.ACTION_VIEW, "https://help.example/");
    linkNamed(host, "Feedback").performClick();
    assertStarted(Intent.ACTION_SENDTO, "mailto:feedback@help.example");

    host.findViewById(R.id.close_button).performClick();
    sdk.idleUntil("settings button enabled", settingsButton::isEnabled);
  }

  @Test
  public void diagnosticsTurnedOffBeforeTheDelayedStartStayOff() throws Exception {
    MapTestHost host = MapTestHost.open(sdk);
    host.findViewById(R.id.settings_button).performClick();
    SettingsItemView diagnostics = host.findViewById(R.id.diagnostics);
    toggle(diagnostics);
    toggle(diagnostics);
    toggle(diagnostics);
    idleFor(5);
    assertNull("telemetry stays off", ReflectionHelpers.getField(TelemetryManager.getInstance(), "config"));
  }

  @Test
  public void withoutABrowserALinkShowsTheNoBrowserMessage() throws Exception {
    MapTestHost host = MapTestHost.open(sdk);
    host.findViewById(R.id.settings_button).performClick();
    shadowOf(app).checkActivities(true);
    host.findViewById(R.id.attr_fenrelio).performClick();
    assertEquals(app.getString(R.string.sp_error_no_browser), ShadowToast.getTextOfLatestToast());
    // settings not enabled in the config: no peek row, the sheet closes from its second button
    assertEquals(View.GONE, host.findViewById(R.id.settings_peek).getVisibility());
    host.findViewById(R.id.close_attributions).performClick();
    sdk.idleUntil("settings button enabled", host.findViewById(R.id.settings_button)::isEnabled);
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void statusButtonShowsBluetoothOffAndItsDialogTurnsBluetoothOn() throws Exception {
    prepareDevice();
    MapTestHost host = MapTestHost.open(sdk, MapTestHost.blueDotConfig());
    assertEquals("com.fenrelio.sdk.DEVICE_STATUS_OK", status(host));

    shadowOf(PositioningTest.adapter()).setEnabled(false);
    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
    idle();
    assertEquals("com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_OFF", status(host));
    // Bluetooth back on before the status hears of it: the dialog closes at once
    shadowOf(PositioningTest.adapter()).setEnabled(true);
    host.findViewById(R.id.fenrelio_map_fab_navigate).performClick();
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    shadowOf(PositioningTest.adapter()).setEnabled(false);
    // a finger tap with the search sheet at its peek, then with an object's info panel open
    tapStatusButton(host).dismiss();
    host.fragment.selectMapObject("R201", "B1");
    host.awaitCall(sdk, "onUserTaskResponse STARTED");
    AlertDialog dialog = tapStatusButton(host);
    assertEquals(View.VISIBLE, dialog.findViewById(R.id.bluetooth_switch_panel).getVisibility());
    dialog.findViewById(R.id.enable_bluetooth_switch).performClick();
    assertTrue(PositioningTest.adapter().isEnabled());
    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
    idle();
    assertFalse("ready: the dialog dismisses itself", dialog.isShowing());
    assertEquals("com.fenrelio.sdk.DEVICE_STATUS_OK", status(host));
  }

  @Test
  public void notSupportedShowsItsDialogAndGpsOffOpensTheLocationSettings() throws Exception {
    prepareDevice();
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
    MapTestHost host = MapTestHost.open(sdk, MapTestHost.blueDotConfig());
    assertEquals("com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_LE_NOT_SUPPORTED", status(host));
    host.findViewById(R.id.fenrelio_map_fab_navigate).performClick();
    assertEquals(app.getString(R.string.sp_not_supported_dialog_body),
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    idle();
    assertEquals("com.fenrelio.sdk.DEVICE_STATUS_GPS_OFF", status(host));
    host.findViewById(R.id.fenrelio_map_fab_navigate).performClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(View.VISIBLE, dialog.findViewById(R.id.location_switch_panel).getVisibility());
    dialog.findViewById(R.id.enable_location_button).performClick();
    assertStarted("android.settings.LOCATION_SOURCE_SETTINGS", null);
  }

  @Test
  public void statusButtonCyclesFollowAndCompassModes() throws Exception {
    prepareDevice();
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
    MapTestHost host = MapTestHost.open(sdk, MapTestHost.blueDotConfig());
    View fab = host.findViewById(R.id.fenrelio_map_fab_navigate);
    fab.performClick();
    assertEquals(SteerMapController.FollowMode.FOLLOW_USER, ReflectionHelpers.getField(host.map(), "followMode"));
    fab.performClick();
    assertEquals(SteerMapController.HeadingMode.HEADING, ReflectionHelpers.getField(host.map(), "headingMode"));
    fab.performClick();
    assertEquals(SteerMapController.FollowMode.NORMAL, ReflectionHelpers.getField(host.map(), "followMode"));
    assertEquals(SteerMapController.HeadingMode.NORMAL, ReflectionHelpers.getField(host.map(), "headingMode"));
  }

  @Test
  public void bluetoothRestartAndFatalErrorOverlays() throws Exception {
    prepareDevice();
    MapTestHost host = MapTestHost.open(sdk, MapTestHost.blueDotConfig());
    View overlay = host.findViewById(R.id.sp_map_overlay_screen);
    // past the map's own check 2.5 s after it is ready: it would show the overlay again while the
    // recommendation stands, i.e. until the adapter reports a new state
    idleFor(3);
    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED"));
    idleFor(1);
    assertEquals(View.VISIBLE, overlay.getVisibility());
    assertEquals(app.getString(R.string.sp_bluetooth_problem), text(host, R.id.fenrelio_map_loading_screen_text));
    host.findViewById(R.id.sp_fenrelio_map_loading_screen_button).performClick();
    idleFor(1);
    assertEquals(View.GONE, overlay.getVisibility());
    assertFalse("Bluetooth restarts: off first", PositioningTest.adapter().isEnabled());
    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
    idle();
    assertTrue("then on again", PositioningTest.adapter().isEnabled());

    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_STACK_FATAL_ERROR"));
    idleFor(1);
    assertEquals(app.getString(R.string.sp_bluetooth_fatal_error), text(host, R.id.fenrelio_map_loading_screen_text));
    host.findViewById(R.id.sp_fenrelio_map_loading_screen_button).performClick();
    idleFor(1);
    assertEquals(View.GONE, overlay.getVisibility());
  }

  @Test
  public void developerMonitorButtonOpensTheLogMonitor() throws Exception {
    MapTestHost host = MapTestHost.open(sdk, services(MapTestHost.mapConfig(),
        "\"developer\": {\"android\": {\"enabled\": true, \"monitor\": true}},"));
    View monitor = host.findViewById(R.id.fenrelio_map_fab_monitor);
    assertEquals(View.VISIBLE, monitor.getVisibility());
    monitor.performClick();
    host.getFragmentManager().executePendingTransactions();
    assertTrue(host.getFragmentManager().findFragmentByTag("monitor-view") instanceof LogMonitorDialog);
  }

  @Test
  public void onMapEnterMissingPermissionsStartPermissionActivityAndItsResultChecksAgain() throws Exception {
    PositioningTest.prepareDevice(sdk);
    shadowOf(app).denyPermissions(PermissionChecker2.getRequiredPermissions());
    MapTestHost host = MapTestHost.open(sdk, MapTestHost.blueDotConfig());
    assertTrue("no scan without permissions", PositioningTest.scanner().getActiveScans().isEmpty());
    assertEquals("com.fenrelio.sdk.DEVICE_STATUS_MISSING_PERMISSIONS", status(host));
    host.findViewById(R.id.fenrelio_map_fab_navigate).performClick();
    assertEquals(PermissionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    idleFor(3);  // the map checks 2.5 s after it is ready
    Intent request = shadowOf(app).getNextStartedActivity();
    assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());
    assertEquals(Arrays.asList(PermissionChecker2.getRequiredPermissions()),
        Arrays.asList(request.getStringArrayExtra("com.fenrelio.sdk.EXTRAS_MISSING_PERMISSIONS")));

    ActivityController<PermissionActivity> activity = Robolectric.buildActivity(PermissionActivity.class, request).create();
    String[] requested = shadowOf(activity.get()).getLastRequestedPermission().requestedPermissions;
    shadowOf(app).grantPermissions(requested);
    activity.get().onRequestPermissionsResult(1, requested, new int[requested.length]);
    idleFor(1);
    assertTrue(activity.get().isFinishing());
    assertEquals("com.fenrelio.sdk.DEVICE_STATUS_OK", status(host));
    assertFalse("positioning asks again: the beacon scan starts", PositioningTest.scanner().getActiveScans().isEmpty());
  }

  @Test
  public void onSdkStartMissingPermissionsStartPermissionActivity() throws Exception {
    MapTestHost.startSdk(sdk, services(MapTestHost.mapConfig(),
        "\"permissions\": {\"android\": {\"trigger\": \"on_sdk_start\"}},"));
    Intent request = shadowOf(app).getNextStartedActivity();
    assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());
  }

  // --- helpers

  /** The config with these entries added at the start of "services". */
  private static String services(String config, String entries) {
    return config.replace("\"services\": {", "\"services\": {" + entries);
  }

  /** Le support, the required permissions, Bluetooth and location on. */
  private void prepareDevice() {
    PositioningTest.prepareDevice(sdk);
    shadowOf(app).grantPermissions(PermissionChecker2.getRequiredPermissions());
  }

  /**
   * A finger tap at the status button's centre through the host's window, the screen laid out:
   * the attribution lies above the sheet and the settings button in its top corner. The dialog shown.
   */
  private static AlertDialog tapStatusButton(MapTestHost host) {
    idleFor(1);
    View map = host.fragment.getMapView();
    View fab = host.findViewById(R.id.fenrelio_map_fab_navigate);
    int[] mapAt = at(map);
    int[] fabAt = at(fab);
    float x = fabAt[0] + fab.getWidth() / 2f;
    float y = fabAt[1] + fab.getHeight() / 2f;
    long now = SystemClock.uptimeMillis();
    host.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    host.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    idle();
    View attribution = host.findViewById(R.id.attribution);
    assertTrue("the attribution above the sheet",
        at(attribution)[1] + attribution.getHeight() <= at(host.findViewById(R.id.sp_bottom_sheet_frame))[1]);
    View settings = host.findViewById(R.id.settings_button);
    int margin = Math.round(8 * host.getResources().getDisplayMetrics().density);  // its 8 dp
    assertEquals("settings button at the top", mapAt[1] + margin, at(settings)[1]);
    assertEquals("settings button at the end", mapAt[0] + map.getWidth() - margin, at(settings)[0] + settings.getWidth());
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue("the tap opens the dialog", dialog != null && dialog.isShowing());
    return dialog;
  }

  private static int[] at(View view) {
    int[] at = new int[2];
    view.getLocationInWindow(at);
    return at;
  }

  private static String status(MapTestHost host) {
    return ReflectionHelpers.getField(host.fragment.getMapView(), "deviceStatus");
  }

  private void assertStarted(String action, String data) {
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertNotNull(action + " started", intent);
    assertEquals(action, intent.getAction());
    assertEquals(data, intent.getDataString());
  }

  private static void toggle(SettingsItemView item) {
    item.findViewById(R.id.settings_item_switch).performClick();
  }

  private static boolean isChecked(SettingsItemView item) {
    return ((android.widget.Checkable) item.findViewById(R.id.settings_item_switch)).isChecked();
  }

  private static View linkNamed(MapTestHost host, String title) {
    android.view.ViewGroup links = host.findViewById(R.id.layout_other);
    for (int i = 0; i < links.getChildCount(); i++) {
      if (title.contentEquals(((TextView) links.getChildAt(i)).getText())) {
        return links.getChildAt(i);
      }
    }
    throw new AssertionError("no link " + title);
  }

  private static String text(MapTestHost host, int id) {
    return ((TextView) host.findViewById(id)).getText().toString();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void idleFor(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }
}
