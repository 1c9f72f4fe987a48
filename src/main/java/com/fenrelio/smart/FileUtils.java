/*
 * Provides static file helpers: write or append text, copy files, streams, assets and raw
 * resources, and recursively size, format or delete a file tree. Text writes go through writeFile,
 * which logs IOExceptions and returns false; copy helpers mostly pass IOExceptions to the caller.
 * writeTextAsync runs an append on AsyncTask's thread pool, and the FileWriteTask hands the
 * Boolean result to a FileCallback from onPostExecute, which AsyncTask runs on the main thread.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.format.Formatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

class FileUtils {

    /**
     * append=false truncates an existing file, and append=true writes at its end.
     * OutputStreamWriter is built without a charset, so text is encoded with the platform default.
     */
    private static boolean writeFile(final File file, final String text, final boolean append) {
        try {
            final FileOutputStream out = new FileOutputStream(file, append);
            final OutputStreamWriter writer = new OutputStreamWriter(out);
            writer.append(text);
            // Closing the writer flushes its buffered characters into the stream; without it the
            // text could be lost.
            writer.close();
            out.close();
            return true;
        } catch (final IOException e) {
            Logger.logException(e);
            return false;
        }
    }

    /**
     * Deletes depth-first, emptying a directory before deleting the directory itself, because a
     * non-empty directory cannot be deleted.
     */
    private static void deleteRecursively(final File file) {
        if (file.isDirectory()) {
            final File[] children = file.listFiles();
            for (File child : children) {
                FileUtils.deleteRecursively(child);
            }
        }
        // A failed delete is logged only if the file still exists, so a file that was already gone
        // is not reported.
        if (!file.delete() && file.exists()) {
            Logger.logError("failed to delete: " + SdkUtils.shortPath(file));
        }
    }

    /**
     * Appends the text to the file in the background.
     */
    public static void writeTextAsync(final File file, final String text,
                                      final FileCallback<Boolean> callback) {
        // Mode 0 makes the task append, so this never overwrites. THREAD_POOL_EXECUTOR lets the
        // task run alongside other AsyncTasks instead of on the serial default executor.
        new FileWriteTask(file, text, 0, callback).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static boolean appendText(final File file, final String text) {
        return writeFile(file, text, true);
    }

    /**
     * Copies in 1 KB chunks, truncating dst first; the loop stops when read returns 0 or -1 at end
     * of stream.
     */
    public static void copyFile(final File src, final File dst) throws IOException {
        final InputStream in = new FileInputStream(src);
        final OutputStream out = new FileOutputStream(dst);
        final byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    public static void copyAsset(final Context context, final String assetName) {
        // The destination is the file store entry with the same name as the asset.
        final File dst = FileServices.getFileStore().entryFile(assetName);

        final Context appContext = context.getApplicationContext();
        final AssetManager am = appContext.getAssets();
        try {
            InputStream inputStream = am.open(assetName);
            // Every exception, including a missing asset, is swallowed, so callers get no signal
            // of failure.
            copyStream(inputStream, dst);
        } catch (Exception ignore) {}
    }

    /**
     * Closes the caller's input stream as well as the output once the copy finishes.
     */
    public static void copyStream(InputStream inputStream, File dst) throws  IOException {
        final OutputStream out = new FileOutputStream(dst);
        final byte[] buf = new byte[1024];
        int len;
        while ((len = inputStream.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        out.close();
        inputStream.close();
    }

    public static String formatSize(final Context context, final long size) {
        // Produces a short, locale-aware, human-readable size string.
        return Formatter.formatShortFileSize(context, size);
    }

    public static long byteLength(final String text) {
        // Counts bytes in the platform default charset; under UTF-8, for example, "é" counts as 2.
        return text.getBytes().length;
    }

    /**
     * Write text into the file. If the file exists, it will be cleared prior to operation.
     * @param file file to write to
     * @param text text to write
     * @return true when file was written successfully; false otherwise
     */
    public static boolean writeText(final File file, final String text) {
        return writeFile(file, text, false);
    }

    /**
     * Sums file lengths over the whole tree; directories add nothing themselves, and File.length
     * gives 0 for a missing file.
     */
    public static long sizeOf(final File file) {
        long result = 0;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File child : files) {
                result += FileUtils.sizeOf(child);
            }
        } else {
            result = file.length();
        }
        return result;
    }

    public static void delete(final File file) {
        deleteRecursively(file);
    }

    public static String formatFileSize(final Context context, final File file) {
        return formatSize(context, sizeOf(file));
    }

    /**
     * An existing dst is returned without checking its content; null is returned only when the
     * copy throws.
     */
    public static File copyRawResourceIfMissing(final Context context, int resId, File dst) {
        if (!dst.exists()) {
            try {
                copyRawResources(dst.getAbsolutePath(), context, new Integer[] {resId});
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return dst;
    }

    /**
     * Concatenates every listed raw resource, in order, into one file at dst, truncating it first.
     */
    static void copyRawResources(final String dst, final Context context, final Integer[] resIds) throws IOException {
        int bufferSize = 1024 * 4;
        final OutputStream output = new FileOutputStream(dst);
        final Resources resources = context.getResources();
        byte buffer[] = new byte[bufferSize];
        for (Integer resId : resIds) {
            InputStream input = resources.openRawResource(resId);
            int read;
            while ((read = input.read(buffer)) > 0) {
                // A full buffer is written as is; a partial read is copied into an exact-size
                // array so no stale bytes are written. For example, a 5000-byte resource gives a
                // 4096-byte write, then 904 bytes through temp.
                if (bufferSize == read) {
                    output.write(buffer);
                } else {
                    byte[] temp = new byte[read];
                    System.arraycopy(buffer, 0, temp, 0, read);
                    output.write(temp);
                }
            }
            input.close();
        }
        output.flush();
        output.close();
    }

    /**
     * For writeTextAsync, onSuccess receives the Boolean write result, which is false when the
     * write failed.
     */
    interface FileCallback<T> {
        void onSuccess(T result);
        void onError(Exception e);
    }

    /**
     * onPostExecute branches on Exception, but doInBackground as shown always returns a Boolean,
     * so results reach onSuccess.
     */
    private static class FileWriteTask extends AsyncTask<Void, Void, Object> {
        private final File file;
        private final String text;
        /**
         * 0 appends and 1 overwrites; any other value is logged and reported as false.
         */
        private final int mode;
        private final FileCallback callback;

        @Override
        protected Object doInBackground(Void... voids) {
            boolean success = false;
            if (mode == 0) {
                success = appendText(file, text);
            } else if (mode == 1) {
                success = writeText(file, text);
            } else {
                Logger.logWarning("Unsupported task: " + mode);
            }
            return success;
        }

        @Override
        protected void onPostExecute(Object boolOrError) {
            // A null callback makes the write fire-and-forget.
            if (callback != null) {
                if (boolOrError instanceof Exception) {
                    callback.onError((Exception) boolOrError);
                } else {
                    callback.onSuccess(boolOrError);
                }
            }
        }

        private FileWriteTask(File file, String text, int mode, FileCallback callback) {
            this.file = file;
            this.text = text;
            this.mode = mode;
            this.callback = callback;
        }
    }
}
