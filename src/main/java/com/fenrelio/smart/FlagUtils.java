package com.fenrelio.smart;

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

    public static boolean hasFlag4000(int flags) {
        return hasFlag1(flags) && ((flags & 16384) != 0);
    }

    public static boolean hasFlag40(int flags) {
        return hasFlag1(flags) && hasFlag2(flags) && ((flags & 64) != 0);
    }

    public static boolean hasFlag20(int flags) {
        return hasFlag1(flags) && hasFlag2(flags) && ((flags & 32) != 0);
    }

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

    public static int getVersion() {
        return VERSION;
    }
}
