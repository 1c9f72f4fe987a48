/*
 * Callbacks for a list result, a single result or an error, each empty by default, so an
 * implementation overrides only the ones it uses.
 */
package com.fenrelio.smart;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/** Result and error callbacks for internal requests. */
interface ResultCallback2<T> {

    default void onListResult(@Nullable Marker2 source, @NonNull List<T> result) {
    }

    default void onSuccess(@Nullable Marker2 source, T result) {
    }

    default void onError(@Nullable Marker2 source, @Nullable QueryException error) {
    }

}
