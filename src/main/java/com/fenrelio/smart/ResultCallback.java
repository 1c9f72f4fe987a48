package com.fenrelio.smart;

import java.util.List;

/**
 * Delivers either a text message or a list of occupancy results.
 */
interface ResultCallback {
    void onMessage(String message);
    void onResults(List<OccupancyInfo> results);
}
