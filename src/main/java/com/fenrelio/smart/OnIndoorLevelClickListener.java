package com.fenrelio.smart;

/**
 * Receives taps on a level in the level picker.
 */
interface OnIndoorLevelClickListener {
    void onFloorClick(IndoorLevel level);
}
