/*
 * Read-only Repository of File that answers only DownloadRequest queries, by handing them to a
 * CachedFileLoader: synchronously through get and asynchronously through getAsync. Every mutating
 * method, getAll and size throw UnsupportedOperationException, so callers can use only the two
 * lookup paths.
 */
package com.fenrelio.smart;

import java.io.File;
import java.util.List;

class FileQueryStore implements Repository<File> {
    private final CachedFileLoader loader;

    FileQueryStore(CachedFileLoader loader) {
        this.loader = loader;
    }

    @Override
    public void remove(File file) {
        throw new UnsupportedOperationException();
    }

    @Override
    public File get(Marker2 query) throws QueryException {
        if (query instanceof DownloadRequest) {
            return loader.loadFile((DownloadRequest)query);
        }
        // Any other Marker2 type fails with error code 102, and so does null, because instanceof
        // is false for null.
        throw new QueryException(102, "Unsupported Specification: " + query);
    }

    @Override
    public List<File> getAll(Marker2 query) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void add(File file) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addAll(List<File> list) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void getAsync(final Marker2 query, final ResultCallback2<File> callback) {
        if (query instanceof DownloadRequest) {
            // The loader's callback is adapted to ResultCallback2: success reports the caller's
            // original query object, while errors report the DownloadRequest that the loader
            // passes back.
            loader.loadAsync((DownloadRequest) query, new CachedFileLoader.FileLoadCallback() {
                @Override
                public void onSuccess(File file) {
                    callback.onSuccess(query, file);
                }

                @Override
                public void onError(DownloadRequest request, QueryException e) {
                    callback.onError(request, e);
                }
            });
        } else {
            // An unsupported query is reported through the callback rather than thrown, with the
            // same code 102 as the synchronous path.
            callback.onError(query, new QueryException(102, "Unsupported Specification: " + query));
        }
    }

    @Override
    public int size() {
        throw new UnsupportedOperationException();
    }
}
