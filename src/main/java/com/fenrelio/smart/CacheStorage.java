/*
 * Declares a cache contract with no behavior of its own: implementations supply lookup by
 * filename, storage with size and timestamp, removal, and date queries.
 */
package com.fenrelio.smart;

import java.io.File;
import java.util.Date;

interface CacheStorage {
    int getVersion();

    String readText(String filename);

    File entryFile(String filename);

    File entryPath(String filename);

    int getRetryIntervalSeconds();

    File getRootDir();

    void markStale(String filename);

    void clearAll();

    void removeEntry(String prefix);

    void storeEntry(String key, File tempFile, String description, long size, long lastUpdated);

    Date getEntryTimestamp(String key);

    Date getEntryDate(String entry);

    void deleteFile(File entry);

    Date getLastSync();

    void purgeExpired();

    Date normalizeDate(Date date);
}
