package com.fenrelio.smart;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * Reports status once, then again every 1000 ms on the Handler's thread until stop().
 */
class PeriodicReporter {

    /**
     * Handler() binds to the constructing thread's Looper, so this class must be created on a
     * Looper thread.
     */
    private final Handler handler = new Handler();
    private ReportTask reportTask;
    private final Listener listener;

    PeriodicReporter(Listener listener) {
        this.listener = listener;
        // The task holds only a weak reference, so a pending post does not keep the reporter
        // alive.
        this.reportTask = new ReportTask(this);
    }

    private void report() {
        String searchHint = SdkConfig.getInstance().getSearchHint();
        String sdkVersion = SdkInfo.getSdkVersion();
        String deviceId = SdkUtils.getDeviceId();
        String file = Logger.getLogFile().getName();
        String logMessage = Logger.getLastLine();

        if (searchHint != null) {
            // Lines are joined with "\n". The search hint line appears only when it is non-null.
            String message = sdkVersion + "\n" + deviceId + "\n" + searchHint + "\n" + file + "\n" + logMessage;
            listener.onReport(message);
        }
        else {
            String message = sdkVersion + "\n" + deviceId + "\n" + file + "\n" + logMessage;
            listener.onReport(message);
        }

        // The next report is scheduled only after this one finishes, so an exception here ends the
        // cycle.
        handler.postDelayed(reportTask, 1000);
    }

    void stop() {
        listener.onRunningChanged(false);
        handler.removeCallbacks(reportTask);
    }

    void start() {
        // Removing pending callbacks first keeps repeated start() calls from creating parallel
        // report chains.
        handler.removeCallbacks(reportTask);
        listener.onRunningChanged(true);
        report();
    }

    interface Listener {
        void onRunningChanged(boolean isRunning);
        void onReport(String report);
    }

    private final static class ReportTask implements Runnable {
        private final WeakReference<PeriodicReporter> reporterRef;

        @Override
        public void run() {
            PeriodicReporter reporter = reporterRef.get();
            if (reporter != null) {
                reporter.report();
            }
        }

        private ReportTask(PeriodicReporter reporter) {
            this.reporterRef = new WeakReference<>(reporter);
        }
    }
}
