package com.fenrelio.sdk.internal.jni;

/**
 * The native telemetry functions: a handle reads and trims the records of its telemetry store.
 * Iteration follows the native protocol (NativeIter).
 */
class NativeTelemetryJNI {
  private static final class Telemetry {
    TelemetryStore store;
    NativeIter<String[]> rows;
  }

  static long sp_telemetry_alloc() {
    return Handles.put(new Telemetry());
  }

  static long sp_telemetry_init(long t, String dbPath, long tsMs, long logCb) {
    Telemetry telemetry = Handles.get(t, Telemetry.class);
    if (telemetry == null) {
      return 0;
    }
    telemetry.store = TelemetryStore.open(dbPath);
    return telemetry.store == null ? 0 : t;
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
    telemetry.rows = new NativeIter<>(telemetry.store.select(type, tsMs));
    return 0;
  }

  static int sp_telemetry_iter_next(long t) {
    Telemetry telemetry = Handles.get(t, Telemetry.class);
    return telemetry == null || telemetry.rows == null ? 1 : telemetry.rows.next();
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
    return telemetry == null || telemetry.rows == null ? null : telemetry.rows.current();
  }
}
