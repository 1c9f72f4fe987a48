package com.fenrelio.sdk.internal.jni;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * telemetry.db: telemetry records by event type, written by the guide and read and trimmed through
 * the telemetry handles. Every handle opened on one file shares one store.
 */
final class TelemetryStore {
  private static final Map<String, TelemetryStore> stores = new HashMap<>();

  private final SQLiteDatabase db;

  private TelemetryStore(SQLiteDatabase db) {
    this.db = db;
    db.execSQL("CREATE TABLE IF NOT EXISTS events(id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, ukey TEXT, ts INTEGER, data TEXT)");
    // A record with a unique key replaces the one of its type with that key; null keys never clash.
    db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS events_ukey ON events(type, ukey)");
  }

  /** The store of the file; null, logged, when the file cannot be opened. */
  static synchronized TelemetryStore open(String path) {
    File file = new File(path);
    String key;
    try {
      key = file.getCanonicalPath();
    } catch (IOException e) {
      key = file.getAbsolutePath();
    }
    TelemetryStore store = stores.get(key);
    if (store == null) {
      try {
        store = new TelemetryStore(SQLiteDatabase.openOrCreateDatabase(key, null));
      } catch (SQLException e) {
        Log.w("fenrelio-native", "telemetry store " + path + " not opened", e);
        return null;
      }
      stores.put(key, store);
    }
    return store;
  }

  /** uniqueKey is null for the types without one. */
  void put(int type, String uniqueKey, long timestampMs, String json) {
    ContentValues values = new ContentValues();
    values.put("type", type);
    values.put("ukey", uniqueKey);
    values.put("ts", timestampMs);
    values.put("data", json);
    db.insertWithOnConflict("events", null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }

  /** Unique key and data of the records of one type at or before timestampMs, oldest first. */
  List<String[]> select(int type, long timestampMs) {
    List<String[]> rows = new ArrayList<>();
    Cursor cursor = db.query("events", new String[] {"ukey", "data"}, "type = ? AND ts <= ?",
        new String[] {String.valueOf(type), String.valueOf(timestampMs)}, null, null, "ts, id");
    try {
      while (cursor.moveToNext()) {
        rows.add(new String[] {cursor.getString(0), cursor.getString(1)});
      }
    } finally {
      cursor.close();
    }
    return rows;
  }

  /** Removes the records at or before timestampMs, the ones select returned up to it. */
  void remove(long timestampMs) {
    db.delete("events", "ts <= ?", new String[] {String.valueOf(timestampMs)});
  }
}
