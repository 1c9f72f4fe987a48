package com.fenrelio.smart;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers for permission and radio checks. Negative codes are errors (-4 not granted, -3
 * not declared, -1 no adapter); positive codes are warnings (1 WiFi off, 2 GPS or Bluetooth off);
 * 0 means ready.
 */
final class PermissionChecker2 {

    /**
     * Caches manifest declarations per permission name, false included. The map is not
     * synchronized, so callers are expected to stay on one thread.
     */
    private static final Map<String, Boolean> permissionCache = new HashMap<>();

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks if the permission has been declared in the application's manifest
     * @param context context
     * @param permission uses-permission name
     * @return true if the application has declared the permission in its manifest file
     */
    private static boolean isDeclared(Context context, String permission) {
        // The manifest cannot change while the process runs, so each permission is looked up in
        // the package manager only once.
        if (!permissionCache.containsKey(permission)) {

            boolean declared = false;
            try {
                Context appContext = context.getApplicationContext();
                PackageInfo appPackage = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_PERMISSIONS);
                // requestedPermissions is null when the app declares no permissions, which counts
                // as not declared.
                if (appPackage.requestedPermissions != null) {
                    for(String declaredPermission : appPackage.requestedPermissions) {
                        if (declaredPermission.equals(permission)) {
                            declared = true;
                            break;
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            permissionCache.put(permission, declared);
        }
        return Boolean.TRUE.equals(permissionCache.get(permission));
    }

    /**
     * Check if the application has declared and been granted the ACCESS_FINE_LOCATION
     * @param context context
     * @return -3 if the location permission has not been declared in the manifest.
     *         -4 if the location permission has not been granted by the user.
     *         0 if the application has declared and been granted the ACCESS_FINE_LOCATION
     *          permission.
     */
    public static int checkFineLocation(Context context) {
        // Declaration is checked first, so an undeclared permission returns -3 even if it would
        // otherwise be reported as not granted.
        if (!isDeclared(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return -3;
        }
        else if (!isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return -4;
        }
        return 0;
    }

    public static boolean hasFineLocationPermission(Context context) {
        return isDeclared(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
               isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * No errors in checkLocationStatus().
     *
     * @param context context
     * @return true if permissions declared in the manifest have been granted
     */
    public static boolean isLocationReady(Context context) {
        // Warnings (1 WiFi off, 2 GPS off) still count as ready; only the negative permission
        // codes fail.
        return checkLocationStatus(context) >= 0;
    }

    /**
     * No errors in checkCoarseLocation().
     *
     * @param context context
     * @return true if permissions declared in the manifest have been granted
     */
    public static boolean isCoarseLocationReady(Context context) {
        return checkCoarseLocation(context) >= 0;
    }

    /**
     * ACCESS_FINE_LOCATION is not declared in the manifest
     * ACCESS_FINE_LOCATION was not granted
     *
     * @param context context
     * @return true if permissions declared in the manifest have been granted
     */
    public static boolean isFineLocationReady(Context context) {
        return checkFineLocation(context) >= 0;
    }

    public static String[] getGrantedRequiredPermissions(Context context) {
        return filterGranted(context, getRequiredPermissions());
    }

    public static String[] getDeniedRequiredPermissions(Context context) {
        return filterDenied(context, getRequiredPermissions());
    }

    public static boolean hasAllRequiredPermissions(Context context) {
        return hasAllPermissions(context, getRequiredPermissions());
    }

    private static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Checks the fine location permission, the GPS provider and the WiFi state.
     */
    public static int checkLocationStatus(Context context) {
        if (!isDeclared(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return -3;
        }
        else if (!isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return -4;
        }
        else if (!isGpsEnabled(context)) {
            return 2;
        }
        else if (isWifiDisabled(context)) {
            return 1;
        }
         else {
            return 0;
        }
    }

    /**
     * @param context context
     * @return true if ACCESS_WIFI_STATE is declared in the manifest and WiFi is disabled.
     */
    private static boolean isWifiDisabled(Context context) {
        try {
            if (isDeclared(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                WifiManager wifiManager = (WifiManager)(context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
                if (wifiManager != null) {
                    if (!wifiManager.isWifiEnabled()) {
                        return true;
                    }
                }
            }
        } catch(Exception ignore) {
        }
        return false;
    }

    public static int checkBluetoothStatus(Context context) {
        // From API 31 (S) BLUETOOTH_SCAN replaces the older BLUETOOTH and BLUETOOTH_ADMIN pair as
        // the required declaration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!isDeclared(context, Manifest.permission.BLUETOOTH_SCAN)) {
                return -3;
            }
        }
        else {
            if (!isDeclared(context, Manifest.permission.BLUETOOTH)) {
                return -3;
            }
            if (!isDeclared(context, Manifest.permission.BLUETOOTH_ADMIN)) {
                return -3;
            }
        }

        // A missing Bluetooth service or any error while reading the adapter is reported as -1,
        // the same as having no adapter.
        boolean isEnabled;
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = bluetoothManager.getAdapter();
            if (adapter == null) {
                // Device does not support Bluetooth
                return -1;
            }
            else {
                isEnabled = adapter.isEnabled();
            }
        }
        catch (Exception e) {
            return -1;
        }

        // Bluetooth being off (2) is reported before the location permission is checked.
        if (!isEnabled) {
            return 2;
        }

        // Apps targeting API level 23 or higher also need the fine location permission.
        if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
            if (!isDeclared(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                return -3;
            }
            else if (!isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                return -4;
            }
        }
        return 0;
    }

    /**
     * Checks if specified permissions are granted.
     * @param context context
     * @param permissions permissions to check.
     * @return true if all permissions are granted
     */
    public static boolean hasAllPermissions(Context context, String[] permissions)  {
        for (String permission : permissions) {
            // Only an explicit PERMISSION_DENIED fails the check, so an empty array returns true.
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    public static int checkCoarseLocation(Context context) {
        // When fine location is declared, a coarse-only grant still passes. When only coarse is
        // declared, only the coarse grant is checked. GPS is never checked here.
        if (isDeclared(context, Manifest.permission.ACCESS_FINE_LOCATION)) {

            // Either a fine or a coarse location grant is accepted.
            if (!isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    && !isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                return -4;
            }
            else if (isWifiDisabled(context)) {
                return 1;
            }
        }
        else if (isDeclared(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (!isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                return -4;
            }
            else if (isWifiDisabled(context)) {
                return 1;
            }
        }
        else {
            return -3;
        }
        return 0;
    }

    /**
     * @param context context
     * @param permissions permissions to filter
     * @return filtered list of permissions that are denied.
     */
    public static String[] filterDenied(Context context, String[] permissions) {
        ArrayList<String> list = new ArrayList<>();
        for (String permission : permissions) {
            // Anything that is not PERMISSION_GRANTED counts as denied, so filterDenied and
            // filterGranted together split the input array exactly.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                list.add(permission);
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * Returns the permissions required for scanning, depending on the platform version.
     */
    public static String[] getRequiredPermissions() {
        // A new array is built on every call, so callers may modify the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN, // for ble scanning
                    Manifest.permission.BLUETOOTH_CONNECT // for ble status
            };
        }
        else {
            return new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN
            };
        }
    }

    /**
     * @param context context
     * @param permissions permissions to filter
     * @return filtered list of permissions that are granted.
     */
    public static String[] filterGranted(Context context, String[] permissions) {
        ArrayList<String> list = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                list.add(permission);
            }
        }
        return list.toArray(new String[0]);
    }
}
