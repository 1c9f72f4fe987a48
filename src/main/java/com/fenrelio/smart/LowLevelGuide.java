/*
 * Wraps a native guide object and moves every call that touches it onto one background
 * HandlerThread, so the native side is used from a single thread. Public entry points either post
 * a lambda or send a Message whose Bundle carries the inputs and, for some, a request timestamp.
 * handleMessage dispatches by code to private workers that feed scans, motion, headings and
 * locations into the native object and report results to the registered listeners. init must run
 * before any other call, since it creates the native object and the Handler; release tears both
 * down. Average latencies for scans, polls and positions are running totals divided by counts and
 * appear in the description strings.
 */
package com.fenrelio.smart;

import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.fenrelio.sdk.common.internal.NativeLogger;
import com.fenrelio.sdk.internal.jni.NativeObject;
import com.fenrelio.sdk.internal.jni.NdDataSource;
import com.fenrelio.sdk.internal.jni.NdGuideApi;
import com.fenrelio.sdk.internal.jni.NdLocationSource;
import com.fenrelio.sdk.internal.jni.NdResult;
import com.fenrelio.sdk.internal.jni.nd_guide_tracking_config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Non-public wrapper around the native guide API.
 * Manages a thread for its tasks.
 */
final class LowLevelGuide implements EventSink, ResourceTracker.Describable, Handler.Callback {
    /**
     * Message codes read by handleMessage; each sender stores its arguments in the message Bundle
     * under the keys handleMessage reads back.
     */
    private static final int MSG_LOG_BYTES = 1;
    private static final int MSG_FLOATS = 2;
    private static final int MSG_CHANNEL = 3;
    private static final int MSG_POLL_RESULTS = 4;
    private static final int MSG_COMPUTE_POSITION = 5;

    private NativeObject nativeGuide;
    private HandlerThread guideThread;
    private NativeLogger logger;
    private long scanTotalMs = 0L;
    private volatile long scanCount = 0L;
    private long avgAdvertisementMs = 0L;
    private boolean running = false;
    /**
     * Reused by onScanResult for every parsed MAC address; only the guide thread writes it.
     */
    private final byte[] macBytes = new byte[6];
    /**
     * Passed to toArray so the result is typed String[]; an empty list yields an empty array.
     */
    private final String[] noStrings = new String[0];
    /**
     * Copy-on-write so callbacks can be added or removed from any thread while the guide thread
     * iterates the list.
     */
    private final List<SdkCallbackAdapter> listeners = new CopyOnWriteArrayList<>();
    /**
     * Bound to the current guide thread's Looper; startGuideThread replaces it with each new
     * thread, and release sets it to null.
     */
    private Handler handler;
    private PointDecoder coordinateConverter = new PointDecoder();

    // response
    private long responseTotalMs = 0L;
    private volatile long responseCount = 0L;
    private long avgResponseMs = 0L;

    // position
    private long positionTotalMs = 0L;
    private volatile long positionCount = 0L;
    private long avgPositionMs = 0L;

    @Override
    public void stop() {
        // Clears the running flag and leaves the health monitor; start() is the counterpart that
        // sets it and registers.
        running = false;
        ResourceTracker.unregister(this);
    }

    @Override
    public boolean isActive() {
        return running;
    }

    @Override
    public void pollResults() {
        // The send time is stored so pollNativeResults can add queue wait plus processing time to
        // the response average.
        Message msg = handler.obtainMessage(MSG_POLL_RESULTS);
        final Bundle b = msg.getData();
        b.putLong("requestTimestamp", System.currentTimeMillis());
        msg.setData(b);
        handler.sendMessage(msg);
    }

    @Override
    public String getDescription() {
        return SdkUtils.describeWithName("LowLevelGuide", this,
                "avg.adv=" + SdkUtils.formatDuration(avgAdvertisementMs),
                "avg.res=" + SdkUtils.formatDuration(avgResponseMs),
                "avg.pos=" + SdkUtils.formatDuration(avgPositionMs));
    }

