package com.fenrelio.smart;

import android.animation.Animator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Process;
import android.view.View;

import org.json.JSONArray;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static helpers shared by the SDK: object descriptions for toString, hashes, time formatting,
 * parsing, arrays and a few runtime and view helpers.
 */
final class SdkUtils {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final long FADE_DURATION_MS = 300;

    private SdkUtils() {
    }

    /**
     * Gives "SimpleName@hash{a, b}" for the object's own class.
     */
    public static String describeObject(Object object, String... fields) {
        return describeWithName(object.getClass().getSimpleName(), object, fields);
    }

    /**
     * Gives "SimpleName@hash{a, b}" with the simple name of the given class, e.g. an interface the
     * object stands for.
     */
    public static String describeClass(Class<?> type, Object object, String... fields) {
        return describeWithName(type.getSimpleName(), object, fields);
    }

    public static String describeWithName(String name, Object object, String... fields) {
        StringBuilder sb = new StringBuilder(name);
        sb.append('@').append(Integer.toHexString(System.identityHashCode(object))).append('{');
        if (fields != null) {
            sb.append(join(fields, ", "));
        }
        return sb.append('}').toString();
    }

    /**
     * The file's parent folder and name, or "null".
     */
    public static String shortPath(File file) {
        if (file == null) {
            return "null";
        }
        File parent = file.getParentFile();
        return parent != null ? parent.getName() + File.separator + file.getName() : file.getName();
    }

    public static String sha1(String text) {
        return digest("SHA-1", text);
    }

    public static String sha256(String text) {
        return digest("SHA-256", text);
    }

    private static String digest(String algorithm, String text) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            return toHex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lower-case hex, two digits a byte.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * Manufacturer and model of this device, e.g. "samsung SM-G960F".
     */
    public static String getDeviceId() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static int nextId() {
        return NEXT_ID.getAndIncrement();
    }

    /**
     * Time passed since the given wall-clock time, e.g. "120 ms".
     */
    public static String formatElapsed(long startMillis) {
        return formatDuration(System.currentTimeMillis() - startMillis);
    }

    /**
     * "850 ms" below one second, "12.3 s" from one second on.
     */
    public static String formatDuration(long millis) {
        if (Math.abs(millis) < 1000) {
            return millis + " ms";
        }
        return String.format(Locale.US, "%.1f s", millis / 1000.0);
    }

    /**
     * Local time of day of a wall-clock time, "HH:mm:ss".
     */
    public static String formatTime(long timestamp) {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(timestamp));
    }

    public static int secondsToMinutes(int seconds) {
        return Math.round(seconds / 60f);
    }

    public static long parseLongOr(String text, long defaultValue) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }

    public static double parseDoubleOr(String text, double defaultValue) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }

    public static int parseIntOr(String text, int defaultValue) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }

    /**
     * Null for a null array; each element as text.
     */
    public static String[] jsonArrayToStrings(JSONArray array) {
        if (array == null) {
            return null;
        }
        String[] strings = new String[array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.optString(i);
        }
        return strings;
    }

    public static String join(String[] parts, String delimiter) {
        StringBuilder sb = new StringBuilder();
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    sb.append(delimiter);
                }
                sb.append(parts[i]);
            }
        }
        return sb.toString();
    }

    public static List<Integer> arrayToList(int[] values, Class<Integer> type) {
        List<Integer> list = new ArrayList<>(values.length);
        for (int value : values) {
            list.add(type.cast(value));
        }
        return list;
    }

    public static int[] toIntArray(List<Integer> values) {
        int[] array = new int[values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = values.get(i);
        }
        return array;
    }

    /**
     * Pairs keys and values by position, in key order; the shorter list sets the size.
     */
    public static <K, V> Map<K, V> zipToMap(List<K> keys, List<V> values) {
        Map<K, V> map = new LinkedHashMap<>();
        int size = Math.min(keys.size(), values.size());
        for (int i = 0; i < size; i++) {
            map.put(keys.get(i), values.get(i));
        }
        return map;
    }

    public static String stackTraceToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * True when JUnit is on the class path, i.e. the code runs in a unit test.
     */
    public static boolean isJUnitPresent() {
        try {
            Class.forName("org.junit.Test");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static String getCurrentProcessName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null && manager.getRunningAppProcesses() != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(info.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void fadeIn(View view, Animator.AnimatorListener listener) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(FADE_DURATION_MS).setListener(listener);
    }

    public static void fadeOut(View view, Animator.AnimatorListener listener) {
        view.animate().alpha(0f).setDuration(FADE_DURATION_MS).setListener(listener);
    }

    public static Bitmap getDrawableBitmap(Context context, int drawableId) {
        return TintedDrawableBuilder.loadBitmap(context.getResources(), drawableId);
    }

    /**
     * A mutable copy of the bitmap with every pixel of colour from set to colour to.
     */
    public static Bitmap replaceColor(Bitmap bitmap, int from, int to) {
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int width = copy.getWidth();
        int height = copy.getHeight();
        int[] pixels = new int[width * height];
        copy.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == from) {
                pixels[i] = to;
            }
        }
        copy.setPixels(pixels, 0, width, 0, 0, width, height);
        return copy;
    }
}
