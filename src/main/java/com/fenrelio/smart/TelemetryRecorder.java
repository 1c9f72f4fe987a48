package com.fenrelio.smart;

import com.fenrelio.sdk.common.internal.NativeLogger;
import com.fenrelio.sdk.internal.jni.NativeMap;
import com.fenrelio.sdk.internal.jni.SpTelemetryEventType;
import com.fenrelio.sdk.internal.jni.TelemetryBridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The telemetry recorder records telemetry events and makes them available to the client as a bulk.
 * Events that have been collected can be discarded, freeing space for new events.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
class TelemetryRecorder {

    private NativeMap handle;
    private final NativeLogger nativeLogger = new NativeLogger();

    TelemetryRecorder() {
        handle = TelemetryBridge.createTelemetry();
        TelemetryBridge.initTelemetry(handle,
            FileServices.getFileStore().entryFile("telemetry.db").getAbsolutePath(), System.currentTimeMillis(),
            nativeLogger.get());
    }

    /**
     * Checks whether there are new telemetry events captured, that have not been collected
     *
     * @return true if some new events have been captured
     */
    boolean flushTelemetry() {
        // Uses the current time as the minimum, so only events at or after this moment are
        // counted.
        final long minSequence = System.currentTimeMillis();
        final SpTelemetryEventType[] telemetryTypes = getRecordTypes(true, true);
        int count = 0;
        for (SpTelemetryEventType type : telemetryTypes) {
            TelemetryBridge.startTelemetryIter(handle, type, minSequence);
            // An iterator status of 0 means a record is available. Any other value ends the loop.
            while (TelemetryBridge.nextTelemetryIter(handle) == 0) {
                count++;
            }
        }
        return count > 0;
    }

    /**
     * Collects recorded telemetry events since the given minimum timestamp
     *
     * @param minSequence the minimum timestamp for events to be recovered
     * @return JSON array containing all the collected records
     */
    JSONArray collectRecords(long minSequence, TelemetryFilter beacons, TelemetryFilter cards) {
        int status;
        String value;
        String key;

        final StringBuffer builder = new StringBuffer();
        builder.append("[");

        final SpTelemetryEventType[] telemetryTypes = getRecordTypes(beacons.enabled, cards.enabled);
        for (SpTelemetryEventType type : telemetryTypes) {
            status = TelemetryBridge.startTelemetryIter(handle, type, minSequence);
            // Pulls records until a non-zero status. The continue at a non-zero status leaves the
            // loop because the while test then fails.
            while (status == 0) {
                status = TelemetryBridge.nextTelemetryIter(handle);
                if (status != 0)
                    continue;
                key = null;
                if (TelemetryBridge.usesUniqueKey(type) == 1)
                    key = TelemetryBridge.getTelemetryIterUniqueKey(handle);
                value = TelemetryBridge.getTelemetryIterData(handle);
                boolean pass = true;
                if (value == null)
                    continue;
                if (key != null) {
                    if (type == SpTelemetryEventType.KNOWN_BEACON) {
                        // Known-beacon records are dropped when filtering is on and the key is not
                        // listed. Unknown-beacon records are dropped when their key is listed.
                        if (beacons.useFilter && !beacons.beaconIds.contains(key))
                            pass = false;
                    } else if (type == SpTelemetryEventType.UNKNOWN_BEACON) {
                        if (cards.useFilter && cards.beaconIds.contains(key))
                            pass = false;
                    }
                }
                if (!pass)
                    continue;
                builder.append(value);
                builder.append(",");
            }
            TelemetryBridge.endTelemetryIter(handle);
        }
        // Removes the trailing comma. With no records this removes the "[" instead, so the text
        // becomes "]", parsing fails and an empty array is returned.
        builder.delete(builder.length() - 1, builder.length());
        builder.append("]");
        try {
            final JSONArray records = new JSONArray(builder.toString());
            if (records.length() > 0)
                return records;
        } catch (JSONException ignored) { /* empty json */ }
        return new JSONArray();
    }

    private static SpTelemetryEventType[] getRecordTypes(boolean hasBeacons, boolean hasCards) {
        final List<SpTelemetryEventType> types = new ArrayList<>();
        types.add(SpTelemetryEventType.USERLOCATION);
        types.add(SpTelemetryEventType.ETLM);
        if (hasBeacons)
            types.add(SpTelemetryEventType.KNOWN_BEACON);
        if (hasCards)
            types.add(SpTelemetryEventType.UNKNOWN_BEACON);
        return types.toArray(new SpTelemetryEventType[0]);
    }

    /**
     * Discards all previously recorded telemetry events before the given timestamp
     *
     * @param timestamp max timestamp to discard
     */
    void trimBefore(long timestamp) {
        TelemetryBridge.removeTelemetryData(handle, timestamp);
    }

    static class TelemetryFilter {

        private final String type;
        private final List<String> beaconIds;
        private final boolean enabled;
        private final boolean useFilter;

        TelemetryFilter(String type, List<String> beaconIds, boolean enabled, boolean useFilter) {
            this.type = type;
            this.beaconIds = beaconIds;
            this.enabled = enabled;
            this.useFilter = useFilter;
        }

        @Override
        public String toString() {
            return SdkUtils.describeObject(this, "type=" + type, "beacons=" + beaconIds, "enabled=" + enabled, "useFilter=" + useFilter);
        }
    }
}
