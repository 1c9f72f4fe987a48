package com.fenrelio.sdk.internal.jni;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * What the guide knows about beacons: their mappings, kept in beacons.db, and their coordinates,
 * read from NDD files. Beacon ids are "u:&lt;namespace hex&gt;:&lt;instance hex&gt;" (Eddystone UID),
 * "e:&lt;16 hex&gt;" (Eddystone EID, before it is resolved) and "i:&lt;uuid&gt;:&lt;major&gt;:&lt;minor&gt;"
 * (iBeacon), hex in lower case.
 * <p>
 * Beacon mapping file (e.g. "&lt;building&gt;.sqlite", the per-beacon downloads and an offline bundle's
 * "beacons" file): an SQLite database with either or both tables
 * <pre>
 * beacons(id TEXT PRIMARY KEY, data_ref TEXT, use TEXT)
 *     data_ref: the NDD that holds the beacon; use: e.g. "beaconfence", "positioning"
 * eid_mappings(eid TEXT, id TEXT, building TEXT, valid_from INTEGER, valid_to INTEGER)
 *     the EID "e:..." stands for the beacon id from valid_from to valid_to (ms since 1970)
 * </pre>
 * Its rows are added to beacons.db, which has the same tables.
 * <p>
 * NDD file ("&lt;data_ref&gt;.ndd"): UTF-8 text, one beacon a line, "&lt;id&gt; &lt;latitude&gt;
 * &lt;longitude&gt; &lt;floor&gt;" separated by blanks (degrees, floor an integer); empty lines and lines
 * starting with "#" are skipped.
 */
final class GuideData {
  private final SQLiteDatabase db;
  /** Beacon id to {latitude, longitude, floor}, from the NDD set last: one NDD at a time. */
  final Map<String, double[]> coordinates = new HashMap<>();
  private String ndd;

  GuideData(String path) {
    SQLiteDatabase opened;
    try {
      // A mapping file that is no database must not get beacons.db deleted, which the default
      // corruption handler would do.
      opened = SQLiteDatabase.openOrCreateDatabase(path, null, d -> Log.w("fenrelio-native", "corrupt data in " + path));
    } catch (SQLException e) {
      Log.w("fenrelio-native", "beacon data " + path + " kept in memory", e);
      opened = SQLiteDatabase.create(null);
    }
    db = opened;
    db.execSQL("CREATE TABLE IF NOT EXISTS beacons(id TEXT PRIMARY KEY, data_ref TEXT, use TEXT)");
    db.execSQL("CREATE TABLE IF NOT EXISTS eid_mappings(eid TEXT, id TEXT, building TEXT, valid_from INTEGER, valid_to INTEGER, PRIMARY KEY(eid, valid_from))");
  }

  void close() {
    db.close();
  }

  /** Adds a mapping file's rows: 0 done, 1 not readable, 2 none of the tables in it. */
  synchronized int addMappings(String path) {
    if (!new File(path).isFile()) {
      return 1;
    }
    try {
      db.execSQL("ATTACH DATABASE ? AS m", new Object[] {path});
    } catch (SQLException e) {
      return 1;
    }
    try {
      int tables = 0;
      if (hasTable("beacons")) {
        db.execSQL("INSERT OR REPLACE INTO beacons SELECT id, data_ref, use FROM m.beacons");
        tables++;
      }
      if (hasTable("eid_mappings")) {
        db.execSQL("INSERT OR REPLACE INTO eid_mappings SELECT eid, id, building, valid_from, valid_to FROM m.eid_mappings");
        tables++;
      }
      return tables == 0 ? 2 : 0;
    } catch (SQLException e) {
      Log.w("fenrelio-native", "beacon mappings " + path + " not added", e);
      return 1;
    } finally {
      db.execSQL("DETACH DATABASE m");
    }
  }

  private boolean hasTable(String name) {
    return DatabaseUtils.longForQuery(db, "SELECT count(*) FROM m.sqlite_master WHERE type = 'table' AND name = ?", new String[] {name}) > 0;
  }

  synchronized void addEid(String eid, String id, String building, long validFrom, long validTo) {
    db.execSQL("INSERT OR REPLACE INTO eid_mappings VALUES(?, ?, ?, ?, ?)", new Object[] {eid, id, building, validFrom, validTo});
  }

  /** The beacon id an EID stands for at timeMs, or null. */
  synchronized String resolveEid(String eid, long timeMs) {
    String at = String.valueOf(timeMs);
    Cursor c = db.rawQuery("SELECT id FROM eid_mappings WHERE eid = ? AND valid_from <= ? AND valid_to > ? ORDER BY valid_from DESC LIMIT 1", new String[] {eid, at, at});
    try {
      return c.moveToFirst() ? c.getString(0) : null;
    } finally {
      c.close();
    }
  }

  /** True when the building has EID mappings valid at timeMs and hours later. */
  synchronized boolean hasValidEids(String building, long timeMs, int hours) {
    String sql = "SELECT count(*) FROM eid_mappings WHERE building = ? AND valid_from <= ? AND valid_to > ?";
    String at = String.valueOf(timeMs);
    String later = String.valueOf(timeMs + hours * 3600000L);
    return DatabaseUtils.longForQuery(db, sql, new String[] {building, at, at}) > 0
        && DatabaseUtils.longForQuery(db, sql, new String[] {building, later, later}) > 0;
  }

  /** {data_ref, use} of a mapped beacon, "" for a null column; null for a beacon not mapped. */
  synchronized String[] beacon(String id) {
    Cursor c = db.rawQuery("SELECT ifnull(data_ref, ''), ifnull(use, '') FROM beacons WHERE id = ?", new String[] {id});
    try {
      return c.moveToFirst() ? new String[] {c.getString(0), c.getString(1)} : null;
    } finally {
      c.close();
    }
  }

  boolean hasNdd(String name) {
    return name.equals(ndd);
  }

  /**
   * Sets an NDD file's coordinates in place of the last one's: 0 done, 1 not readable, 2 not
   * understood or no beacons (the last one's kept).
   */
  synchronized int addNdd(String path, String name) {
    Map<String, double[]> read = new HashMap<>();
    try (BufferedReader in = new BufferedReader(new FileReader(path))) {
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        String[] f = line.trim().split("\\s+");
        if (f[0].isEmpty() || f[0].startsWith("#")) {
          continue;
        }
        read.put(f[0], new double[] {Double.parseDouble(f[1]), Double.parseDouble(f[2]), Integer.parseInt(f[3])});
      }
    } catch (IOException e) {
      return 1;
    } catch (RuntimeException e) {
      return 2;
    }
    if (read.isEmpty()) {
      return 2;
    }
    coordinates.clear();
    coordinates.putAll(read);
    ndd = name;
    return 0;
  }
}
