/*
 * Shows positioning-related dialogs: a cancelable not-supported alert, a compass calibration
 * fragment, and an enable-positioning dialog. The enable-positioning dialog returns a Refresher,
 * so the caller can rerun its status check whenever it chooses. Each refresh either dismisses the
 * dialog once both the Bluetooth and location requirements are met, or updates the panels, switch,
 * button and status labels. All state is read fresh from SdkController and BluetoothHelper on
 * every refresh.
 */
package com.fenrelio.smart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

final class PositioningDialogs {

    static void showNotSupportedDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.sp_not_supported_dialog_title)
                .setMessage(R.string.sp_not_supported_dialog_body)
                .setCancelable(true)
                .setPositiveButton(R.string.sp_close, (dialog, which) -> dialog.cancel());

        builder.show();
    }

    static void showCompassCalibration(Activity activity) {
        FragmentManager fm = activity.getFragmentManager();
        CompassCalibrationDialog calibrationDialog = CompassCalibrationDialog.newInstance(R.layout.fragment_compass_calibration);
        calibrationDialog.show(fm, "compass-calibration-fragment");
    }

    static Refresher showEnablePositioningDialog(Context context, final DialogInterface.OnDismissListener dismissListener) {
        final View rootView = LayoutInflater.from(context).inflate(R.layout.sp_dialog_enable_positioning, null, false);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(rootView)
                .setMessage(R.string.sp_dialog_enable_positioning_body)
                .setCancelable(true)
                .setOnDismissListener(dismissListener::onDismiss)
                .create();

        // Refreshing after show means a device that is already ready gets the dialog dismissed at
        // once.
        dialog.show();
        refreshStatus(dialog, rootView);
        // The Refresher captures this dialog and view, so each later call re-evaluates the same
        // dialog.
        return () -> refreshStatus(dialog, rootView);
    }

    private static void refreshStatus(AlertDialog dialog, View rootView) {
        // Each requirement is met when its engine flag is false or the device setting is on. For
        // example, a paused engine with Bluetooth off keeps the dialog open.
        boolean isBluetoothReady = !SdkController.getSecondaryEngine().isPaused() || BluetoothHelper.isBluetoothEnabled();
        boolean isLocationPermissionReady = !SdkController.getSecondaryEngine().isLocationValid() || SdkController.isLocationEnabled(rootView.getContext());

        if (isBluetoothReady && isLocationPermissionReady) {
            dialog.dismiss();
            return;
        }

        // A switch panel is shown only for a requirement whose flag is set, matching the readiness
        // test above.
        if (SdkController.getSecondaryEngine().isPaused()) {
            rootView.findViewById(R.id.bluetooth_switch_panel).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.bluetooth_switch_panel).setVisibility(View.GONE);
        }

        if (SdkController.getSecondaryEngine().isLocationValid()) {
            rootView.findViewById(R.id.location_switch_panel).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.location_switch_panel).setVisibility(View.GONE);
        }

        final SwitchCompat switchButton = rootView.findViewById(R.id.enable_bluetooth_switch);
        // Detaching the listener first keeps the setChecked below from calling
        // setBluetoothEnabled; the listener is attached again afterwards.
        switchButton.setOnCheckedChangeListener(null);
        switchButton.setEnabled(SdkController.getSecondaryEngine().isPaused());
        switchButton.setChecked(BluetoothHelper.isBluetoothEnabled());
        switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> BluetoothHelper.setBluetoothEnabled(isChecked));

        TextView bleStatusTextView = rootView.findViewById(R.id.bluetooth_status);
        // The label follows the current Bluetooth state even when the switch is disabled.
        if (BluetoothHelper.isBluetoothEnabled()) {
            bleStatusTextView.setText(R.string.sp_status_on);
            bleStatusTextView.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.colorAccent));
        } else {
            bleStatusTextView.setText(R.string.sp_status_off);
            bleStatusTextView.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.design_default_color_error));
        }

        final Button enableLocationSettingsButton = rootView.findViewById(R.id.enable_location_button);
        enableLocationSettingsButton.setOnClickListener(v -> {
            Intent locationSettingsIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
            // A new-task flag is needed to start an activity from a context that may not be an
            // Activity.
            locationSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            rootView.getContext().startActivity(locationSettingsIntent);
        });

        TextView locationStatusTextView = rootView.findViewById(R.id.location_status);
        if (SdkController.isLocationEnabled(rootView.getContext())) {
            locationStatusTextView.setText(R.string.sp_status_on);
            locationStatusTextView.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.colorAccent));
        } else {
            locationStatusTextView.setText(R.string.sp_status_off);
            locationStatusTextView.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.design_default_color_error));
        }
    }

    interface Refresher {
        void refresh();
    }
}