    @Override
    public void requestPosition() {
        // computePosition measures from this stamp, so both the position average and the slow
        // warning include time spent waiting in the queue.
        Message msg = handler.obtainMessage(MSG_COMPUTE_POSITION);
        final Bundle b = msg.getData();
        b.putLong("requestTimestamp", System.currentTimeMillis());
        msg.setData(b);
        handler.sendMessage(msg);
    }

    @Override
    public void init() {
        logger = new NativeLogger();
        // Creates the native object with the logger handle, two database paths from the file store
        // and the current wall-clock time, then tags it with the device id. The thread starts
        // last, so nothing can be queued before the native object exists.
        nativeGuide = NdGuideApi.init(NdGuideApi.alloc(), logger.get(),
                FileServices.getFileStore().entryFile("beacons.db").getAbsolutePath(),
                FileServices.getFileStore().entryFile("telemetry.db").getAbsolutePath(),
                System.currentTimeMillis());
        NdGuideApi.setPlatform(nativeGuide, SdkUtils.getDeviceId());
        startGuideThread();
    }

    @Override
    public boolean handleMessage(Message msg) {
        final Bundle b = msg.getData();
        switch (msg.what) {
            case MSG_COMPUTE_POSITION:
                computePosition(b.getLong("requestTimestamp"));
                break;
            case MSG_POLL_RESULTS:
                pollNativeResults(b.getLong("requestTimestamp"));
                break;
            case MSG_LOG_BYTES:
                // uptimeMs actually holds the wall-clock time of boot: current time minus time
                // since boot. Adding the boot-relative scan time gives the scan's wall-clock time.
                // For example, now 1,000,000 ms and 400,000 ms since boot put boot at 600,000; rx
                // of 350,000,000,000 ns becomes 350,000 ms, so the timestamp is 950,000.
                long uptimeMs = System.currentTimeMillis() - SystemClock.elapsedRealtime();
                long bootMs = b.getLong("rx") / 1000000L; // rx is in nanoseconds
                onScanResult(
                        b.getString("macAddress"),
                        b.getByteArray("scanRecord"),
                        b.getInt("rssi"),
                        uptimeMs + bootMs,
                        b.getLong("requestTimestamp"));
                break;
            case MSG_FLOATS:
                applyAccelerometer(b.getFloatArray("accelerometerData"));
                break;
            case MSG_CHANNEL:
                feedLocation((SteerLocation) b.getParcelable("location"));
                break;
            default:
                // Returning false for an unknown code lets the Handler fall back to its own
                // handleMessage.
                return false;
        }
        return true;
    }

    @Override
    public void requestNearbyBeacons(SdkCallbackAdapter callback) {
        // Runs on the guide thread, and the callback is delivered there too.
        handler.post(() -> {
            HashMap<String, Integer> map = new HashMap<>();
            NdGuideApi.startNearbyIter(nativeGuide);
            // nextNearby returns 0 while another entry is available; an id read twice keeps the
            // last RSSI stored.
            while (NdGuideApi.nextNearby(nativeGuide) == 0) {
                map.put(NdGuideApi.getNearbyBeaconId(nativeGuide), NdGuideApi.getNearbyRssi(nativeGuide));
            }
            NdGuideApi.endNearbyIter(nativeGuide);
            // The native nearby set is cleared after it is read and before the callback runs.
            NdGuideApi.clearNearby(nativeGuide);
            // The map's values are RSSI readings, so the list is ordered by RSSI, strongest first.
            callback.onList(sortByCount(map));
        });
    }

    @Override
    public void addCallback(SdkCallbackAdapter callback) {
        listeners.add(callback);
    }

    @Override
    public void removeCallback(SdkCallbackAdapter callback) {
        listeners.remove(callback);
    }

    @Override
    public void release() {
        // Stops health reporting before tearing down. quit() drops the queued tasks and the join
        // waits for the running one, so none uses the native object after it is freed.
        stop();
        if (guideThread != null) {
            guideThread.quit();
            try {
                guideThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller; teardown continues without waiting
                // any further for the thread.
                Thread.currentThread().interrupt();
            }
        }
        handler = null;
        NdGuideApi.free(nativeGuide);
        logger.delete();
        nativeGuide = null;
    }

