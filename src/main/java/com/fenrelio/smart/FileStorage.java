package com.fenrelio.smart;

import java.io.File;

/**
 * Cached files with staged updates: a file's update is downloaded beside it and promoted to the
 * live path once complete.
 */
interface FileStorage {

    /**
     * Queues a download of the url into the file's update path when the cached copy is stale.
     */
    void storeFile(String url, File file);

    /**
     * Promotes a finished ".download" file and records it under the url.
     */
    void writeFile(File file, String url, String etag, long expiry);

    /**
     * Records an unchanged (304) response for both the update and the live file.
     */
    void writeCopy(File file, String url, String etag, long expiry);

    boolean contains(String url);

    void copyFile(String url, File file);

    /**
     * The update path of a live file.
     */
    File resolveFile(File file);

    /**
     * True when an update of the file exists.
     */
    boolean hasUpdate(File file);

    /**
     * Moves the finished update over the live file.
     */
    boolean promoteUpdate(String url, File file);

    boolean isLocked(File file);

    /**
     * Applies a pending update of a registered file.
     */
    boolean applyUpdate(File file);

    /**
     * Requests an update of a registered file.
     */
    void requestUpdate(File file);
}
