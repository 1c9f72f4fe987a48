package com.fenrelio.smart;

import java.util.List;

import org.json.JSONObject;

/**
 * Receives search results.
 */
interface SearchCallback {

    /**
     * Invoked with the results of a search.
     * @param query the query that was used for the search
     * @param results list of results matching the query
     */
    void onResults(JSONObject query, List<MapItem> results);
}
