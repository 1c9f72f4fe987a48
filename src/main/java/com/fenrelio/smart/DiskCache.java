/*
 * Implements CacheStorage by keeping entry files under one root directory and handing
 * per-reference metadata (start and end dates, stored file, text value, new log records) to a
 * NativeLogSession opened on "urlcache.db" in that directory. One switch, setFastExpiry, sets two
 * values together: the expiry window in minutes and the retry interval in seconds. getLastSync and
 * normalizeDate both add the current expiry window to a time, either now or a given date.
 */
package com.fenrelio.smart;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

class DiskCache implements CacheStorage {

    private final File directory;
    private final NativeLogSession database;

    /**
     * Default matches the non-fast setting; only setFastExpiry changes it, always together with
     * expiryMinutes.
     */
    private int retryIntervalSeconds = 3600;

    private int expiryMinutes = 60;

    DiskCache(File rootDir) {
        directory = rootDir;
        // The directory field must be assigned before this call because entryFile builds paths
        // from it; the name holds no separator, so no directories are created here.
        File logFile = entryFile("urlcache.db");
        database = new NativeLogSession(logFile.getAbsolutePath());
    }

    void setFastExpiry(boolean enabled) {
        // false = 60min expiry
        // true = 5min expiry
        expiryMinutes = enabled ? 5 : 60;
        retryIntervalSeconds = enabled ? 60 : 3600;
    }

    @Override
    public void removeEntry(String ref) {
        deleteFile(entryFile(ref));
    }

    @Override
    public File entryFile(String entryName) {
        // The path is joined as plain text, so for "maps/a.json" the parent part "maps/" is
        // created under the root before the File is returned.
        File target = new File(directory + File.separator + entryName);
        if (entryName.contains(File.separator)) {
            String parentDirs = entryName.substring(0,
                    entryName.lastIndexOf(File.separator) + 1);

            // Create any required parent directories if necessary
            new File(directory + File.separator + parentDirs).mkdirs();
        }
        return target;
    }

    @Override
    public File getRootDir() {
        return directory;
    }

    @Override
    public Date getEntryDate(String ref) {
        return database.getEndDate(ref);
    }

    @Override
    public File entryPath(String ref) {
        return database.getFile(ref);
    }

    @Override
    public Date getEntryTimestamp(String ref) {
        return database.getStartDate(ref);
    }

    @Override
    public Date getLastSync() {
        // Returns a future time, now plus the expiry window: at 12:00 with fast expiry this gives
        // 12:05, otherwise 13:00.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, expiryMinutes);
        return c.getTime();
    }

    @Override
    public void markStale(String ref) {
        database.setValue(ref);
    }

    @Override
    public void purgeExpired() {
        database.beginTransaction();
    }

    @Override
    public int getRetryIntervalSeconds() {
        // 3600, or 60 with fast expiry.
        return retryIntervalSeconds;
    }

    @Override
    public int getVersion() {
        return 10;
    }

    void trimDatabase() {
        database.delete();
    }

    @Override
    public void storeEntry(String url, File file, String contentType, long start, long end) {
        database.log(url, file, contentType, start, end);
    }

    @Override
    public String readText(String ref) {
        return database.getStringValue(ref);
    }

    @Override
    public void deleteFile(File file) {
        FileUtils.delete(file);
    }

    @Override
    public void clearAll() {
        database.endTransaction();
    }

    @Override
    public Date normalizeDate(Date date) {
        // Shifts the given date forward by the expiry window, for example 10:00 becomes 11:00 by
        // default or 10:05 with fast expiry.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MINUTE, expiryMinutes);
        return c.getTime();
    }
}
