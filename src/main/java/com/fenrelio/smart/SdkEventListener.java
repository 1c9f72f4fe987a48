/*
 * Listener with one onEvent overload per event payload type.
 */
package com.fenrelio.smart;

interface SdkEventListener {
  void onEvent(RouteRequest request);

  void onEvent(ItemProvider itemProvider);

  void onEvent(RouteException routeException);
}
