/*
 * Holds a native directions manager address, and getPointer gives it to the bridge methods,
 * mapping a null wrapper to 0.
 */
package com.fenrelio.sdk.internal.jni;

public class DirectionsManager implements RoutingEngine {
    private transient long nativePtr;
    protected DirectionsManager(long nativePtr, boolean ownsNative) { this.nativePtr = nativePtr; }
    protected static long getPointer(DirectionsManager n) { return (n == null) ? 0L : n.nativePtr; }
}
