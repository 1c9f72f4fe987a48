package com.fenrelio.sdk.internal.jni;

import java.util.Iterator;
import java.util.List;

/**
 * A walk over a list by the native iteration protocol: next gives 0 when it moved to an item, 1 at
 * the end; current is the item moved to, null before the first next and after the end.
 */
final class NativeIter<T> {
  private final Iterator<T> items;
  private T current;

  NativeIter(List<T> items) {
    this.items = items.iterator();
  }

  int next() {
    current = items.hasNext() ? items.next() : null;
    return current != null ? 0 : 1;
  }

  T current() {
    return current;
  }
}
