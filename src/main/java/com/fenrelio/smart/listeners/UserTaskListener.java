package com.fenrelio.smart.listeners;

import com.fenrelio.smart.UserTask;

/**
 * Called once for each line of data a task produces, possibly many times.
 */
public interface UserTaskListener {

    /**
     * @param userTask UserTask that the response refers to.
     * @param response new line of data received for the task.
     */
    void onUserTaskResponse(UserTask userTask, String response);

}
