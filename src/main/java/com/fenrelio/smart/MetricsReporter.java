/*
 * Records network request metrics while enabled. Each call keeps a RequestRecord in memory and
 * adds the response size and a request count to persistent totals in SdkPreferences, both overall
 * and under a per-host key.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

class MetricsReporter {
    /**
     * Nothing is recorded unless enabled is true. A url equal to the alternate buildings uri is
     * counted under itself. Any other url is counted under the first configured uri it contains,
     * and a url containing none of them gets no per-host entry.
     */
    public static void record(String url, int code, long size, long duration) {
        if (enabled) {
            RequestRecord record = new RequestRecord(url, code, size, duration);
            records.add(record);
            recordTotals(size);
            Uri buildingsAltUri = SdkConfig.getInstance().getBuildingsUriAlt();
            if (0 != url.compareTo(buildingsAltUri.toString())) {
                // Count the traffic under the first known uri the url contains.
                for (Uri uri : SdkConfig.getInstance().getAllUris()) {
                    if (url.contains(uri.toString())) {
                        recordHost(uri.toString(), size);
                        break;
                    }
                }
                return;
            }

            recordHost(url, size);
        }
    }

    /**
     * Read-modify-write on two preference keys: "bytes" grows by size and "requests" by one.
     * Example: with 1000 bytes and 4 requests stored, a 250-byte response leaves 1250 and 5.
     */
    private static void recordTotals(long size) {
        long totalSize = SdkPreferences.getInstance().getLong("bytes", 0L);
        totalSize += size;
        SdkPreferences.getInstance().putLong("bytes", totalSize);

        long requestCount = SdkPreferences.getInstance().getLong("requests", 0L);
        ++requestCount;
        SdkPreferences.getInstance().putLong("requests", requestCount);
    }

    /**
     * Same counters, kept under keys made of "bytes_" or "requests_" followed by the host string.
     */
    private static void recordHost(String host, long size) {
        long totalSize = SdkPreferences.getInstance().getLong("bytes_" + host, 0L);
        totalSize += size;
        SdkPreferences.getInstance().putLong("bytes_" + host, totalSize);

        long requestCount = SdkPreferences.getInstance().getLong("requests_" + host, 0L);
        ++requestCount;
        SdkPreferences.getInstance().putLong("requests_" + host, requestCount);
    }

    private static boolean enabled;
    private static List<RequestRecord> records = new ArrayList();

    public static class RequestRecord {
        public final String url;
        public final int code;
        public final long size;
        public final long duration;

        @Override
        public String toString() {
            // Size and duration are formatted for display; the size formatting uses the class's
            // static context.
            return SdkUtils.describeObject(this, new String[]{"url=" + url, "code=" + code, "size=" + FileUtils.formatSize(context, this.size), "duration=" + SdkUtils.formatDuration(this.duration)});
        }

        private RequestRecord(String url, int code, long size, long duration) {
            this.url = url;
            this.code = code;
            this.size = size;
            this.duration = duration;
        }
    }

    private static Context context;
}
