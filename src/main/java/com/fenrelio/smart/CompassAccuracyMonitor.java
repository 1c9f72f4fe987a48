/*
 * Turns the magnetic field sensor's accuracy reports into a yes/no calibration signal for a
 * callback. Sensor readings are ignored, so only onAccuracyChanged drives the callback once
 * register has been called. A device without the sensor gets false from register instead. The
 * caller pairs register with unregister.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.annotation.NonNull;

/**
 * Reports whether the compass needs calibration, judged only from the magnetic field sensor's
 * accuracy changes.
 */
final class CompassAccuracyMonitor implements SensorEventListener {

    interface CompassCallback {
        void onCalibrationNeeded(boolean needsCalibration);
    }

    private final SensorManager sensorManager;
    private final Sensor compassSensor;
    private final CompassCallback listener;

    public CompassAccuracyMonitor(@NonNull Context context, CompassCallback listener) {
        this.listener = listener;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // May be null on devices without the sensor; register and unregister both check for that
        // before touching the SensorManager.
        this.compassSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public static boolean hasCompassSensor(@NonNull Context context) {
        // Tests the declared system feature, which is a separate check from the sensor lookup in
        // the constructor.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
    }

    public void unregister() {
        if (compassSensor != null) {
            sensorManager.unregisterListener(this, compassSensor);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Don't need values, only accuracy interests
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // LOW and MEDIUM both ask for calibration. In the last branch only HIGH clears the flag,
        // so any other status, such as unreliable, also reports true.
        if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
            listener.onCalibrationNeeded(true);
        } else if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
            listener.onCalibrationNeeded(true);
        } else {
            listener.onCalibrationNeeded(accuracy != SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        }
    }

    public void register() {
        if (compassSensor != null) {
            // SENSOR_DELAY_UI only sets how often readings arrive; the accuracy changes are what
            // this class uses.
            sensorManager.registerListener(this, compassSensor, SensorManager.SENSOR_DELAY_UI);
        } else {
            listener.onCalibrationNeeded(false);
        }
    }
}
