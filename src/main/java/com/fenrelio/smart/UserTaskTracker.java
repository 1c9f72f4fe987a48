/*
 * Contract for a tracker that is started and stopped, notifies UserTaskListener instances, and
 * tests whether a LatLng lies inside; onTaskChanged does nothing by default.
 */
package com.fenrelio.smart;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.fenrelio.smart.listeners.UserTaskListener;

interface UserTaskTracker {
    void start();

    void stop();

    void addListener(UserTaskListener userTaskListener);

    default void onTaskChanged(UserTask userTask) {
    }

    boolean isInside(LatLng place);
}