    @Override
    public void start() {
        running = true;
        ResourceTracker.register(this);
    }

    @Override
    public void logTimed(String eID, String url, long timestamp) {
        // The native call receives the current time as well as the caller's timestamp.
        handler.post(() -> NdGuideApi.addMissingBeaconInfo(
                nativeGuide, eID, url, System.currentTimeMillis(), timestamp));
    }

    @Override
    public void logTimedCallback(final String uid, final long timestamp, final SdkCallbackAdapter callback) {
        // Answers on the guide thread; a nonzero native result becomes true.
        handler.post(() -> callback.onToggle(
                NdGuideApi.hasValidEidMappings(nativeGuide, uid, timestamp, 20) != 0));
    }

    @Override
    public void logPair(String uid, String eid, long uidTimestamp) {
        // The current time is read twice for two arguments, so the two values may differ by a
        // millisecond.
        handler.post(() -> NdGuideApi.addEidBeaconMapping(nativeGuide,
                uid,
                eid,
                System.currentTimeMillis(),
                System.currentTimeMillis(),
                uidTimestamp));
    }

    @Override
    public void logFileCallback(final File file, SdkCallbackAdapter cb) {
        handler.post(() -> {
            // Zero means success; a nonzero code is logged with the file path and reported to cb
            // as false. cb may be null.
            int ret = NdGuideApi.addBeaconMappings(nativeGuide, file.getAbsolutePath(), System.currentTimeMillis());
            if (ret != 0) {
                Logger.logError("addEidMappings() failed to add beacon sqlite:" + ret + ", " + file.getAbsolutePath());
            }
            if (cb != null) {
                cb.onFlag(ret == 0);
            }
        });
    }

    @Override
    public void logScans(final List<ScanResult> scans) {
        // start is taken on the calling thread, so the batch time includes the wait before the
        // guide thread runs the batch.
        long start = System.currentTimeMillis();
        handler.post(() -> {
            for (ScanResult scn : scans) {
                String addr = scn.getDevice().getAddress();
                byte[] bytes = scn.getScanRecord().getBytes();
                int rssi = scn.getRssi();
                long nowMillis = System.currentTimeMillis();
                long uptimeMs = nowMillis - SystemClock.elapsedRealtime(); // Wall-clock time of device boot (milliseconds)
                long bootMs = scn.getTimestampNanos() / 1000000L; // Clock relative to android boot (converted from nanoseconds to milliseconds)
                // Passing -1 as the request timestamp keeps onScanResult from counting each scan;
                // the batch is counted once below.
                onScanResult(addr, bytes, rssi, uptimeMs + bootMs, -1L);
            }
            long elapsed = System.currentTimeMillis() - start;
            scanTotalMs += elapsed;
            // One batch counts as one sample. For example, batches of 4 ms and 7 ms give a total
            // of 11, a count of 2 and an average of 5 ms after integer division.
            scanCount++;
            avgAdvertisementMs = scanTotalMs / scanCount;
        });
    }

    @Override
    public void logBytes(String macAddress, byte[] scanRecord, int rssi, long bootTimeNanos) {
        Message msg = handler.obtainMessage(MSG_LOG_BYTES);
        final Bundle b = msg.getData();
        b.putString("macAddress", macAddress);
        b.putByteArray("scanRecord", scanRecord);
        b.putInt("rssi", rssi);
        b.putLong("rx", bootTimeNanos); // Nanoseconds since last boot (not uptime)
        // The request time lets onScanResult add this scan's queue and processing delay to the
        // advertisement average.
        b.putLong("requestTimestamp", System.currentTimeMillis());
        msg.setData(b);
        handler.sendMessage(msg);
    }

    @Override
    public void logFile(File file, String url) {
        handler.post(() -> {
            // On a nonzero return every listener gets onError with the code; on zero every
            // listener gets onFile.
            int ret = NdGuideApi.setNddFile(nativeGuide, file.getAbsolutePath(), url);
            if (ret != 0) {
                for (SdkCallbackAdapter l : listeners) {
                    l.onError(url, new IOException("NDD " + file.toString() + " could not be loaded: " + ret));
                }
            } else {
                for (SdkCallbackAdapter l : listeners) {
                    l.onFile(file, url);
                }
            }
        });
    }

