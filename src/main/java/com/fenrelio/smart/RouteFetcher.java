/*
 * Declares three ways to request a route, each delivering its result to a RouteCallback, plus an
 * optional onPrepare hook with an empty default.
 */
package com.fenrelio.smart;

import android.content.Context;

public interface RouteFetcher {

  void fetchRoute(SdkConfig sdkConfig, RouteCallback routeCallback);

  void fetchRouteWithText(SdkConfig sdkConfig, String first, String second, String third, RouteCallback routeCallback);

  void fetchRouteByIds(String id, int first, int second, String text, RouteCallback routeCallback);

  /**
   * onPrepare
   *
   * @param context context
   */
  default void onPrepare(Context context) {
    // Does nothing by default.
  }
}
