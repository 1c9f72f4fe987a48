package com.fenrelio.smart.listeners;

/**
 * A live object is reported as appeared, updated zero or more times, and then disappeared, always
 * by the same id.
 */
public interface LiveObjectListener {

    /**
     * @param objectId live object unique identifier.
     */
    void onLiveObjectAppeared(String objectId);

    /**
     * @param objectId updated live objects unique identifier.
     */
    void onLiveObjectUpdated(String objectId, String[] tagIds, String json);


    /**
     * @param oid disappeared objects unique identifier.
     */
    void onLiveObjectDisappeared(String oid);


}
