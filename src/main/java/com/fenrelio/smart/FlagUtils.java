package com.fenrelio.smart;

/**
 * Every check needs bit 1. With bit 1 clear, all return false except isUpgradeHandlingEnabled,
 * which returns true. Method names use hexadecimal masks: hasFlag4000 tests 0x4000 = 16384.
 */
final class FlagUtils {
    private static final int VERSION = 11;

    public static boolean isDeprecatedFlag(int flags) {
        return false;
    }

    public static boolean isLegacyFlag(int flags) {
        return false;
    }

    public static boolean hasFlag1(int flags) {
        return ((flags & 1) != 0);
    }

    public static boolean hasFlag2(int flags) {
        return hasFlag1(flags) && ((flags & 2) != 0);
    }

    public static boolean hasFlag4(int flags) {
        return hasFlag1(flags) && hasFlag2(flags) && ((flags & 4) != 0);
    }

    public static boolean hasFlag8(int flags) {
        return hasFlag1(flags) && ((flags & 8) != 0);
    }

    /**
     * Needs only bit 1 besides 0x4000.
     */
    public static boolean hasFlag4000(int flags) {
        return hasFlag1(flags) && ((flags & 16384) != 0);
    }

    public static boolean hasFlag40(int flags) {
        return hasFlag1(flags) && hasFlag2(flags) && ((flags & 64) != 0);
    }

    public static boolean hasFlag20(int flags) {
        return hasFlag1(flags) && hasFlag2(flags) && ((flags & 32) != 0);
    }

    /**
     * 0x400 = 1024 also needs bits 1, 2 and 4. 1025 gives false; 1024|4|2|1 = 1031 gives true.
     */
    public static boolean hasFlag400(int flags) {
        return hasFlag1(flags) && hasFlag2(flags) && hasFlag4(flags) && ((flags & 1024) != 0);
    }

    public static boolean hasFlag1000(int flags) {
        return hasFlag1(flags) && hasFlag2(flags) && ((flags & 4096) != 0);
    }

    public static boolean hasFlag8000(int flags) {
        return hasFlag1(flags) && ((flags & 32768) != 0);
    }

    public static boolean hasFlag200(int flags) {
        return hasFlag1(flags) && ((flags & 512) != 0);
    }

    public static boolean hasFlag80(int flags) {
        return hasFlag1(flags) && hasFlag2(flags) && ((flags & 128) != 0);
    }

    public static boolean hasFlag2000(int flags) {
        return hasFlag1(flags) && ((flags & 8192) != 0);
    }

    /*
     * Named checks of the developer flag bits that SettingsParser.parseDebugFlags sets:
     * 1 enabled, 2 monitor, 4 healthMonitor, 8 persistentOfflineBundle, 16 acceleratedCacheAgeing,
     * 32 beaconInfo, 64 floatingSdkInfo, 128 stackTraces, 256 locationMonitor,
     * 512 bluetoothScannerFailureTest, 1024 eidMonitor, 2048 nativeLogging, 4096 verboseFileLoader,
     * 8192 strictOfflineBundleValidation, 16384 verboseMapAnimations, 32768 verboseBluetoothServices.
     */

    /**
     * Logging on: the developer "enabled" bit.
     */
    public static boolean isLoggingEnabled(int flags) {
        return hasFlag1(flags);
    }

    /**
     * The flags a custom config gets when it has no developer section while the SDK logging
     * meta-data is on: logging only.
     */
    public static int defaultValue() {
        return 1;
    }

    /**
     * Needs bits 1 and 2, so 2 alone gives false and 3 gives true.
     */
    public static boolean isMonitorEnabled(int flags) {
        return hasFlag2(flags);
    }

    /**
     * Needs bits 1, 2 and 4: 5 gives false, 7 gives true.
     */
    public static boolean isHealthMonitorEnabled(int flags) {
        return hasFlag4(flags);
    }

    /**
     * Gates the developer monitors started by ServiceConfigurator; the health monitor bit.
     */
    public static boolean hasCore(int flags) {
        // Same test as isHealthMonitorEnabled.
        return hasFlag4(flags);
    }

    /**
     * Offline bundle uninstall on app upgrade, unless the bundle is kept (persistentOfflineBundle).
     */
    public static boolean isUpgradeHandlingEnabled(int flags) {
        // Inverted. Flags 8 give true because bit 1 is clear, 9 give false, and 0 give true.
        return !hasFlag8(flags);
    }

    /**
     * Accelerated cache ageing.
     */
    public static boolean isTelemetryEnabled(int flags) {
        // Bit 16 needs only bit 1, not bit 2: 17 gives true.
        return hasFlag1(flags) && ((flags & 16) != 0);
    }

    /**
     * Beacon info.
     */
    public static boolean hasVpsTags(int flags) {
        return hasFlag20(flags);
    }

    /**
     * Floating SDK info.
     */
    public static boolean isFloatingSdkInfoEnabled(int flags) {
        return hasFlag40(flags);
    }

    /**
     * Stack traces.
     */
    public static boolean isCrashHandlerEnabled(int flags) {
        return hasFlag80(flags);
    }

    /**
     * Location monitor.
     */
    public static boolean isLocationMonitorEnabled(int flags) {
        // Bit 256 needs only bit 1: 257 gives true.
        return hasFlag1(flags) && ((flags & 256) != 0);
    }

    /**
     * Location samples are written to files along with the monitor.
     */
    public static boolean hasSampling(int flags) {
        // Same test as isMonitorEnabled: bits 1 and 2.
        return hasFlag2(flags);
    }

    /**
     * Bluetooth scanner failure test.
     */
    public static boolean isScannerFailureTest(int flags) {
        return hasFlag200(flags);
    }

    public static boolean hasEidMonitor(int flags) {
        return hasFlag400(flags);
    }

    /**
     * Verbose file loader.
     */
    public static boolean isVerboseFileLoader(int flags) {
        return hasFlag1000(flags);
    }

    /**
     * Strict offline bundle validation.
     */
    public static boolean isStrictValidation(int flags) {
        return hasFlag2000(flags);
    }

    public static boolean isVerboseMapAnimations(int flags) {
        return hasFlag4000(flags);
    }

    public static boolean isVerboseBluetoothServices(int flags) {
        return hasFlag8000(flags);
    }

    public static int getVersion() {
        return VERSION;
    }
}
