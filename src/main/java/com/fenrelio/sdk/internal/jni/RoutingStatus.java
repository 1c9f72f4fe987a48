package com.fenrelio.sdk.internal.jni;

/**
 * Results of RoutingNative.startSearch and nextRoute.
 */
public final class RoutingStatus {
    public static final int NEEDS_TILE = DirectionsConstants.SOLVE_NEED_RESOURCE;
    public static final int ROUTE_FOUND = DirectionsConstants.SOLVE_ROUTE_FOUND;
    public static final int FINISHED = DirectionsConstants.SOLVE_NO_MORE;

    private RoutingStatus() {}
}
