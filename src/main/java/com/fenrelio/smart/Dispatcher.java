/*
 * Keeps the listener passed at construction and a pending list that starts out empty.
 */
package com.fenrelio.smart;

import java.util.ArrayList;
import java.util.List;

class Dispatcher {
    interface Listener {

    }

    private final Listener listener;
    private List<?> pending = new ArrayList<>();

    Dispatcher(Listener listener) {
        this.listener = listener;
    }
}
