/*
 * Holds at most one UserTask with its UserTaskTracker. attach replaces both and starts the
 * tracker, detach stops the tracker and clears both, and clicks and task changes are forwarded to
 * the tracker while one is attached.
 */
package com.fenrelio.smart;

import com.mapbox.mapboxsdk.geometry.LatLng;

class TaskController {
    private UserTask task;
    private UserTaskTracker listener;

    TaskController() {
        this.task = null;
        this.listener = null;
    }

    /**
     * A null task throws IllegalArgumentException. The listener must be non-null because start is
     * called on it. A previously attached tracker is not stopped.
     */
    void attach(UserTask task, UserTaskTracker listener) {
        if (task == null) {
            throw new IllegalArgumentException("UserTask cannot be null");
        } else {
            this.task = task;
            this.listener = listener;
            this.listener.start();
        }
    }

    UserTask getTask() {
        return this.task;
    }

    boolean hasTask() {
        return this.task != null;
    }

    /**
     * Unlike detach, this does not stop the tracker.
     */
    void clearTask() {
        this.task = null;
        this.listener = null;
    }

    void detach() {
        if (this.listener != null) {
            this.listener.stop();
        }

        this.clearTask();
    }

    boolean onClickAt(LatLng position) {
        return this.listener != null && this.listener.isInside(position);
    }

    void notifyTask(UserTask task) {
        if (this.listener != null) {
            this.listener.onTaskChanged(task);
        }
    }
}
