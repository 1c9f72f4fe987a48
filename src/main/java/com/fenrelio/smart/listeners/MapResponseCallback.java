package com.fenrelio.smart.listeners;

/**
 * Callback for map-wide queries.
 */
public interface MapResponseCallback {

    /**
     * Response callback for Map query.
     *
     * @param jsonString Response as a JSON string.
     */
    public void onResponse(String jsonString);

}
