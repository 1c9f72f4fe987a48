package com.fenrelio.sdk.internal.jni;

import android.database.SQLException;
import android.util.Log;

import java.util.List;

/**
 * The native telemetry functions: a handle reads and trims the records of its telemetry store.
 * Iteration follows the native protocol: next gives 0 when it moved to a record, 1 at the end.
 */
class NativeTelemetryJNI {
  private static final class Telemetry {
    TelemetryStore store;
    List<String[]> rows;
    int index;
  }

  static long sp_telemetry_alloc() {
    return Handles.put(new Telemetry());
  }

  static long sp_telemetry_init(long t, String dbPath, long tsMs, long logCb) {
    Telemetry telemetry = Handles.get(t, Telemetry.class);
    if (telemetry == null) {
      return 0;
    }
    try {
      telemetry.store = TelemetryStore.open(dbPath);
    } catch (SQLException e) {
      Log.w("fenrelio-native", "telemetry store " + dbPath + " not opened", e);
      return 0;
    }
    return t;
  }

  /** Beacon records are kept one per beacon id. */
  static int sp_telemetry_uses_unique_key(int type) {
    return type == NativeTrackingJNI.sp_telemetry_event_type_known_beacon_get()
        || type == NativeTrackingJNI.sp_telemetry_event_type_unknown_beacon_get() ? 1 : 0;
  }

  static int sp_telemetry_remove_data(long t, long tsMs) {
    Telemetry telemetry = Handles.get(t, Telemetry.class);
    if (telemetry == null || telemetry.store == null) {
      return 1;
    }
    telemetry.store.remove(tsMs);
    return 0;
  }

  /** Selects the records of one type up to tsMs. */
  static int sp_telemetry_iter_start(long t, int type, long tsMs) {
    Telemetry telemetry = Handles.get(t, Telemetry.class);
    if (telemetry == null || telemetry.store == null) {
      return 1;
    }
    telemetry.rows = telemetry.store.select(type, tsMs);
    telemetry.index = -1;
    return 0;
  }

  static int sp_telemetry_iter_next(long t) {
    Telemetry telemetry = Handles.get(t, Telemetry.class);
    if (telemetry == null || telemetry.rows == null || telemetry.index >= telemetry.rows.size()) {
      return 1;
    }
    telemetry.index++;
    return telemetry.index < telemetry.rows.size() ? 0 : 1;
  }

  static String sp_telemetry_iter_get_unique_key(long t) {
    String[] row = current(t);
    return row == null ? null : row[0];
  }

  static String sp_telemetry_iter_get_data(long t) {
    String[] row = current(t);
    return row == null ? null : row[1];
  }

  static void sp_telemetry_iter_end(long t) {
    Telemetry telemetry = Handles.get(t, Telemetry.class);
    if (telemetry != null) {
      telemetry.rows = null;
    }
  }

  private static String[] current(long t) {
    Telemetry telemetry = Handles.get(t, Telemetry.class);
    if (telemetry == null || telemetry.rows == null || telemetry.index < 0 || telemetry.index >= telemetry.rows.size()) {
      return null;
    }
    return telemetry.rows.get(telemetry.index);
  }
}
