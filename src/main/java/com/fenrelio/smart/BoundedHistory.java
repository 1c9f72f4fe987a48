package com.fenrelio.smart;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps at most the newest capacity items, dropping the oldest first. A capacity of 0 or less
 * keeps only the item just added, which the next add replaces.
 */
class BoundedHistory<T> {

    private final List<T> items = new ArrayList();
    private int capacity;

    public BoundedHistory(int maxItems) {
        this.capacity = maxItems;
    }

    public synchronized void add(T item) {
        items.add(item);
        if (items.size() > capacity)
        {
            items.remove(0);
        }
    }

    /**
     * Returns a copy, so callers can iterate it while other threads keep adding.
     */
    public synchronized List<T> snapshot() {
        List<T> copy = new ArrayList<>();
        copy.addAll(items);
        return copy;
    }
}
