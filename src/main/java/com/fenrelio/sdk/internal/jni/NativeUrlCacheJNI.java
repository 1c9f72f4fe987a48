package com.fenrelio.sdk.internal.jni;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The native URL cache functions: entries of key to file path, etag, expiration and modified
 * dates, kept as JSON in the file the cache is opened with,
 * {"key": {"data": path, "etag": etag, "exp": ms, "mod": ms}}; adding an entry again without a
 * path or etag keeps the stored one (the meta client saves the etag, then the file).
 * Changes are written at once, or at the end of the outermost transaction.
 */
class NativeUrlCacheJNI {
  private static final String TAG = "fenrelio-native";

  private static final class UrlCache {
    File file;
    JSONObject entries = new JSONObject();
    JSONObject selection;
    int depth;

    void save() {
      if (file == null || depth > 0) {
        return;
      }
      File tmp = new File(file.getPath() + ".tmp");
      try (OutputStream out = new FileOutputStream(tmp)) {
        out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
      } catch (IOException e) {
        Log.w(TAG, "url cache " + file + " not written", e);
        return;
      }
      if (!tmp.renameTo(file)) {
        Log.w(TAG, "url cache " + file + " not replaced");
      }
    }
  }

  static long sp_urlcache_alloc() {
    return Handles.put(new UrlCache());
  }

  static long sp_urlcache_init(long c, String dbPath, long tsMs, long logCb) {
    UrlCache cache = Handles.get(c, UrlCache.class);
    if (cache == null) {
      return 0;
    }
    cache.file = new File(dbPath);
    if (cache.file.exists()) {
      try {
        cache.entries = new JSONObject(new String(Files.readAllBytes(cache.file.toPath()), StandardCharsets.UTF_8));
      } catch (IOException | JSONException e) {
        Log.w(TAG, "url cache " + dbPath + " not read, starting empty", e);
      }
    }
    return c;
  }

  static void sp_urlcache_free(long c) {
    UrlCache cache = Handles.remove(c, UrlCache.class);
    if (cache != null) {
      cache.depth = 0;
      cache.save();
    }
  }

  static int sp_urlcache_remove(long c, String key) {
    UrlCache cache = Handles.get(c, UrlCache.class);
    if (cache == null || cache.entries.remove(key) == null) {
      return 1;
    }
    cache.save();
    return 0;
  }

  static int sp_urlcache_start_transaction(long c) {
    UrlCache cache = Handles.get(c, UrlCache.class);
    if (cache == null) {
      return 1;
    }
    cache.depth++;
    return 0;
  }

  static int sp_urlcache_end_transaction(long c) {
    UrlCache cache = Handles.get(c, UrlCache.class);
    if (cache == null) {
      return 1;
    }
    cache.depth = Math.max(0, cache.depth - 1);
    cache.save();
    return 0;
  }

  static int sp_urlcache_add_filepath(long c, String key, long expirationDate, long modifiedDate, String data, String etag) {
    UrlCache cache = Handles.get(c, UrlCache.class);
    if (cache == null) {
      return 1;
    }
    try {
      // an update without a path or an etag keeps the ones the entry has
      JSONObject old = cache.entries.optJSONObject(key);
      if (old != null && (data == null || data.isEmpty())) data = old.optString("data", null);
      if (old != null && etag == null) etag = old.optString("etag", null);
      cache.entries.put(key, new JSONObject().put("data", data).put("etag", etag)
          .put("exp", expirationDate).put("mod", modifiedDate));
    } catch (JSONException e) {
      return 1;
    }
    cache.save();
    return 0;
  }

  /** 0 when the key has an entry; the selection getters then read it until the next start. */
  static int sp_urlcache_selection_start(long c, String key) {
    UrlCache cache = Handles.get(c, UrlCache.class);
    if (cache == null) {
      return 1;
    }
    cache.selection = key == null ? null : cache.entries.optJSONObject(key);
    return cache.selection == null ? 1 : 0;
  }

  static double sp_urlcache_selection_get_expiration_date(long c) {
    JSONObject entry = selection(c);
    return entry == null ? 0 : entry.optLong("exp");
  }

  static double sp_urlcache_selection_get_modified_date(long c) {
    JSONObject entry = selection(c);
    return entry == null ? 0 : entry.optLong("mod");
  }

  static String sp_urlcache_selection_get_etag(long c) {
    JSONObject entry = selection(c);
    return entry == null ? null : entry.optString("etag", null);
  }

  static String sp_urlcache_selection_get_data(long c) {
    JSONObject entry = selection(c);
    return entry == null ? null : entry.optString("data", null);
  }

  static void sp_urlcache_selection_end(long c) {
    UrlCache cache = Handles.get(c, UrlCache.class);
    if (cache != null) {
      cache.selection = null;
    }
  }

  private static JSONObject selection(long c) {
    UrlCache cache = Handles.get(c, UrlCache.class);
    return cache == null ? null : cache.selection;
  }
}
