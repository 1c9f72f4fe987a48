package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The compass calibration dialog as the SDK shows it: PositioningDialogs.showCompassCalibration,
 * i.e. CompassCalibrationDialog.newInstance(R.layout.fragment_compass_calibration).show(...).
 */
@RunWith(RobolectricTestRunner.class)
public class CompassCalibrationDialogTest {

  private Activity activity;
  private ShadowSensorManager sensors;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
  }

  private CompassCalibrationDialog show() {
    PositioningDialogs.showCompassCalibration(activity);
    activity.getFragmentManager().executePendingTransactions();
    shadowOf(Looper.getMainLooper()).idle();
    return (CompassCalibrationDialog)
        activity.getFragmentManager().findFragmentByTag("compass-calibration-fragment");
  }

  private static String accuracy(CompassCalibrationDialog dialog) {
    return ((TextView) dialog.getDialog().findViewById(R.id.compass_calibration_accuracy))
        .getText().toString();
  }

  @Test
  public void showsAccuracyAsItChangesAndRestoresOrientationWhenDone() {
    Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    sensors.addSensor(magnetometer);

    CompassCalibrationDialog dialog = show();
    assertTrue(dialog.getDialog().isShowing());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
    assertTrue(sensors.hasListener(dialog, magnetometer));
    assertEquals("Accuracy: ", accuracy(dialog));

    dialog.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
    assertEquals("Accuracy: Low", accuracy(dialog));
    dialog.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
    assertEquals("Accuracy: Medium", accuracy(dialog));
    dialog.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
    assertEquals("Accuracy: High", accuracy(dialog));
    // any other level reads unreliable
    dialog.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_UNRELIABLE);
    assertEquals("Accuracy: Unreliable", accuracy(dialog));

    dialog.getDialog().findViewById(R.id.compass_calibration_done).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    assertFalse(sensors.hasListener(dialog));
    assertNull(activity.getFragmentManager().findFragmentByTag("compass-calibration-fragment"));
  }

  @Test
  public void withoutMagnetometerTheDialogStillShowsAndDismissRestoresOrientation() {
    CompassCalibrationDialog dialog = show();
    assertTrue(dialog.getDialog().isShowing());
    assertEquals("Accuracy: ", accuracy(dialog));

    dialog.getDialog().cancel();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
  }
}
