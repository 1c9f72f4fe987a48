/*
 * Wraps one native URL cache handle, which the constructor creates and initialises with the
 * session name, the current time and a native logger. Entries are written with log and read back
 * by key. Each read opens a selection on the handle, reads fields from it, then ends it. The
 * methods are synchronized, so two threads cannot interleave on that shared selection. delete
 * frees the handle and then the logger, and the session must not be used afterwards.
 */
package com.fenrelio.smart;

import com.fenrelio.sdk.common.internal.NativeLogger;
import com.fenrelio.sdk.internal.jni.NativeStream;
import com.fenrelio.sdk.internal.jni.UrlCacheBridge;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

class NativeLogSession {
    private final NativeLogger logger;
    private final NativeStream nativeHandle;

    NativeLogSession(String name) {
        this.logger = new NativeLogger();
        this.nativeHandle = UrlCacheBridge.createUrlCache();
        // Passes the logger's native value at creation; the logger stays owned by this session and
        // is freed in delete.
        UrlCacheBridge.initUrlCache(this.nativeHandle, name, System.currentTimeMillis(), this.logger.get());
    }

    private static String stripQuotes(String str) {
        // Only values starting with a double quote change, and then every quote is removed:
        // "\"abc\"" becomes abc, while W/"abc" stays as it is. Null passes through.
        return (str==null || !str.startsWith("\"")) ? str : str.replace("\"", "");
    }

    synchronized void log(String key, File file, String eTag, long birth, long death) {
        eTag = stripQuotes(eTag);
        // A null file is stored with an empty path.
        String path = (file != null) ? file.getAbsolutePath() : "";
        UrlCacheBridge.addFilepath(this.nativeHandle, key, birth, death, path, eTag);
    }

    synchronized Date getStartDate(String key) {
        UrlCacheBridge.startSelection(this.nativeHandle, key);
        double value = UrlCacheBridge.getSelectionExpirationDate(this.nativeHandle);
        UrlCacheBridge.endSelection(this.nativeHandle);

        Calendar calendar = Calendar.getInstance();
        // The native date is treated as milliseconds held in a double; the cast drops any
        // fraction.
        calendar.setTimeInMillis((long) value);

        return calendar.getTime();
    }

    synchronized File getFile(String key) {
        return getFile(key, null);
    }

    synchronized Date getEndDate(String key) {
        UrlCacheBridge.startSelection(this.nativeHandle, key);
        double value = UrlCacheBridge.getSelectionModifiedDate(this.nativeHandle);
        UrlCacheBridge.endSelection(this.nativeHandle);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis((long) value);

        return calendar.getTime();
    }

    synchronized void setValue(String key) {
        UrlCacheBridge.startSelection(this.nativeHandle, key);
        UrlCacheBridge.removeUrlCacheEntry(this.nativeHandle, key);
    }

    synchronized void endTransaction() {
        UrlCacheBridge.endTransaction(this.nativeHandle);
    }

    void delete() {
        UrlCacheBridge.freeUrlCache(this.nativeHandle);
        this.logger.delete();
    }

    synchronized File getFile(String key, String eTag) {
        UrlCacheBridge.startSelection(this.nativeHandle, key);
        String path = UrlCacheBridge.getSelectionData(this.nativeHandle);
        String storedETag = UrlCacheBridge.getSelectionEtag(this.nativeHandle);
        UrlCacheBridge.endSelection(this.nativeHandle);

        // No stored path means no entry, so null. When an eTag is given, a different stored tag
        // also yields null; a null eTag skips the tag check.
        if (path == null) {
            return null;
        }

        if (eTag != null && !eTag.equals(storedETag)) {
            return null;
        }

        return new File(path);
    }

    synchronized String getStringValue(String key) {
        UrlCacheBridge.startSelection(this.nativeHandle, key);
        String storedETag = UrlCacheBridge.getSelectionEtag(this.nativeHandle);
        UrlCacheBridge.endSelection(this.nativeHandle);
        return storedETag;
    }

    /**
     * Ended by endTransaction.
     */
    synchronized void beginTransaction() {
        UrlCacheBridge.startTransaction(nativeHandle);
    }
}
