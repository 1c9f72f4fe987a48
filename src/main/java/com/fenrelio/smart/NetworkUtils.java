/*
 * Static helpers that describe the device's active network and the app's identity. They read the
 * ConnectivityManager's active NetworkInfo, the WifiManager's current RSSI and the package
 * manager, and they classify a connection as fast by network type and mobile subtype.
 * describeNetwork combines these into one bracketed string for logging.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.File;

final class NetworkUtils {

    @SuppressWarnings("JavaDoc")
    public static int getSignalLevel(Context context) {

        // WIFI_SERVICE is taken from the application context, since getting it from an activity
        // context can retain that activity on older platforms.
        WifiManager wifi = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Maps the current RSSI into five buckets, so the result ranges from 0 (weakest) to 4.
        return WifiManager.calculateSignalLevel(wifi.getConnectionInfo().getRssi(), 5);
    }

    @SuppressWarnings("JavaDoc")
    public static NetworkInfo getActiveNetworkInfo(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return connectivityManager.getActiveNetworkInfo();
    }

    @SuppressWarnings("JavaDoc")
    public static String describeNetwork(Context context) {

        NetworkInfo netinfo = getActiveNetworkInfo(context);

        if (netinfo != null) {
            // A network that is still connecting counts as connected here.
            if (!netinfo.isConnectedOrConnecting()) {
                return "[not connected]";
            }
        }
        else {
            return "[no network]";
        }

        // Fields are joined with File.separator, "/" on Android: WiFi gives
        // "[type/level/isWeakWifi]" and other networks "[type/subtype/isFastNetworkType]".
        if (netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return "[" + netinfo.getType() + File.separator + getSignalLevel(context) + File.separator + isWeakWifi(context) + "]";
        }
        else {
            return "[" + netinfo.getType() + File.separator + netinfo.getSubtype() + File.separator + isFastNetworkType(netinfo.getType(), netinfo.getSubtype()) + "]";
        }
    }

    /**
     * @param context Android context
     * @return package name, app version, sdk name and sdk version as a string
     */
    public static String describeApp(Context context) {

        // On success the result reads "package/versionName/sdkName/sdkVersion".
        StringBuilder sb = new StringBuilder();

        sb.append(context.getPackageName());

        sb.append(File.separator);

        try {

            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            sb.append(pi.versionName);

            sb.append(File.separator);
        }
        catch (PackageManager.NameNotFoundException e1) {

            sb.append("err:unknown package");
        }

        sb.append(SdkInfo.getSdkName());

        sb.append(File.separator);

        sb.append(SdkInfo.getSdkVersion());

        return sb.toString();
    }

    @SuppressWarnings("JavaDoc")
    public static boolean isWeakWifi(Context context) {

        int signalLevel = getSignalLevel(context);

        if (signalLevel == 0) {
            return false;
        }
        return signalLevel != 1;
    }

    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "JavaDoc"})
    public static boolean isConnected(Context context) {

        NetworkInfo networkInfo = getActiveNetworkInfo(context);

        // Unlike describeNetwork, this requires a full connection, not one still connecting.
        return networkInfo != null && networkInfo.isConnected();
    }

    @SuppressWarnings("JavaDoc")
    public static boolean isFastConnection(Context context) {

        NetworkInfo networkInfo = getActiveNetworkInfo(context);

        // Requires an established connection of a fast type; no active network gives false.
        return networkInfo != null && networkInfo.isConnected()
                && isFastNetworkType(networkInfo.getType(), networkInfo.getSubtype());
    }

    @SuppressWarnings("JavaDoc")
    public static boolean isNetworkAvailable(Context context) {

        // Any exception, such as a missing service, is printed and reported as false.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * @param type Type of Network
     * @param subType Type of sub Network
     * @return true if Fast, false otherwise
     */
    public static boolean isFastNetworkType(int type, int subType) {

        // WiFi always counts as fast whatever its signal; mobile depends on the subtype, and every
        // other type, such as Ethernet, returns false.
        if (type == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        else if (type == ConnectivityManager.TYPE_MOBILE) {
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT://          ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_CDMA://           ~ 14-64 kbps
                case TelephonyManager.NETWORK_TYPE_EDGE://           ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_GPRS://           ~ 100 kbps
                case TelephonyManager.NETWORK_TYPE_IDEN://           ~ 25 kbps
                    return false;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0://         ~ 400-1000 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_A://         ~ 600-1400 kbps
                case TelephonyManager.NETWORK_TYPE_EHRPD://          ~ 1-2 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPA://           ~ 700-1700 kbps
                case TelephonyManager.NETWORK_TYPE_HSDPA://          ~ 2-14 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPAP://          ~ 10-20 Mbps
                case TelephonyManager.NETWORK_TYPE_HSUPA://          ~ 1-23 Mbps
                case TelephonyManager.NETWORK_TYPE_EVDO_B://         ~ 5 Mbps
                case TelephonyManager.NETWORK_TYPE_LTE://            ~ 10+ Mbps
                    return true;
                // Subtypes not listed, including an unknown one, count as slow.
                default:
                    return false;
            }
        }
        else {
            return false;
        }
    }
}
