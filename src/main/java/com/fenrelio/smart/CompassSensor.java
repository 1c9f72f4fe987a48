package com.fenrelio.smart;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports the compass heading in degrees (0 to 360, 0 is north) to its listener while started.
 * Uses the rotation vector, or the magnetometer with the accelerometer when there is none.
 */
final class CompassSensor implements SensorEventListener {
    private final SensorManager sensorManager;
    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];
    private float[] lastAccelerometer = null;
    private float[] lastMagnetometer = null;
    private UserLocationView.HeadingListener listener;

    CompassSensor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    void setHeadingListener(UserLocationView.HeadingListener listener) {
        this.listener = listener;
    }

    void start() {
        Sensor rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotation == null || !sensorManager.registerListener(this, rotation, SensorManager.SENSOR_DELAY_UI)) {
            Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (magnetometer == null || accelerometer == null
                    || !sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI)
                    || !sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)) {
                Logger.write("[ PHONE ]", "No heading sensor present");
            }
        }
    }

    void stop() {
        sensorManager.unregisterListener(this);
        lastAccelerometer = null;
        lastMagnetometer = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ROTATION_VECTOR:
                RotationMatrixHelper.computeRotationMatrix(rotationMatrix, event.values);
                break;
            case Sensor.TYPE_ACCELEROMETER:
                lastAccelerometer = event.values.clone();
                if (lastMagnetometer == null
                        || !SensorManager.getRotationMatrix(rotationMatrix, null, lastAccelerometer, lastMagnetometer)) {
                    return;
                }
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                lastMagnetometer = event.values.clone();
                if (lastAccelerometer == null
                        || !SensorManager.getRotationMatrix(rotationMatrix, null, lastAccelerometer, lastMagnetometer)) {
                    return;
                }
                break;
            default:
                return;
        }
        SensorManager.getOrientation(rotationMatrix, orientation);
        // The azimuth comes in radians from -PI to PI; -90 degrees becomes 270.
        float heading = ((float) Math.toDegrees(orientation[0]) + 360.0f) % 360.0f;
        if (listener != null) {
            listener.onHeadingChanged(heading);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
