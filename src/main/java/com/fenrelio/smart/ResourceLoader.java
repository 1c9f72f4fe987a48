/*
 * Reads text, JSON objects, JSON arrays and bytes from files, raw resources and assets. Static
 * helpers work synchronously, and LoadTask runs them on the AsyncTask thread pool, delivering the
 * outcome to a Callback2 in onPostExecute. An integer mode chooses which reader a task uses. Most
 * readers turn failures into empty JSON or partial text instead of throwing.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ResourceLoader {

    /**
     * Modes: 0 is a file JSON array, 1 a file JSON object, 2 file text, 3 a raw-resource JSON
     * array and 4 a raw-resource JSON object. File tasks have a null context, resource tasks have
     * a null file, and index holds the resource id.
     */
    private static class LoadTask extends AsyncTask<Void, Void, Object> {
        private final Callback2 callback;
        private final Context context;
        private final File file;
        private final int index;
        private final int mode;

        private LoadTask(File file, int mode, Callback2 callback) {
            this.context = null;
            this.file = file;
            this.mode = mode;
            this.callback = callback;
            this.index = 0;
        }

        private LoadTask(Context context, int resId, int mode, Callback2 callback) {
            this.context = context;
            this.file = null;
            this.mode = mode;
            this.callback = callback;
            this.index = resId;
        }

        @Override
        protected Object doInBackground(Void... params) {
            // Exceptions are returned as the result instead of thrown so onPostExecute can route
            // them; mode 0 needs no try because readJsonArray catches everything itself.
            if (this.mode == 0) {
                return ResourceLoader.readJsonArray(this.file);
            }
            if (this.mode == 1) {
                try {
                    return ResourceLoader.readJsonObject(this.file);
                } catch (Exception e) {
                    return e;
                }
            } else if (this.mode == 2) {
                try {
                    return ResourceLoader.readFileText(this.file);
                } catch (Exception e2) {
                    return e2;
                }
            } else if (this.mode == 3) {
                try {
                    return ResourceLoader.readRawJsonArray(this.context, this.index);
                } catch (Exception e3) {
                    return e3;
                }
            } else if (this.mode != 4) {
                // Any other mode logs a warning and yields null, which is then passed to onResult.
                Logger.logWarning("Unsupported task: " + this.mode);
                return null;
            } else {
                try {
                    return ResourceLoader.readRawJsonObject(this.context, this.index);
                } catch (Exception e4) {
                    return e4;
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // A result that is an Exception goes to onError, and anything else goes to onResult.
            // Because the callback field is raw, the result is passed unchecked against the
            // callback's type parameter.
            if (this.callback != null) {
                if (result instanceof Exception) {
                    this.callback.onError((Exception) result);
                } else {
                    this.callback.onResult(result);
                }
            }
        }
    }

    /**
     * onError defaults to doing nothing, so callers may implement only onResult.
     */
    interface Callback2<T> {
        default void onError(Exception error) {
        }

        void onResult(T t);
    }

    public static void loadJsonArrayAsync(File file, ResourceLoader.Callback2<JSONArray> callback) {
        new LoadTask(file, 0, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public static void loadTextAsync(File file, ResourceLoader.Callback2<String> callback) {
        new LoadTask(file, 2, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public static void loadRawJsonArrayAsync(Context context, int resId, ResourceLoader.Callback2<JSONArray> callback) {
        new LoadTask(context, resId, 3, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public static void loadRawJsonObjectAsync(Context context, int resId, ResourceLoader.Callback2<JSONObject> callback) {
        new LoadTask(context, resId, 4, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Any failure, such as a missing file or invalid JSON, yields an empty JSONObject, so callers
     * cannot tell an empty file from a failed read.
     */
    public static JSONObject readJsonObject(File file) {
        JSONObject json;
        try {
            json = new JSONObject(readFileText(file));
        } catch (Exception e) {
            json = new JSONObject();
        }
        return json;
    }

    public static String readFileText(File file) throws Exception {
        FileInputStream fis = new FileInputStream(file);
        String text = readStream(fis);
        fis.close();
        return text;
    }

    /**
     * Decodes with the platform default charset and ends every line with "\n"; for example,
     * "a\r\nb" becomes "a\nb\n".
     */
    private static String readStream(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    public static JSONArray readJsonArray(File file) {
        JSONArray json;
        try {
            json = new JSONArray(readFileText(file));
        } catch (Exception e) {
            json = new JSONArray();
        }
        return json;
    }

    /**
     * Decodes as UTF-8 and joins lines without separators; for example, lines "{" and "\"a\":1}"
     * become "{\"a\":1}". Read errors are printed and the text read so far is returned.
     */
    private static String readRawResource(Context context, int resId) {
        InputStream in = context.getResources().openRawResource(resId);
        Writer writer = new StringWriter();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                writer.write(line);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
        return writer.toString();
    }

    /**
     * A JSON parse error is logged and an empty object is returned; readRawJsonArray does the same
     * with an empty array.
     */
    public static JSONObject readRawJsonObject(Context context, int resId) {
        try {
            return new JSONObject(readRawResource(context, resId));
        } catch (JSONException e) {
            Logger.logException(e);
            return new JSONObject();
        }
    }

    public static JSONArray readRawJsonArray(Context context, int resId) {
        try {
            return new JSONArray(readRawResource(context, resId));
        } catch (JSONException e) {
            Logger.logException(e);
            return new JSONArray();
        }
    }

    /**
     * Joins lines with "\n", with no leading or trailing break; for example, lines "a" and "b"
     * give "a\nb". If opening fails the result is "", and an empty asset yields null because the
     * first readLine returns null.
     */
    public static String readAssetText(AssetManager assetManager, String assetFilePath) {
        InputStream ims = null;
        BufferedReader reader = null;
        String string = "";
        try {
            ims = assetManager.open(assetFilePath);
            reader = new BufferedReader(new InputStreamReader(ims));
            string = reader.readLine();
            while (true) {
                String tmp = reader.readLine();
                if (tmp == null) {
                    break;
                }
                string = string + "\n" + tmp;
            }
        } catch (final Exception e3) {
            e3.printStackTrace();
        } finally {
            if (ims != null) {
                try {
                    ims.close();
                } catch (final IOException ignored) {}
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException ignored) {}
            }
        }
        return string;
    }

    /**
     * Copies the file in 1024-byte chunks; the stream is closed in finally, and any IOException
     * propagates to the caller.
     */
    public static byte[] readFileBytes(File file) throws IOException {
	    byte[] result;
	    FileInputStream in = null;
	    try {
		    ByteArrayOutputStream out = new ByteArrayOutputStream();
		    in = new FileInputStream(file);
		    byte[] buffer = new byte[1024];
		    while (true) {
			    int len = in.read(buffer);
			    if (-1 != len) {
				    out.write(buffer, 0, len);
			    } else {
				    out.flush();
				    result = out.toByteArray();
				    return result;
			    }
		    }
	    } finally {
		    if (in != null) {
			    in.close();
		    }
	    }
    }

    /**
     * Unlike the raw-resource readers, this method throws JSONException on malformed text instead
     * of returning an empty object.
     */
    public static JSONObject readAssetJsonObject(AssetManager aman, String filename) throws JSONException {
        return new JSONObject(readAssetText(aman, filename));
    }

    /**
     * An asset exists if it can be opened, and the opened stream is closed at once.
     */
    public static boolean assetExists(Context context, String filePath) {
        AssetManager assetManager = context.getAssets();
        InputStream ims;
        try {
            ims = assetManager.open(filePath);
        } catch (IOException ex) {
            return false;
        }
        if (ims != null) {
            try {
                ims.close();
            } catch (IOException e) {}
            return true;
        }
        return false;
    }
}
