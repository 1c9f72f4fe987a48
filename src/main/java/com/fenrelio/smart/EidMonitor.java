/*
 * Builds a status string of per-building results. The first description request loads the building
 * list asynchronously, and later requests re-check every stored building through the navigation
 * engine. Each check round fills a fresh map. Once every building has answered, it replaces the
 * status shown by toString and getDescription. Because the work is asynchronous, getDescription
 * returns the status from the last completed round, not from the one it just started.
 */
package com.fenrelio.smart;

import android.content.Context;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Building provider status
 *
 * @hide
 */
final class EidMonitor implements ResourceTracker.Describable {

    private LinkedList<String> pendingBuildings = new LinkedList<>();
    /**
     * Empty until the first round completes; then holds text such as " [a=true, b=false]".
     */
    private String status = "";
    private Context context;

    public EidMonitor(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public String toString() {
        return "t1@" + Integer.toHexString(hashCode()) + status;
    }

    @Override
    public String getDescription() {
        // An empty list means no load has yet succeeded with buildings, so the load is tried
        // again.
        if (pendingBuildings.isEmpty()) {
            loadBuildings();
        } else {
            checkBuildings();
        }
        return SdkUtils.describeWithName("EidMonitor", this, status);
    }

    private void loadBuildings() {
        MetaQuery query = new MetaQuery.MetaQueryBuilder(context, MetaQuery.QueryType.BUILDINGS).build();

        MapRuntime.executeQuery(query, result -> {

            // A result reporting hasPosition is treated as a failed load and only logged; the list
            // is left unchanged.
            if (!result.hasPosition()) {
                // Buildings are appended on every successful load. A repeated reference is kept
                // once in the list.
                for (IndoorPlace building : result.getItemsCopy()) {
                    if (!pendingBuildings.contains(building.getBuildingRef())) {
                        pendingBuildings.add(building.getBuildingRef());
                    }
                }
                checkBuildings();
            } else {
                Logger.logError("failed to init EidMonitor: " + result.getTitle());
            }
        });
    }

    private void checkBuildings() {
        // A new map per round keeps answers from earlier rounds from counting toward this one.
        // With an empty list no callback is registered and the status stays as it was.
        HashMap<String, Boolean> statuses = new HashMap<>();
        for (String building : pendingBuildings) {
            ServiceProvider
                    .getInstance()
                    .getNavigationEngine()
                    .logTimedCallback(building, System.currentTimeMillis(), new SdkCallbackAdapter() {
                        @Override
                        public void onToggle(boolean result) {
                            statuses.put(building, result);
                            // Results are keyed by building and the list holds each reference once,
                            // so the map size reaches the list size when all have answered.
                            if (statuses.size() == pendingBuildings.size()) {
                                buildStatus(statuses);
                            }
                        }
                    });
        }
    }

    private void buildStatus(HashMap<String, Boolean> statuses) {
        StringBuilder builder = new StringBuilder(" [");
        int pos = 0;
        // Order follows HashMap iteration, so building order in the status is not fixed. The
        // counter adds a separator after every entry but the last: with two entries, pos 1 < 2
        // adds ", " and pos 2 does not.
        for (Map.Entry<String, Boolean> entry : statuses.entrySet()) {
            builder.append(entry.getKey()).append("=").append(entry.getValue());
            pos++;
            if  (pos < statuses.size()) {
                builder.append(", ");
            }
        }
        status = builder.append("]").toString();
    }
}
