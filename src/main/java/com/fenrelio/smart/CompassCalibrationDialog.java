/*
 * Shows a compass calibration dialog whose layout is picked by resource id when it is created. It
 * reports the magnetic sensor's accuracy both as on-screen text and as an accessibility
 * announcement. While the view exists, the activity's orientation is locked and the magnetic field
 * sensor is listened to. onDismiss undoes both, restoring the orientation saved in onCreateView,
 * and then notifies an optional dismiss listener. Only accuracy changes are used: each one picks a
 * low, medium, high or unreliable label and fills it into a format string.
 */
package com.fenrelio.smart;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Calibration dialog with guidance to a user on their mobile device.
 *
 * @hide
 */
public class CompassCalibrationDialog extends DialogFragment implements SensorEventListener {

    private TextView accuracyText;
    private SensorManager sensorManager;
    private Sensor compassSensor;
    /**
     * Optional callback invoked at the end of onDismiss, after the orientation and sensor cleanup;
     * when null, dismissal is not forwarded.
     */
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Orientation the activity requested before the dialog locked it, put back in onDismiss.
     */
    private int originalOrientation;

    /**
     * Gets a new instance of {@link CompassCalibrationDialog}.
     *
     * @return a new instance of {@link CompassCalibrationDialog}.
     */
    public static CompassCalibrationDialog newInstance(int layoutId) {
        CompassCalibrationDialog dialog = new CompassCalibrationDialog();
        Bundle bundle = new Bundle();
        // onCreateView reads the layout id back under this same key, so the two strings must stay
        // identical; Bundle.getInt gives 0 if the key is missing.
        bundle.putInt("layout-res-id", layoutId);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Steepath_Theme_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        // Saved before locking so onDismiss can restore exactly what the activity had requested.
        originalOrientation = getActivity().getRequestedOrientation();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        compassSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Devices without a magnetometer return null here; the listener is then never registered,
        // and onDismiss skips unregistering under the same check.
        if (compassSensor != null) {
            sensorManager.registerListener(CompassCalibrationDialog.this, compassSensor, SensorManager.SENSOR_DELAY_UI);
        }
        int resourceId = getArguments().getInt("layout-res-id");
        View view = layoutInflater.inflate(resourceId, viewGroup, false);
        View doneButton = view.findViewById(R.id.compass_calibration_done);
        // Cancelling a dialog also dismisses it, so the Done button leads to the same cleanup in
        // onDismiss.
        doneButton.setOnClickListener(v -> getDialog().cancel());
        accuracyText = view.findViewById(R.id.compass_calibration_accuracy);
        String accuracyFormat = getString(R.string.sp_compass_accuracy);
        // Fills the format with an empty string until the first accuracy callback supplies a
        // label.
        accuracyText.setText(String.format(accuracyFormat, ""));
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.white);
        // Back presses and touches outside the window also close the dialog, reaching the same
        // onDismiss cleanup.
        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        getActivity().setRequestedOrientation(originalOrientation);
        if (compassSensor != null) {
            sensorManager.unregisterListener(this, compassSensor);
        }

        if (dismissListener != null) {
            dismissListener.onDismiss(dialogInterface);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // not in use.
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Any accuracy value other than low, medium or high, for example SENSOR_STATUS_UNRELIABLE,
        // keeps this default label.
        int accuracyValue = R.string.sp_unreliable;
        String accuracyFormat = getString(R.string.sp_compass_accuracy);

        if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
            accuracyValue = R.string.sp_low;
        } else if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
            accuracyValue = R.string.sp_medium;
        } else if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
            accuracyValue = R.string.sp_high;
        }

        accuracyText.setText(String.format(accuracyFormat, getString(accuracyValue)));
        String announcementFormat = getString(R.string.sp_accessibility_compass_calibration_accuray_format);
        // Speaks the text just set, wrapped in a second format, so screen-reader users hear the
        // same label that is shown.
        accuracyText.announceForAccessibility(String.format(announcementFormat, accuracyText.getText()));
    }
}
