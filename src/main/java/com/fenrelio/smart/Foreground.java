/*
 * Tracks whether the app as a whole is in the foreground by listening to every activity's pause
 * and resume events and telling registered listeners about each switch. A pause does not mean
 * background at once: it schedules a check on the main thread 500 ms later, and a resume before
 * then cancels that check, so moving between activities fires no events. The resumed and paused
 * flags carry the state between the callbacks and the delayed check. The single instance is
 * registered with the Application on the first get call, and getInstance works only after that.
 */
package com.fenrelio.smart;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Deprecated class Foreground implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = "com.fenrelio.smart.Foreground";

    @Deprecated
    static interface Listener {
        default void onBecameForeground(){
            ;
        };

        default void onBecameBackground(){
            ;
        };
    }

    /**
     * Starts false so that the very first onActivityResumed reports a switch to the foreground.
     */
    private boolean resumed = false;
    private boolean paused = true;

    private Handler handler    = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets a listener be added or removed while a notification loop is running,
     * without a ConcurrentModificationException.
     */
    private List<Listener> listeners = new CopyOnWriteArrayList<>();
    private Runnable backgroundRunnable;

    public static Foreground get(Context context) {
        if (context instanceof Activity) {
            return register(((Activity)context).getApplication());
        } else if (context instanceof Application) {
            return register((Application)context);
        }
        throw new IllegalArgumentException();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) { listeners.remove(listener); }

    public void clearListeners() {
        listeners.clear();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;

        // Cancels any earlier pending check, so only the latest pause has a check waiting.
        if(backgroundRunnable != null) {
            handler.removeCallbacks(backgroundRunnable);
        }

        // The lambda is stored in the field as it is posted, so a later pause or resume can cancel
        // exactly this check.
        handler.postDelayed(
            backgroundRunnable = () -> {
                // Example: activity A pauses and activity B resumes 200 ms later. The resume
                // cancels this check and resumed stays true, so neither event fires.
                if (resumed && paused) {
                    resumed = false;
                    Logger.write("[  APP  ]", "enter Background");

                    for (Listener l : listeners) {
                        try {
                            l.onBecameBackground();
                        } catch (Exception exc) {
                            Logger.logException(exc);
                        }
                    }
                }
            }, 500);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        // True only before the first resume or after a background check has run.
        boolean wasBackground = !resumed;
        resumed = true;

        if(backgroundRunnable != null) {
            handler.removeCallbacks(backgroundRunnable);
        }

        if (wasBackground) {
            Logger.write("[  APP  ]", "enter Foreground");

            // A listener that throws is logged, and the remaining listeners are still called.
            for (Listener l : listeners) {
                try {
                    l.onBecameForeground();
                } catch (Exception exc) {
                    Logger.logException(exc);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    private static Foreground instance;

    /**
     * Registers the callbacks only once; later calls with any Application return the same
     * instance.
     */
    private static Foreground register(Application application) {
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /**
     * Throws until get has been called once with an Activity or Application context.
     */
    public static Foreground getInstance() {
        if (instance == null)
            throw new IllegalStateException(
                "Foreground is not initialised - invoke " +
                    "at least once with parameterised init/get");

        return instance;
    }
}
