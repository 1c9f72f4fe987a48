/*
 * Callback that is handed a SteerMapController result.
 */
package com.fenrelio.smart;

interface MapControllerCallback {
    void onResult(SteerMapController controller);
}
