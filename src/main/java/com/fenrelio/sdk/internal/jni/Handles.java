package com.fenrelio.sdk.internal.jni;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The native core's handle table: the {@code long} "pointers" that the bridges pass around map to
 * the Java objects behind them. Handle 0 stands for none; an unknown handle, or one of another
 * type, gives null.
 */
final class Handles {
  private static final AtomicLong next = new AtomicLong(0x1000);
  private static final ConcurrentHashMap<Long, Object> table = new ConcurrentHashMap<>();

  private Handles() {}

  static long put(Object object) {
    long handle = next.getAndIncrement();
    table.put(handle, object);
    return handle;
  }

  static <T> T get(long handle, Class<T> type) {
    Object object = handle == 0 ? null : table.get(handle);
    return type.isInstance(object) ? type.cast(object) : null;
  }

  static <T> T remove(long handle, Class<T> type) {
    T object = get(handle, type);
    if (object != null) {
      table.remove(handle);
    }
    return object;
  }
}
