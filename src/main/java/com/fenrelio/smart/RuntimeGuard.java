/*
 * Runtime checks on the calling thread and stack, plus a check on a token handed in through
 * setValueSupplier. isCompromised combines them: it needs the token's payload to contain
 * "checksum", and then reports true when off the main thread or when the stack holds more than one
 * java.lang.reflect.Method frame.
 */
package com.fenrelio.smart;

import android.os.Looper;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

final class RuntimeGuard {
    private static StringSupplier supplier;

    private interface StringSupplier {
        String get();
    }

    /**
     * Must run before isChecksumValid or isCompromised, which read the token only through this
     * supplier.
     */
    static void setValueSupplier(final String jwt) {
        supplier = new StringSupplier() {
            @Override
            public String get() {
                return jwt;
            }
        };
    }

    /**
     * Counts frames whose class is java.lang.reflect.Method and returns at the second, so a single
     * reflective hop still gives false.
     */
    public static boolean isReflectiveCall() {
        StackTraceElement[] frames = Thread.currentThread().getStackTrace();
        int methodCount = 0;
        for (final StackTraceElement e : frames) {
            if (e.getClassName().compareTo("java.lang.reflect.Method") == 0) {
                methodCount++;
            }
            if (methodCount > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any frame's class name, hashed with SdkUtils.sha1, equals one of the fixed digests
     * below; the plain names are not compared.
     */
    public static boolean isHookedStack() {
        final List<String> classes = new ArrayList<>();
        classes.add("1dc2e5462f15295ba56ae27145aa5c03d9526a96");
        classes.add("0114bba3eeb3d5d14b769e71baa5f6d1668bd955");
        classes.add("61a219ee223b0a5d3c2a22201d00f3eea51fd0d5");
        classes.add("9a3d1341684869309305a2dc77716a6e4dd1c41a");
        classes.add("6730be999f2d6e4bfa7e938e228604d4ab87043b");
        classes.add("a8c6f9312693c783a90c688c91ae2b8e9e904bd8");
        classes.add("3046ad41a3f89061774243b1d8dfcea0f85ca26f");
        classes.add("572198151d31fda8d550b72fa79176f59fae4fa5");
        classes.add("9c4c90f0defd4b167057ba80d0785caa58169430");
        classes.add("4aa49c42ae4cd8982a1a13508ceecd7a249dcca4");
        classes.add("dcbbb2f401cf1a4ba84503bd0c0a7cbfc5635cb2");
        classes.add("144f3fbacc065f9ee6981e3dcf4a6a252d72c492");

        for (final StackTraceElement e : Thread.currentThread().getStackTrace()) {
            if (classes.contains(SdkUtils.sha1(e.getClassName()))) {
                return true;
            }
        }

        return false;
    }

    public static boolean isOnMainThread() {
        return (Looper.getMainLooper().getThread() == Thread.currentThread());
    }

    public static boolean isCompromised() {
        return isChecksumValid() && (!isOnMainThread() || isReflectiveCall());
    }

    /**
     * Takes the text between the first and last dot of the token, Base64-decodes it and searches
     * it for "checksum"; a token with fewer than two dots makes substring throw.
     */
    public static boolean isChecksumValid() {
        final String jwt = supplier.get();
        final String payload = jwt.substring(jwt.indexOf(".") + 1, jwt.lastIndexOf("."));
        byte[] decoded = Base64.decode(payload, Base64.DEFAULT);
        try {
            return new String(decoded, "UTF-8").contains("checksum");
        } catch (final UnsupportedEncodingException e) {
            return false;
        }
    }
}
