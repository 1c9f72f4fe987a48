/*
 * Static logging facade over Logcat and per-session text files. init sets the flags, records the
 * start time and, with file logging, trims the fenrelio directory and picks a new log file name.
 * write then formats each line into the shared buffer, prints it to Logcat and, with file logging,
 * appends it asynchronously to that file and to the recent-line history. All formatting happens
 * under the buffer's monitor because one builder is reused for every line. listUnsentFiles,
 * listOtherFiles and the deletes built on them skip subdirectories and the active log file.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class Logger {

    private static boolean enabled = false;

    private static boolean fileLogging = false;

    /**
     * Stays 0 until init runs with logging enabled; appendLine prints a dashed placeholder stamp
     * while it is 0.
     */
    private static long startTime = 0;

    private static File logFile;

    /**
     * Holds only the latest elapsed-time stamp, not the full line.
     */
    private static String lastLine = "";

    private static long bytesSent = 0;

    /**
     * Scratch builder reused for each line, and also the lock that serializes appendLine and
     * write.
     */
    private static final StringBuilder buffer = new StringBuilder();

    private static final BoundedHistory<String> recentLines =
            new BoundedHistory<>(500);

    /**
     * write and the level helpers stay silent until this runs with enabled true; calling it again
     * sets new flags and a new log file name.
     */
    public static void init(Context context, boolean enabled, boolean fileLogging) {
        Logger.enabled = enabled;
        Logger.fileLogging = fileLogging;

        if (enabled) {
            startTime = System.currentTimeMillis();
            if (Logger.fileLogging) {
                File logDirectory = new File(context.getFilesDir() + File.separator + "fenrelio");
                logDirectory.mkdirs();

                if (logDirectory.isDirectory()) {
                    File[] files = logDirectory.listFiles();
                    Arrays.sort(files, (f1, f2) -> Long.valueOf(f1.lastModified()).compareTo(f2.lastModified()));
                    // This descending natural File sort, by path, fixes the final order; names
                    // carry a yyyy-MM-dd'T'HHmmss stamp, so newer logs come first.
                    Arrays.sort(files, Collections.reverseOrder());
                    // Files at index 5 and beyond are deleted, keeping the five newest before this
                    // session's file is written.
                    if (files.length > 5) {
                        for (int i = 0; i < files.length; i++) {
                            if (i >= 5) files[i].delete();
                        }
                    }
                }

                // The counter is incremented on every init with both flags on and added to the
                // name, so two starts within the same second get different files, e.g. ..._6.txt
                // then ..._7.txt.
                long started = SdkPreferences.getInstance().getLong("sdkStarted", 0) + 1;
                SdkPreferences.getInstance().putLong("sdkStarted", started);
                String time = new SimpleDateFormat("yyyy-MM-dd'T'HHmmss", Locale.getDefault()).format(new Date());
                logFile = new File(logDirectory + File.separator + "log_" + time + "_" + started + ".txt");
            }
        }
    }

    public static void logError(String message) {
        write("[ ERROR ]", message);
    }

    /**
     * With logging disabled the line still goes to Logcat under the lock, but never to a file or
     * the history.
     */
    public static void logOrBuffer(String tag, String message) {
        if (enabled) {
            write(tag, message);
        } else {
            synchronized (buffer) {
                appendLine(tag, message);
            }
        }
    }

    public static File[] listLogFiles(Context context) {
        File logDirectory = new File(context.getFilesDir() + File.separator + "fenrelio");
        return logDirectory.listFiles();
    }

    /**
     * Reads location-samples, not the log directory, and returns null when File.listFiles does,
     * unlike listOtherFiles.
     */
    public static File[] listUnsentFiles(Context context) {
        File[] all = listSampleFiles(context);
        List<File> unsent = new ArrayList<>();
        if (all != null) {
            for (int i = 0; i < all.length; i++) {
                File file = all[i];
                // logFile is null unless init ran with file logging enabled, and then no file
                // is excluded.
                if (!file.isDirectory() && (logFile == null || !file.getAbsolutePath().equals(logFile.getAbsolutePath()))) {
                    unsent.add(file);
                }
            }
        } else {
            return null;
        }
        return unsent.toArray(new File[]{});
    }

    public static File[] listOtherFiles(Context context) {
        File[] all = listLogFiles(context);
        List<File> unsent = new ArrayList<>();

        // listLogFiles can return null when the directory is missing, which yields an empty
        // array.
        if (all == null) return unsent.toArray(new File[]{});
        for (int i = 0; i < all.length; i++) {
            File file = all[i];
            if (!file.isDirectory() && (logFile == null || !file.getAbsolutePath().equals(logFile.getAbsolutePath()))) {
                unsent.add(file);
            }
        }

        return unsent.toArray(new File[]{});
    }

    /**
     * The caller must hold the buffer lock. Clears the builder, builds "[stamp] tag message",
     * prints it with Logcat tag Monitor and leaves the text in the builder for write to extend.
     */
    private static void appendLine(String tag, String message) {
        StringBuilder buff = buffer;
        buff.delete(0, buff.length());
        buff.append("[");
        if (startTime > 0) {
            buff.append(lastLine = SdkUtils.formatElapsed(startTime));
        } else {
            buff.append("--:--:--:---");
        }
        Log.i("Monitor", buff
                .append("]")
                .append(" ")
                .append(tag)
                .append(" ")
                .append(message).toString());
    }

    public static void printCallStack() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        logDebug("printStackTrace: ");
        logDebug("... id: " + Thread.currentThread().getId() + ", name: " + Thread.currentThread().getName());
        for (StackTraceElement e : stack) {
            logDebug("... " + e.getClassName() + "." + e.getMethodName() + " (" + e.getFileName() + ":" + e.getLineNumber() + ")");
        }
    }

    public static void logWarning(String message) {
        write("[W A R N]", message);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static File[] listSampleFiles(Context context) {
        File[] dirs = new File(context.getFilesDir() + File.separator + "location-samples").listFiles();
        return dirs;
    }

    /**
     * Cannot hit a null array because listOtherFiles returns an empty one; the active log file
     * survives.
     */
    public static void deleteLogFiles(Context context) {
        File[] files = listOtherFiles(context);
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }
    }

    public static String getLastLine() {
        return lastLine;
    }

    /**
     * The chunk is copied to a String before the async write because the next caller reuses the
     * builder; the newline is added only to file output.
     */
    public static void write(String prefix, String message) {
        if (enabled) {
            synchronized (buffer) {
                appendLine(prefix, message);
                if (fileLogging) {
                    buffer.append("\n");
                    String chunk = buffer.toString();
                    FileUtils.writeTextAsync(logFile, chunk, null);
                    recentLines.add(chunk);
                }
            }
        }
    }

    public static void logException(Throwable e) {
        write("[ ERROR ]", SdkUtils.stackTraceToString(e));
    }

    public static void logExceptionWithMessage(String message, Throwable e) {
        write("[ ERROR ]", message + ", " + SdkUtils.stackTraceToString(e));
    }

    public static void logDebug(String debug) {
        write("[ DEBUG ]", debug);
    }

    public static void recordTraffic(Context context, String url, long request, long response, int code) {
        if (enabled && code != HttpURLConnection.HTTP_NOT_MODIFIED) {
            bytesSent += request;
        }
    }

    public static File getLogFile() {
        return logFile;
    }

    public static void clearSamples(Context context) {
        File[] unsent = listUnsentFiles(context);
        if (unsent != null) {
            for (int i = 0; i < unsent.length; i++) {
                unsent[i].delete();
            }
        }
    }

    /**
     * Overwrites the caller's builder with the concatenated history snapshot and returns the same
     * text; each chunk already ends in a newline.
     */
    public static String drainRecent(StringBuilder into) {
        into.delete(0, into.length());
        for (String line : recentLines.snapshot()) {
            into.append(line);
        }
        return into.toString();
    }

}
