/*
 * Generic store contract with add, query and remove operations, where lookups take a Marker2 query
 * and getAsync reports through a ResultCallback2.
 */
package com.fenrelio.smart;

import java.util.List;

interface Repository<T> {

    void add(T t);

    void addAll(List<T> list);

    T get(Marker2 query) throws QueryException;

    void getAsync(Marker2 query, ResultCallback2<T> callback);

    List<T> getAll(Marker2 query) throws QueryException;

    void remove(T t);

    int size();
}