    @Override
    public void logFloats(float[] accelerometerData) {
        Message msg = handler.obtainMessage(MSG_FLOATS);
        final Bundle b = msg.getData();
        b.putFloatArray("accelerometerData", accelerometerData);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    @Override
    public void logInt(final int headingDeg) {
        handler.post(() -> NdGuideApi.addCompassHeadingDeg(nativeGuide, headingDeg));
    }

    @Override
    public void logChannel(SteerLocation location) {
        Message msg = handler.obtainMessage(MSG_CHANNEL);
        final Bundle b = msg.getData();
        b.putParcelable("location", location);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    @Override
    public void logString(final String uid) {
        handler.post(() -> {
            for (SdkCallbackAdapter l : listeners) {
                // Each listener triggers its own native lookup, made with its own current time.
                l.onMessage(NdGuideApi.getBeaconDataRef(nativeGuide, uid, System.currentTimeMillis()));
            }
        });
    }

    @Override
    public void logObject(Object telemConf) {
        // Any other object type is ignored and nothing is posted.
        if (telemConf instanceof TelemetryConfig) {
            TelemetryConfig tc = ((TelemetryConfig) telemConf);
            handler.post(() -> {
                nd_guide_tracking_config conf = new nd_guide_tracking_config();
                // "ALL" has no break, so it also sets every flag that "KNOWN" sets; any other
                // value leaves the beacon flags at the new config's defaults.
                switch (tc.beaconLevel) {
                    case "ALL":
                        conf.setCollectUnknownData(1);
                    case "KNOWN":
                        conf.setEid(1);
                        conf.setUid(1);
                        conf.setTlm(1);
                        conf.setEtlm(1);
                        conf.setUrl(1);
                        conf.setIbeacon(1);
                        break;
                }
                // "INDOOR" enables only Bluetooth location and "ALL" adds GPS; both pass the
                // configured interval, and any other mode sets neither a source nor an interval.
                switch (tc.positioningMode) {
                    case "INDOOR":
                        conf.setBluetoothLocation(1);
                        conf.setLocationIntervalS(tc.locationInterval);
                        break;
                    case "ALL":
                        conf.setGpsLocation(1);
                        conf.setBluetoothLocation(1);
                        conf.setLocationIntervalS(tc.locationInterval);
                        break;
                }
                NdGuideApi.setTrackingConfig(nativeGuide, conf);
            });
        }
    }

    @Override
    public void logKeyed(String key, Object value) {
        JSONObject object = new JSONObject();
        try {
            // If put throws, the exception is logged and the still-empty object is sent anyway.
            object.put(key, value);
        } catch (JSONException e) {
            Logger.logException(e);
        }
        sendJson(object);
    }

    @Override
    public void writeTrackingData() {
        handler.post(() -> NdGuideApi.writeAndResetTrackingData(nativeGuide));
    }

    @Override
    public String toString() {
        return SdkUtils.describeObject(this,
                "avg.adv=" + SdkUtils.formatDuration(avgAdvertisementMs),
                "avg.res=" + SdkUtils.formatDuration(avgResponseMs),
                "avg.pos=" + SdkUtils.formatDuration(avgPositionMs));
    }

    @Override
    public void setLevel(int txPowerLevel) {
        handler.post(() -> {
            // Forwards the parameter as the native gyro heading input, on the guide thread.
            NdGuideApi.addGyroHeadingDeg(nativeGuide, txPowerLevel);
        });
    }

    private static class UncaughtRestarter implements Thread.UncaughtExceptionHandler {
        private final LowLevelGuide owner;

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            Logger.logException(e);
            Logger.write("[SERVICE]", "Restarting " + t.getName());
            owner.startGuideThread();
        }

        private UncaughtRestarter(LowLevelGuide owner) {
            this.owner = owner;
        }
    }

    private void startGuideThread() {
        // quit() drops the old thread's pending messages without joining it, and the new Handler
        // takes all later posts.
        if (guideThread != null) {
            guideThread.quit();
        }
        // The guide thread runs at background priority; the calling thread keeps its own.
        guideThread = new HandlerThread("GuideThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        guideThread.setUncaughtExceptionHandler(new UncaughtRestarter(this));
        guideThread.start();
        // getLooper() blocks until the new thread has prepared its Looper, so the Handler can be
        // used as soon as this returns.
        handler = new Handler(guideThread.getLooper(), this);
    }

    private void onScanResult(String macAddress, byte[] scanRecord, int rssi, long timestamp, long requestTimestamp) {
        // A reading of -127 is dropped before any parsing or measurement.
        if (rssi == -127) {
            return;
        }
        // Expects six colon-separated hex pairs. For "AA:BB:CC:DD:EE:FF" the first byte is 0xAA,
        // stored as -86. A shorter string throws on the guide thread, and the uncaught handler
        // answers by restarting the thread.
        String[] split = macAddress.split(":");
        for (int i = 0; i < 6; ++i) {
            Integer b = Integer.parseInt(split[i], 16);
            macBytes[i] = b.byteValue();
        }
        String id = null;
        String url = null;
        // rssi is narrowed to a byte, which keeps readings from -128 to 127 unchanged; timestamp
        // is the wall-clock time the caller computed.
        NdResult rc = NdGuideApi.addBeaconMeasurement(nativeGuide, macBytes, macBytes.length, NdDataSource.ADVERTISEMENT, scanRecord, scanRecord.length, (byte) rssi, timestamp);
        if (rc == NdResult.SUCCESS) {
            // Resolve to most important matched beacon identifier (classic/eid/uid)
            id = NdGuideApi.getResolvedBeaconId(nativeGuide);
            url = NdGuideApi.getResolvedBeaconUse(nativeGuide);
        }

        // Only scans sent through logBytes carry a request timestamp; logScans passes -1 and keeps
        // its own count.
        if (requestTimestamp > -1) {
            long elapsed = System.currentTimeMillis() - requestTimestamp;
            scanTotalMs += elapsed;
            scanCount++;
            avgAdvertisementMs = scanTotalMs / scanCount;
        }

        // Listeners are told only when the native side resolved an id; url may still be null.
        if (id != null) {
            for (SdkCallbackAdapter l : listeners) {
                l.onIndexedStrings(new String[]{id, url}, rssi);
            }
        }
    }

    private void pollNativeResults(long requestTimestamp) {
        LinkedList<String> observed = new LinkedList<>();
        long millis = System.currentTimeMillis();
        NdGuideApi.startMissingInfoIter(nativeGuide, millis);
        String uuid;
        // Reads ids until the iterator returns null, then closes it; an empty result still
        // notifies listeners with an empty array.
        do {
            uuid = NdGuideApi.getNextMissingBeaconInfo(nativeGuide);
            if (uuid != null) {
                observed.add(uuid);
            }
        } while (uuid != null);
        NdGuideApi.endMissingInfoIter(nativeGuide);

        long responseMs = System.currentTimeMillis() - requestTimestamp;
        responseTotalMs += responseMs;
        responseCount++;
        // Integer division: responses of 10 ms and 15 ms average to 12 ms.
        avgResponseMs = responseTotalMs / responseCount;

        for (SdkCallbackAdapter callback : listeners) {
            callback.onStrings(observed.toArray(noStrings));
        }
    }

    private void sendJson(final JSONObject json) {
        handler.post(() -> {
            String dataAsString = json.toString();
            NdGuideApi.updateConfig(nativeGuide, dataAsString, dataAsString.length());
        });
    }

    private void feedLocation(SteerLocation channel) {
        int floorNumber = channel.getFloorIndex();
        String buildingId = channel.getBuildingRef();
        NdLocationSource locationSource = NdLocationSource.UNKNOWN;

        String providerName = channel.getSource();
        // "Fenrelio" is checked first, so a name that also contains "gps" counts as Bluetooth; any
        // other name stays UNKNOWN.
        if (providerName.contains("Fenrelio")) {
            locationSource = NdLocationSource.BLUETOOTH;
        } else if (providerName.contains("gps") || providerName.contains("network")) {
            locationSource = NdLocationSource.GPS;
        }
        byte[] bytes = BeaconFacade.getExtraBytes(channel);
        // A location without extra bytes gets its latitude and longitude encoded into them, which
        // changes the caller's object, so the decode below always has bytes to read.
        if (bytes.length == 0) {
            byte[] encoded = PayloadEncoder.encodePoint(channel.getLatitude(), channel.getLongitude());
            BeaconFacade.setExtraBytes(channel, encoded);
        }

        double[] coordinates = coordinateConverter.decodePoint(channel);
        NdGuideApi.setTrackingLocation(nativeGuide,
                coordinates[0], coordinates[1], channel.getAccuracy(), floorNumber, locationSource,
                System.currentTimeMillis(), buildingId);
    }

    private void computePosition(long requestTimestamp) {
        long start = System.currentTimeMillis();
        NdGuideApi.updatePositioning(nativeGuide);

        // The native side fills this fixed-size buffer. The same bytes become the new location's
        // extras and, unless Config says to ignore native coordinates, its decoded latitude and
        // longitude.
        byte[] b = new byte[2216];
        NdGuideApi.getCache(nativeGuide, b);
        SteerLocation steerLocation = BeaconFacade.createLocation("Fenrelio");
        BeaconFacade.setExtraBytes(steerLocation, b);
        if (!Config.ignoreNativeLocationCoords()) {
            double[] coordinates = coordinateConverter.decodeBytes(b);
            steerLocation.setLatitude(coordinates[0]);
            steerLocation.setLongitude(coordinates[1]);
        }
        steerLocation.setTime(NdGuideApi.getPositioningTimestampMs(nativeGuide));
        steerLocation.setAccuracy((float) NdGuideApi.getPositioningAccuracy(nativeGuide));
        steerLocation.setAltitude(NdGuideApi.getPositioningAltitude(nativeGuide));
        long headingDeg = NdGuideApi.getHeadingDeg(nativeGuide);
        // 65535 means no heading available
        if (headingDeg != 65535L) {
            steerLocation.setBearing((float) headingDeg);
        } else {
            steerLocation.removeBearing();
        }
        steerLocation.setBearingAccuracy(NdGuideApi.getHeadingAccuracyDeg(nativeGuide));
        long elapsed = System.currentTimeMillis() - requestTimestamp;
        positionTotalMs += elapsed;
        positionCount++;
        avgPositionMs = positionTotalMs / positionCount;

        // Measured from the request stamp, so queue wait counts; the message also reports the time
        // since start, which covers only the computation.
        if ((System.currentTimeMillis() - requestTimestamp) > 500L) {
            Logger.write("[PRFRMNC]", "WARNING - slow position calculation, took: " + SdkUtils.formatElapsed(start) + ", total: " + SdkUtils.formatElapsed(requestTimestamp));
        }
        for (SdkCallbackAdapter callback : listeners) {
            callback.onItem(steerLocation);
        }
    }

    private void applyAccelerometer(final float[] accelerometerData) {
        // Dividing by 9.81 converts each axis from m/s² to g, so 9.81 becomes 1.0; the array must
        // hold at least three values.
        NdGuideApi.addAcceleration(nativeGuide,
                accelerometerData[0] / 9.81F,
                accelerometerData[1] / 9.81F,
                accelerometerData[2] / 9.81F);
    }

    private static ArrayList<String> sortByCount(final HashMap<String, Integer> map) {
        ArrayList<String> keys = new ArrayList<>();
        keys.addAll(map.keySet());
        // Sorts keys by mapped value ascending, then the reverse below puts the highest first. For
        // values -60, -80 and -70 the final order is -60, -70, -80.
        Collections.sort(keys, (a, b) -> {
            Integer a1 = map.get(a);
            Integer b1 = map.get(b);
            if (a1 == null) {
                return (b1 == null) ? 0 : 1;
            }
            return (b1 == null) ? 0 : a1.compareTo(b1);
        });
        Collections.reverse(keys);
        return keys;
    }
}
