/*
 * Runs a foreground service that keeps a listener registered on the secondary engine from
 * SdkController while background mode is active. REQUEST_START creates the notification channel on
 * Android O and later, reads the test-mode flag, starts in the foreground and adds the listener.
 * REQUEST_STOP removes the listener and stops the service. In test mode, the listener counts stops
 * as bogus and locations as successful, and it rebuilds the notification to show those counts, the
 * success ratio and the time of the last location. The notification's stop action goes through
 * NotificationActionReceiver, which sends REQUEST_STOP back to the service.
 */
package com.fenrelio.smart;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class BackgroundModeService extends Service {

    /**
     * Intent actions accepted by onStartCommand, plus the Bundle extra key and the test-mode flag
     * key read from it.
     */
    public static final String
            REQUEST_START = "com.fenrelio.sdk.location.REQUEST_START",
            REQUEST_UPDATE = "com.fenrelio.sdk.location.REQUEST_UPDATE",
            REQUEST_STOP = "com.fenrelio.sdk.location.REQUEST_STOP",
            ARGUMENT_EXTRAS = "com.fenrelio.sdk.location.ARGUMENT_EXTRAS",
            EXTRAS_TEST_MODE = "com.fenrelio.sdk.location.EXTRAS_TASK";
    private static final String NOTIFICATION_CHANNEL_ID = "background_mode_service";
    /**
     * The same id is used by startForeground and updateNotifications, so updates replace the
     * foreground notification rather than adding another.
     */
    private static final int NOTIFICATION_ID = 10001;

    /**
     * The counters and debug fields change only while testModeEnabled is true.
     */
    private int successfulLocations = 0;
    private int bogusLocations = 0;
    private boolean testModeEnabled = false;
    private long testTimestamp = 0;
    private static final String LOG_TAG = "[BCKGRND]";
    private String debugString = null;

    private void checkTestMode(final Intent intent) {
        // Without the extras bundle, the previous test-mode value is kept (false at creation).
        if (intent.hasExtra(ARGUMENT_EXTRAS)) {
            final Bundle bundle = intent.getBundleExtra(ARGUMENT_EXTRAS);
            testModeEnabled = bundle.getBoolean(EXTRAS_TEST_MODE, false);
        }
    }

    private Notification.Action createAction() {
        final Intent intent = new Intent(this, NotificationActionReceiver.class);
        intent.setAction(NotificationActionReceiver.ACTION_STOP);
        final PendingIntent intentAction;
        // From Android M the stop intent is immutable. Request code 0 with the same intent returns
        // the same PendingIntent on each rebuild.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intentAction = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            intentAction = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Icon id 0 gives the action a text label only.
        return new Notification.Action.Builder(0, getString(R.string.sp_stop), intentAction).build();
    }

    @Deprecated
    private NotificationCompat.Action createActionCompat() {
        final Intent intent = new Intent(this, NotificationActionReceiver.class);
        intent.setAction(NotificationActionReceiver.ACTION_STOP);
        final PendingIntent intentAction = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action.Builder(0, getString(R.string.sp_stop), intentAction).build();
    }

    private String createContentText() {
        // In test mode, "NaN" is shown until the first location has produced a debug string.
        if (testModeEnabled) {
            return debugString == null ? "NaN" : debugString;
        } else {
            return getText(R.string.sp_notification_content_text).toString();
        }
    }

    private String createContentTitle() {
        if (testModeEnabled) {
            // The title falls back to "Last: NaN" while testTimestamp is still 0, meaning no
            // location has arrived yet.
            return testTimestamp == 0 ? "Last: NaN" : "Last: " + SdkUtils.formatTime(testTimestamp);
        } else {
            return getText(R.string.sp_notification_content_title).toString();
        }
    }

    /**
     * Creates a Notification.
     *
     * @return The Notification.
     */
    private Notification createNotification() {
        // This is an ongoing notification because we are running a foreground service.
        return new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(createContentTitle())
                .setContentText(createContentText())
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setColor(getColor(R.color.notification_icon))
                .setColorized(isColorized())
                .addAction(createAction())
                .setOngoing(true)
                .build();
    }

    private void createNotificationAndStartInForeground() {
        Logger.write(LOG_TAG, "Background Mode started");
        // createNotification uses the channel-based builder, which exists only on Android O and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, createNotification());
        } else {
            startForeground(NOTIFICATION_ID, createNotificationCompat());
        }
    }

    private static void createNotificationChannel(final Context context) {
        NotificationChannel notificationChannel =
                new NotificationChannel(
                        NOTIFICATION_CHANNEL_ID,
                        "Fenrelio",
                        NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setDescription("Indoor Positioning Background Service");
        // A null sound makes notifications on this channel silent.
        notificationChannel.setSound(null, null);
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Creates a Notification.
     *
     * @return The Notification.
     */
    @Deprecated
    private Notification createNotificationCompat() {
        return new NotificationCompat.Builder(this)
                .setContentTitle(createContentTitle())
                .setContentText(createContentText())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setColor(getResources().getColor(R.color.notification_icon))
                .setColorized(isColorized())
                .addAction(createActionCompat())
                .setOngoing(true)
                .build();
    }

    private double getSuccessRatio() {
        // Only called after successfulLocations has been incremented, so the denominator is at
        // least 1. With 3 bogus and 9 successful locations this gives 0.75.
        return ((double) successfulLocations / (successfulLocations + bogusLocations));
    }

    private String getSuccessRatioString() {
        // Formats the percentage to one decimal, for example 0.75 becomes "75.0", using the
        // default locale's decimal separator.
        return String.format("%.1f", getSuccessRatio() * 100d);
    }

    private void shutdown() {
        // The listener is removed before stopping; onDestroy removes it again, which covers stops
        // that bypass this method.
        SdkController.getSecondaryEngine().removeListener(locationListener);
        stopSelf();
    }

    private void update(final Intent intent) {
        if (intent.hasExtra(ARGUMENT_EXTRAS)) {
            final Bundle bundle = intent.getBundleExtra(ARGUMENT_EXTRAS);
        }
    }

    private void updateNotifications() {
        // Rebuilding with current counters and re-posting under NOTIFICATION_ID refreshes the text
        // of the running foreground notification.
        final NotificationManager mgr = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mgr.notify(NOTIFICATION_ID, createNotification());
        } else {
            mgr.notify(NOTIFICATION_ID, createNotificationCompat());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean isColorized() {
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, starts nothing and just keeps the service sticky.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(REQUEST_START)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The channel must exist before startForeground posts a notification on
                        // it.
                        createNotificationChannel(this);
                    }
                    checkTestMode(intent);
                    createNotificationAndStartInForeground();
                    SdkController.getSecondaryEngine().addListener(locationListener);
                } else if (action.equals(REQUEST_UPDATE)) {
                    update(intent);
                } else if (action.equals(REQUEST_STOP)) {
                    shutdown();
                    // START_NOT_STICKY keeps the system from restarting a service that was stopped
                    // on request.
                    return START_NOT_STICKY;
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    private final LocationCallback locationListener = new LocationCallback() {

        @Override
        public void onStop() {
            if (testModeEnabled) {
                // Each onStop in test mode counts as one bogus location.
                bogusLocations++;
            }
        }

        @Override
        public void onLocationChanged(SteerLocation location) {
            if (testModeEnabled) {
                successfulLocations++;
                // Produces text such as "b=3, s=9, r=75.0%", which becomes both the log heartbeat
                // and the notification text.
                debugString = "b=" + bogusLocations + ", s=" + successfulLocations + ", r=" + getSuccessRatioString() + "%";
                Logger.write(LOG_TAG, "heartbeat:" + debugString);
                testTimestamp = System.currentTimeMillis();
                updateNotifications();
            }
        }
    };

    @Override
    public void onDestroy() {
        Logger.write(LOG_TAG, "Shutting down Background Mode");
        SdkController.getSecondaryEngine().removeListener(locationListener);
        super.onDestroy();
    }

    // a BroadcastReceiver which receives notification action events.
    public static class NotificationActionReceiver extends BroadcastReceiver {

        private final static String ACTION_STOP = "com.fenrelio.sdk.location.ACTION_STOP";

        @Override
        public void onReceive(Context context, Intent intent) {
            // The stop is routed through the service as REQUEST_STOP, so shutdown removes the
            // engine listener before the service stops.
            if (intent.getAction().compareTo(ACTION_STOP) == 0) {
                Intent service = new Intent(context, BackgroundModeService.class);
                service.setAction(BackgroundModeService.REQUEST_STOP);
                context.startService(service);
            }
        }
    }
}
