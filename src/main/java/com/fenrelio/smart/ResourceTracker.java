/*
 * Static registry that holds weak references to Describable objects and, while monitoring runs,
 * logs a health check every 60 seconds listing the objects still alive. startMonitoring clears the
 * list and schedules the first check; HealthCheckTask then reposts itself on the shared
 * main-looper handler. register and unregister do nothing unless monitoring runs, and
 * stopMonitoring cancels the loop and empties the list. Each check drops references whose objects
 * were collected.
 */
package com.fenrelio.smart;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps weak references to registered objects and, while monitoring is running,
 * periodically logs a "health check" listing the objects that are still alive.
 */
class ResourceTracker {

    interface Describable {
        String getDescription();
    }

    private static class HealthCheckTask implements Runnable {

        private void reportHealth() {
            if (!listeners.isEmpty()) {
                Logger.write("[  SYS  ]", "--- Health Check ---");
                for (Object obj : listeners) {
                    // Each entry must be a WeakReference to a Describable, as register adds them,
                    // or these casts fail; the list returned by getListeners is the live list
                    // itself.
                    WeakReference ref = (WeakReference) obj;
                    if (ref.get() != null) {
                        Logger.write("[  SYS  ]", " * " + ((Describable) ref.get()).getDescription());
                    } else {
                        Logger.write("[  SYS  ]"," * forgetting: " + ref);
                        // CopyOnWriteArrayList allows removal during this loop; iteration
                        // continues over the snapshot taken when it started.
                        listeners.remove(ref);
                    }
                }
            }
        }

        @Override public void run() {
            reportHealth();
            // Reposts itself without checking running, so only stopMonitoring or startMonitoring,
            // which remove all handler callbacks, end or restart the loop.
            handler.postDelayed(this, 60000);
        }
    }

    private static boolean running = false;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static List listeners = new CopyOnWriteArrayList();
    private static HealthCheckTask healthTask = new HealthCheckTask();

    static List getListeners() {
        return listeners;
    }

    public static void stopMonitoring() {
        running = false;
        // Clears every pending task on this shared handler, which ends the health check loop.
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    public static void startMonitoring() {
        running = true;
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(healthTask, 60000);
    }

    public static void register(Describable obj) {
        if (running) {
            listeners.add(new WeakReference(obj));
        }
    }

    public static void unregister(Describable obj) {
        if (running) {
            for (Object listener : listeners) {
                WeakReference ref = (WeakReference) listener;
                // Matches by identity and removes only the first matching reference.
                if (ref.get() == obj) {
                    listeners.remove(ref);
                    break;
                }
            }
        }
    }
}
