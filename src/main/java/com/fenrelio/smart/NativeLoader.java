/*
 * Any UnsatisfiedLinkError is caught and its stack trace printed; it is never rethrown.
 */
package com.fenrelio.smart;

/**
 * Loads native library (fenrelio-jni)
 */
final class NativeLoader {

    static void loadNativeLibrary() {
        try {
            System.loadLibrary("fenrelio-jni");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }
}
