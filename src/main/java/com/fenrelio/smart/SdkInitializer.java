/*
 * Registers its only instance as the PositionTracker when the class is initialized. It sets up
 * IndoorData on initialize, reloads it on stop, and passes the tracking state to MapRuntime's
 * update flag.
 */
package com.fenrelio.smart;

import android.content.Context;

class SdkInitializer extends PositionTracker {

  static {
    PositionTracker.setInstance(new SdkInitializer());
  }

  private SdkInitializer() {
  }

  @Override
  protected void onInitialize(final Context context) {
    IndoorData.init(context);
  }

  @Override
  protected void onConfigure(final Context context, final SdkConfig config) {
  }

  @Override
  protected void onRelease(final Context context) {
  }

  @Override
  protected void onStop() {
    IndoorData.reload();
  }

  @Override
  protected void setTracking(boolean tracking) {
    MapRuntime.setUpdateInProgress(tracking);
  }
}
