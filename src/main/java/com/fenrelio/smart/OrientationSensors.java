/*
 * Registers the accelerometer, a heading sensor and a further sensor for each of three enable
 * flags, and turns their readings into values pushed to BeaconFacade's EventSink. start registers
 * only the sensors whose flags are set, so the setters must run before it; unregisterSensors
 * removes each cached sensor, and stop drops every registration through a fresh SensorManager
 * lookup. onSensorChanged drops events while the sink is inactive, keeps the latest accelerometer
 * vector for the magnetometer heading calculation, and reports angles as whole degrees.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

final class OrientationSensors implements SensorEventListener {
    private static final String TAG = "k3";
    /**
     * Separate buffers for the rotation-vector and game-rotation paths keep the two calculations
     * from overwriting each other; the buffers are reused on every event rather than allocated.
     */
    private final float[] headingRotation = new float[16];
    private final float[] headingOrientation = new float[9];
    private final float[] gyroRotation = new float[16];
    private final float[] gyroOrientation = new float[9];
    private final float[] rotationMatrix = new float[16];
    private final float[] inclinationMatrix = new float[16];
    private final float[] orientationAngles = new float[3];
    /**
     * Null until the first accelerometer event, and magnetometer events produce nothing until
     * then, because the rotation matrix needs both vectors.
     */
    private float[] lastAccelerometer = null;
    /**
     * Fetched by whichever register method runs first and reused after that; the private
     * unregister helpers use it only when their sensor field is non-null, which requires a
     * register call to have set it.
     */
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor headingSensor;
    private Sensor gyroscope;
    private boolean accelEnabled = false;
    private boolean headingEnabled = false;
    private boolean gyroEnabled = false;

    private void registerAccelerometer(Context context) {
        if (sensorManager == null) {
            sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        }
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            // 100000 is the sampling period in microseconds, that is 100 ms. A failed registration
            // logs the same message as a missing sensor.
            if (!sensorManager.registerListener(this, accelerometer, 100000)) {
                Logger.write("[ PHONE ]", "Accelerometer sensor not present");
            }
        } else {
            Logger.write("[ PHONE ]", "Accelerometer sensor not present");
        }
    }

    private void registerHeading(Context context) {
        if (sensorManager == null) {
            sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        }
        headingSensor = sensorManager.getDefaultSensor(11);
        // Falls back to the magnetic field sensor when the rotation vector is unavailable
        if (headingSensor == null || !sensorManager.registerListener(this, headingSensor, 2)) {
            // The first candidate's registration is cleared before the fallback is tried; if the
            // fallback also fails, only a log line records it.
            sensorManager.unregisterListener(this, headingSensor);
            headingSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (headingSensor == null || !sensorManager.registerListener(this, headingSensor, 2)) {
                Logger.write("[ PHONE ]", "No heading sensor present");
            }
        }
    }

    private void registerGyroscope(Context context) {
        if (sensorManager == null) {
            sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        }
        gyroscope = sensorManager.getDefaultSensor(15);
        if (gyroscope != null) {
            if (!sensorManager.registerListener(this, gyroscope, 2)) {
                Logger.write("[ PHONE ]", "No gyroscope sensor present");
            }
        } else {
            Logger.write("[ PHONE ]", "No gyroscope sensor present");
        }
    }

    void unregisterSensors() {
        unregisterAccelerometer();
        unregisterHeading();
        unregisterGyroscope();
    }

    void stop(Context context) {
        // Uses its own SensorManager lookup and unregisters the listener from all sensors, so it
        // works even if no register method ran; the cached sensor fields are left as they were.
        final SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        final EventSink eventSink = BeaconFacade.getEventSink();

        // Checked first, so while the sink is inactive not even the accelerometer cache is
        // updated, and after reactivation a magnetometer event may use an older vector.
        if (!eventSink.isActive()) {
            return;
        }

        switch (sensorEvent.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // Cloned because the framework may reuse the event's values array; the
                // magnetometer branch reads this copy later.
                lastAccelerometer = sensorEvent.values.clone();
                eventSink.logFloats(lastAccelerometer);
                break;
            case Sensor.TYPE_GYROSCOPE:
                // Gyroscope events are ignored
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                final float[] lastMagnetometer = sensorEvent.values;
                // Low or unreliable magnetometer accuracy skips the heading, so a noisy compass
                // gives no output rather than a wrong angle.
                if (lastAccelerometer != null && sensorEvent.accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE && sensorEvent.accuracy != SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
                    // getRotationMatrix returns false when the device is close to free fall, and
                    // then no heading is sent.
                    final boolean rotationMatrix = SensorManager.getRotationMatrix(this.rotationMatrix, inclinationMatrix, lastAccelerometer, lastMagnetometer);
                    if (rotationMatrix) {
                        SensorManager.getOrientation(this.rotationMatrix, orientationAngles);
                        // The azimuth in radians becomes whole degrees truncated toward zero, in
                        // the range -180 to 180; for example, 1.0 rad gives 57.
                        final int degrees = (int)Math.toDegrees(orientationAngles[0]);
                        eventSink.logInt(degrees);
                    }
                }
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                RotationMatrixHelper.computeRotationMatrix(headingRotation, sensorEvent.values);
                SensorManager.remapCoordinateSystem(headingRotation, 1, 3, headingRotation);
                SensorManager.getOrientation(headingRotation, headingOrientation);
                eventSink.logInt((int)Math.toDegrees(headingOrientation[0]));
                break;
            case Sensor.TYPE_GAME_ROTATION_VECTOR:
                RotationMatrixHelper.computeRotationMatrix(gyroRotation, sensorEvent.values);
                SensorManager.remapCoordinateSystem(gyroRotation, 1, 3, gyroRotation);
                SensorManager.getOrientation(gyroRotation, gyroOrientation);
                // The game-rotation azimuth is negated before it goes to setLevel, so a reading of
                // 0.5 rad becomes -28.
                eventSink.setLevel(-(int) Math.toDegrees(gyroOrientation[0]));
                break;
            default:
                String str = sensorEvent.toString();
                Log.w(TAG, "Internal error: Unexpected sensor event " + str);
                break;
        }
    }

    void start(Context context) {
        if (accelEnabled) {
            registerAccelerometer(context);
        }
        if (headingEnabled) {
            registerHeading(context);
        }
        if (gyroEnabled) {
            registerGyroscope(context);
        }
    }

    private void unregisterGyroscope() {
        if (gyroscope != null) {
            sensorManager.unregisterListener(this, gyroscope);
        }
    }

    private void unregisterAccelerometer() {
        if (accelerometer != null) {
            sensorManager.unregisterListener(this, accelerometer);
        }
    }

    private void unregisterHeading() {
        if (headingSensor != null) {
            sensorManager.unregisterListener(this, headingSensor);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    void setAccelEnabled(boolean enabled) {
        accelEnabled = enabled;
    }

    void setHeadingEnabled(boolean enabled) {
        headingEnabled = enabled;
    }

    void setGyroEnabled(boolean enabled) {
        gyroEnabled = enabled;
    }
}
