package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

/**
 * The background-mode instructions dialog. The SDK shows it when the background service
 * starts (SdkController.startBackgroundService → updateNoEidState), with the raw
 * background_mode_instructions and the device name from DeviceName's bundled database.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundModeDialogTest {

  /** Instructions for a Galaxy S9 and for every other Samsung phone; the device entry comes first. */
  private static final String INSTRUCTIONS = "["
      + "{\"device\":\"Galaxy S9\",\"titleResId\":\"s9 title\",\"bodyResId\":\"s9 body\"},"
      + "{\"manufacturer\":\"samsung\",\"titleResId\":\"samsung title\",\"bodyResId\":\"samsung body\"}]";

  private Activity activity;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    SdkPreferences.getInstance().init(activity);
  }

  /** Waits for the raw resource task and DeviceName's lookup thread, then for a new dialog. */
  private static AlertDialog awaitDialog(AlertDialog before, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
      if (latest != null && latest != before) {
        return latest;
      }
      Thread.sleep(10);
    }
    return null;
  }

  private static String message(AlertDialog dialog) {
    return shadowOf(dialog).getMessage().toString();
  }

  private static String instructions(AlertDialog dialog) {
    return ((TextView) dialog.findViewById(R.id.instructions)).getText().toString();
  }

  /**
   * The dialog showForDevice shows for this device, or null. Called off the main thread,
   * DeviceName looks the name up at once and posts its answer, so one idle of the main looper
   * settles it.
   */
  private AlertDialog showForDevice(String manufacturer, String codename, String model,
      boolean showDefault) throws Exception {
    ShadowBuild.setManufacturer(manufacturer);
    ShadowBuild.setDevice(codename);
    ShadowBuild.setModel(model);
    Method show = BackgroundModeDialog.class.getDeclaredMethod(
        "showForDevice", Context.class, JSONArray.class, boolean.class);
    show.setAccessible(true);
    AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
    FutureTask<Object> lookup = new FutureTask<>(() -> show.invoke(null, activity, new JSONArray(INSTRUCTIONS), showDefault));
    new Thread(lookup).start();
    lookup.get();
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
    return latest != before ? latest : null;
  }

  @Test
  public void backgroundServiceStartShowsTheMakersOrDefaultInstructionsUntilDoNotShowAgain() throws Exception {
    SdkConfig config = SdkConfig.getDefaultConfig(activity).setAnalyticsEnabled(true).build();

    ShadowBuild.setManufacturer("Xiaomi");
    SdkController.startBackgroundService(activity, config, true);
    AlertDialog xiaomi = awaitDialog(null, 10000);
    assertEquals(activity.getString(R.string.sp_background_mode_subtitle_xiaomi), message(xiaomi));
    assertEquals(activity.getString(R.string.sp_background_mode_instructions_body_xiaomi), instructions(xiaomi));
    xiaomi.dismiss();

    ShadowBuild.setManufacturer("Google");
    SdkController.startBackgroundService(activity, config, true);
    AlertDialog dialog = awaitDialog(xiaomi, 10000);

    assertTrue(dialog.isShowing());
    assertEquals("Background mode", shadowOf(dialog).getTitle().toString());
    assertEquals(activity.getString(R.string.sp_background_mode_subtitle_default), message(dialog));
    assertEquals(activity.getString(R.string.sp_background_mode_instructions_body_default),
        instructions(dialog));

    ((CheckBox) dialog.findViewById(R.id.do_not_show_again)).setChecked(true);
    dialog.dismiss();
    assertFalse(BackgroundModeDialog.shouldShowInstructions());

    SdkController.startBackgroundService(activity, config, true);
    assertNull(awaitDialog(dialog, 1000));
  }

  @Test
  public void deviceMatchBeatsManufacturerMatch() throws Exception {
    AlertDialog s9 = showForDevice("samsung", "starlte", "SM-G960F", false);
    assertEquals("s9 title", message(s9));
    assertEquals("s9 body", instructions(s9));

    AlertDialog otherSamsung = showForDevice("samsung", "beyond1", "SM-G973F", false);
    assertEquals("samsung title", message(otherSamsung));
    assertEquals("samsung body", instructions(otherSamsung));
  }

  @Test
  public void noMatchShowsTheDefaultOnlyWhenAskedTo() throws Exception {
    AlertDialog shown = showForDevice("Google", "oriole", "Pixel 6", true);
    assertEquals(activity.getString(R.string.sp_background_mode_subtitle_default), message(shown));

    assertNull(showForDevice("Google", "oriole", "Pixel 6", false));
  }

  @Test
  public void notFromAnActivityNothingIsLoaded() throws Exception {
    AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
    assertFalse(BackgroundModeDialog.showInstructions(RuntimeEnvironment.getApplication(), true));
    assertNull(awaitDialog(before, 500));
  }
}
