/*
 * Holds one process-wide SdkBridge. setInstance throws IllegalStateException on any second
 * registration, and getInstance, when none is set, initializes PositionTrackerImpl so its loading
 * can register one.
 */
package com.fenrelio.smart;

abstract class SdkBridge {
  private static SdkBridge instance = null;

  public static void setInstance(SdkBridge instance) {
    if (SdkBridge.instance != null) {
      throw new IllegalStateException();
    }
    SdkBridge.instance = instance;
  }

  public static SdkBridge getInstance() {
    if (instance != null) {
      return instance;
    }

    String className = PositionTrackerImpl.class.getName();
    try {
      // initializing the implementation class is expected to register the instance
      Class.forName(className, true, PositionTrackerImpl.class.getClassLoader());
    } catch (Exception ignored){
      ignored.printStackTrace();
    }

    // Stays null if class loading fails or registers nothing; the error is only printed.
    return instance;
  }

  protected abstract EventSink getSettings();

  protected abstract LocationCallback adapt(final LocationCallback cb);
}
