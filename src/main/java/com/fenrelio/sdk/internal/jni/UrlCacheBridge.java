/*
 * Forwards URL-cache operations to NativeUrlCacheJNI, unwrapping the NativeStream handle with
 * getCPtr. A cache is allocated and initialised with a database path, timestamp and callback.
 * Entries are added by key with expiration and modified dates, an etag and a file path, and
 * removed by key. startTransaction and endTransaction bracket work on the cache. Reads open a
 * selection by key, call the selection getters, which take no key, and close it with endSelection.
 */
package com.fenrelio.sdk.internal.jni;

/**
 * Static wrappers around the native url-cache functions.
 */
public class UrlCacheBridge {

    // --- UrlCache ---
    public static NativeStream createUrlCache() {
        long ptr = NativeUrlCacheJNI.sp_urlcache_alloc();
        // A zero pointer becomes null, so callers must check the result.
        return ptr == 0 ? null : new NativeStream(ptr, false);
    }

    public static NativeStream initUrlCache(NativeStream cache, String dbPath, long timestamp, NativeCallback callback) {
        // The pointer returned by init is wrapped anew, or yields null when it is 0.
        long ptr = NativeUrlCacheJNI.sp_urlcache_init(NativeStream.getCPtr(cache), dbPath, timestamp, NativeCallback.getCPtr(callback));
        return ptr == 0 ? null : new NativeStream(ptr, false);
    }

    public static void freeUrlCache(NativeStream cache) {
        // The wrapper keeps its pointer after this call, so it must not be reused.
        NativeUrlCacheJNI.sp_urlcache_free(NativeStream.getCPtr(cache));
    }

    public static int removeUrlCacheEntry(NativeStream cache, String key) {
        return NativeUrlCacheJNI.sp_urlcache_remove(NativeStream.getCPtr(cache), key);
    }

    public static int startTransaction(NativeStream cache) {
        // Returns the native int result. endTransaction is the matching call that closes a
        // transaction.
        return NativeUrlCacheJNI.sp_urlcache_start_transaction(NativeStream.getCPtr(cache));
    }

    public static int endTransaction(NativeStream cache) {
        return NativeUrlCacheJNI.sp_urlcache_end_transaction(NativeStream.getCPtr(cache));
    }

    public static int addFilepath(NativeStream cache, String key, long expirationDate, long modifiedDate, String etag, String filepath) {
        // The dates go in as longs, and each argument is passed through unchanged in the order
        // received.
        return NativeUrlCacheJNI.sp_urlcache_add_filepath(NativeStream.getCPtr(cache), key, expirationDate, modifiedDate, etag, filepath);
    }

    public static int startSelection(NativeStream cache, String key) {
        // The selection getters below read only the entry chosen by this key, so the result of
        // this call should be checked before reading them.
        return NativeUrlCacheJNI.sp_urlcache_selection_start(NativeStream.getCPtr(cache), key);
    }

    public static double getSelectionExpirationDate(NativeStream cache) {
        return NativeUrlCacheJNI.sp_urlcache_selection_get_expiration_date(NativeStream.getCPtr(cache));
    }

    public static double getSelectionModifiedDate(NativeStream cache) {
        return NativeUrlCacheJNI.sp_urlcache_selection_get_modified_date(NativeStream.getCPtr(cache));
    }

    public static String getSelectionEtag(NativeStream cache) {
        return NativeUrlCacheJNI.sp_urlcache_selection_get_etag(NativeStream.getCPtr(cache));
    }

    public static String getSelectionData(NativeStream cache) {
        return NativeUrlCacheJNI.sp_urlcache_selection_get_data(NativeStream.getCPtr(cache));
    }

    public static void endSelection(NativeStream cache) {
        // Closes the current selection; the getters above should not be called after it.
        NativeUrlCacheJNI.sp_urlcache_selection_end(NativeStream.getCPtr(cache));
    }
}
