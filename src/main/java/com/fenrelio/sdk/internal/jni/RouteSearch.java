package com.fenrelio.sdk.internal.jni;

/**
 * One route search made by RoutingNative.createSearch; the DirectionsBridge route step calls read
 * its routes.
 */
public class RouteSearch extends NativeHandle2 {
    RouteSearch(long cPtr) {
        super(cPtr, false);
    }
}
