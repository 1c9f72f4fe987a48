package com.fenrelio.smart;

import com.mapbox.mapboxsdk.BuildConfig;

class SdkInfo {

    /// <summary>
    ///     Name of the SDK
    /// </summary>
    public static String getSdkName() {

        String name;
        try {
            // Try to load Y class of the smart sdk
            Class.forName("com.fenrelio.smart.y");
            name = "FenrelioSmartSDK";
        }
        catch (ClassNotFoundException e) {
            name = "FenrelioCore";
        }
        return name;
    }

    public static String getMapboxVersion() {
        return BuildConfig.MAPBOX_SDK_VERSION;
    }

    public static int getBuildNumber() {
        // Constant build number, sent with no lookup.
        return 1639;
    }

    /// <summary>
    ///     Version of the SDK
    /// </summary>
    public static String getSdkVersion() {
        return "android-smart-1.21.0";
    }
}
