/*
 * Navigation callbacks: preview, start and end default to nothing, while failure and arrival must
 * be implemented.
 */
package com.fenrelio.smart.listeners;

public interface NavigationEventListener {

    default void onNavigationPreviewAppeared() {
    }
    default void onNavigationStarted() {
    }
    default void onNavigationEnded() {
    }
    void onNavigationFailed(String reason);
    void onNavigationDestinationReached();

}
