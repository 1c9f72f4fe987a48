// Stand-in for React Native's DefaultNewArchitectureEntryPoint: React Native cannot run on a JVM.
// Holds the new-architecture (fabric) flag that the app passes to its delegate.
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
  public static boolean fabricEnabled = true;

  private DefaultNewArchitectureEntryPoint() {}
}
