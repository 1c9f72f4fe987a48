package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The developer log monitor as FenrelioMapView's monitor button shows it, over the logger the
 * SDK start sets up (SdkPreferences.init, then Logger.init with logging and file logging on).
 */
@RunWith(RobolectricTestRunner.class)
public class LogMonitorDialogTest {

  private ActivityController<Activity> controller;
  private Activity activity;
  private LogMonitorDialog dialog;

  @Before
  public void setUp() {
    controller = Robolectric.buildActivity(Activity.class).setup();
    activity = controller.get();
    SdkPreferences.getInstance().init(activity);
    Logger.init(activity, true, true);
    dialog = LogMonitorDialog.newInstance();
    dialog.show(activity.getFragmentManager(), "monitor-view");
    activity.getFragmentManager().executePendingTransactions();
    idle();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void passSeconds(long seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  private String monitorText() {
    return ((TextView) dialog.getDialog().findViewById(R.id.monitor_text)).getText().toString();
  }

  private void tap(int id) {
    dialog.getDialog().findViewById(id).performClick();
    idle();
  }

  /** Logger appends to the log file on a background task. */
  private static void awaitWritten(File file, String text) throws Exception {
    long end = System.currentTimeMillis() + 5000;
    while (!(file.exists() && new String(java.nio.file.Files.readAllBytes(file.toPath())).contains(text))) {
      assertTrue("log file not written: " + file, System.currentTimeMillis() < end);
      Thread.sleep(10);
      idle();
    }
  }

  private static File write(File file, String text) throws IOException {
    file.getParentFile().mkdirs();
    try (FileWriter writer = new FileWriter(file)) {
      writer.write(text);
    }
    return file;
  }

  @Test
  public void showsLogLinesAsTheyComeAndPausesAndResumes() {
    Logger.write("[T]", "hello monitor");
    passSeconds(1);
    assertTrue(monitorText(), monitorText().contains("[T] hello monitor"));

    tap(R.id.refresh_button);
    Logger.write("[T]", "while paused");
    passSeconds(3);
    assertFalse(monitorText().contains("while paused"));

    tap(R.id.refresh_button);
    passSeconds(1);
    assertTrue(monitorText().contains("[T] while paused"));
  }

  @Test
  public void pauseHoldsAcrossStopAndStart() {
    tap(R.id.refresh_button);
    controller.pause().stop();
    controller.restart().start().resume();
    Logger.write("[T]", "after restart");
    passSeconds(3);
    assertFalse(monitorText().contains("after restart"));
  }

  @Test
  public void shareSendsTheLogFilesThroughTheFileProvider() throws Exception {
    File old = write(new File(activity.getFilesDir(), "fenrelio/log_old.txt"), "old\n");
    Logger.write("[T]", "to share");
    awaitWritten(Logger.getLogFile(), "to share");

    tap(R.id.share_button);

    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
    assertEquals("text/*", share.getType());
    ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    assertEquals(2, uris.size());
    for (File f : new File[] {old, Logger.getLogFile()}) {
      assertTrue(uris.toString(), uris.contains(
          Uri.parse("content://com.fenrelio.smart.fileprovider/fenrelio_logs/" + f.getName())));
    }
  }

  @Test
  public void shareWithoutALogDirectoryOpensTheChooserWithNoFiles() throws Exception {
    // a fresh install, the SDK not started yet: no log file and no log directory
    Logger.init(activity, false, false);
    org.robolectric.util.ReflectionHelpers.setStaticField(Logger.class, "logFile", null);
    new File(activity.getFilesDir(), "fenrelio").delete();

    tap(R.id.share_button);

    Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertTrue(share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).isEmpty());
  }

  @Test
  public void deleteRemovesOldLogsAndSamplesButKeepsTheCurrentLog() throws Exception {
    File old = write(new File(activity.getFilesDir(), "fenrelio/log_old.txt"), "old\n");
    File sample = write(new File(activity.getFilesDir(), "location-samples/samples_1.txt"), "s\n");
    Logger.write("[T]", "current");
    awaitWritten(Logger.getLogFile(), "current");

    tap(R.id.delete_button);
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertNotNull(confirm);
    String listed = shadowOf(confirm).getMessage().toString();
    assertTrue(listed, listed.startsWith("Current file(s) won't be deleted."));
    assertTrue(listed, listed.contains("log_old.txt") && listed.contains("samples_1.txt"));
    assertFalse(listed, listed.contains(Logger.getLogFile().getName()));

    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();

    assertFalse(old.exists());
    assertFalse(sample.exists());
    assertTrue(Logger.getLogFile().exists());
  }
}
