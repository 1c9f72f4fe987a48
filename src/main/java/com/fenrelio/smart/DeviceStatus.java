package com.fenrelio.smart;

import android.content.Context;
import android.content.pm.PackageManager;

final class DeviceStatus {

    /**
     * Device status regarding possible Bluetooth scanning functionality.
     *
     * @return **DEVICE_STATUS_OK** if the device hardware supports bluetooth le and it has been
     * turned on
     * **DEVICE_STATUS_BLUETOOTH_LE_NOT_SUPPORTED** if the device does not support bluetooth le
     * **DEVICE_STATUS_MISSING_PERMISSIONS** if the necessary platform specific permissions have
     * not been granted to the application
     * **DEVICE_STATUS_GPS_OFF** if the device supports GPS functionality but it has been turned
     * off during runtime
     * **DEVICE_STATUS_BLUETOOTH_OFF** if the Bluetooth is not turned on during runtime
     * **DEVICE_STATUS_UNKNOWN** if the SDK has not been started
     */
    public static String getBluetoothStatus(Context context) {
        // Order: LE support, then permissions, then GPS, then Bluetooth. The first failing check
        // decides the result.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return "com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_LE_NOT_SUPPORTED";
        }

        if (!PermissionChecker2.hasAllRequiredPermissions(context)) {
            return "com.fenrelio.sdk.DEVICE_STATUS_MISSING_PERMISSIONS";
        }

        try {
            // The GPS state is checked only after the permission check.
            if (SdkController.getSecondaryEngine().isLocationValid() && !SdkController.isLocationEnabled(context)) {
                return "com.fenrelio.sdk.DEVICE_STATUS_GPS_OFF";
            }

            if (SdkController.getSecondaryEngine().isPaused() && !BluetoothHelper.isBluetoothEnabled()) {
                return "com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_OFF";
            }

        } catch (SdkNotStartedRuntimeException ex) {
            // Thrown by SdkController when the SDK has not been started.
            return "com.fenrelio.sdk.DEVICE_STATUS_UNKNOWN";
        }

        return "com.fenrelio.sdk.DEVICE_STATUS_OK";
    }

    /**
     * Device status regarding possible location scanning functionality.
     *
     * @return **DEVICE_STATUS_OK** if the device hardware supports location and it has been
     * turned on
     * **DEVICE_STATUS_MISSING_PERMISSIONS** if the necessary platform specific permissions have
     * not been granted to the application
     * **DEVICE_STATUS_GPS_OFF** if the device supports GPS functionality but it has been turned off
     */
    public static String getLocationStatus(Context context) {
        // Not wrapped like getBluetoothStatus, so SdkNotStartedRuntimeException reaches the
        // caller.
        if (!PermissionChecker2.hasFineLocationPermission(context)) {
            return "com.fenrelio.sdk.DEVICE_STATUS_MISSING_PERMISSIONS";
        }

        // The GPS state is checked only after the permission check.
        if (SdkController.getSecondaryEngine().isLocationValid() && !SdkController.isLocationEnabled(context)) {
            return "com.fenrelio.sdk.DEVICE_STATUS_GPS_OFF";
        }

        return "com.fenrelio.sdk.DEVICE_STATUS_OK";
    }
}
