package com.fenrelio.smart;

/**
 * Callback receiving a SteerMapController.
 */
interface ResultCallback3 {
    void onResult(SteerMapController controller);
}
