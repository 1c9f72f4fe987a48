package com.fenrelio.smart.listeners;

import com.fenrelio.smart.SmartMapObject;

/**
 * Callback for queries that concern a single map object.
 */
public interface MapObjectCallback {

    /**
     * Response callback for MapObject queries.
     *
     * @param mapObject Map Object that was used for the query.
     * @param jsonString Response as a JSON string.
     */
    public void onResponse(SmartMapObject mapObject, String jsonString);

}
