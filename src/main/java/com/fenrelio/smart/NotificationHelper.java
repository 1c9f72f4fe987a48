/*
 * Builds the foreground notification for the asset gateway service and can post it. Each
 * getNotification or showNotification call rebuilds the notification into the shared field. From
 * API 26 it uses the platform Notification.Builder with a channel, and below that
 * NotificationCompat. Both paths point a permission action at PermissionActivity, carrying the
 * required permissions that are denied at build time.
 */
package com.fenrelio.smart;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

class NotificationHelper {
    private final Context context;
    private final NotificationManager notificationManager;
    private Notification notification;

    NotificationHelper(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void buildNotification(boolean hasPermissions) {
        // The flag is inverted before use, so from here on true selects the permission text and
        // action. Passing false therefore yields the permission-request notification, and passing
        // true yields the running notification.
        hasPermissions = !hasPermissions;
        String content;
        int flags;
        // FLAG_IMMUTABLE exists only from API 23; older releases fall back to a one-shot intent.
        if (Build.VERSION.SDK_INT >= 23) {
            flags = PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_ONE_SHOT;
        }
        // The intent is created on every build, so the missing-permissions extra reflects what is
        // denied at that moment.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, -1863641916,
                createPermissionIntent(PermissionChecker2.getDeniedRequiredPermissions(this.context)), flags);
        if (Build.VERSION.SDK_INT >= 26) {
            if (hasPermissions) {
                content = "Needs permission to use device's location.";
            } else {
                content = "Service running.";
            }
            // On API 26 and later, the channel is created or refreshed with maximum importance
            // each time a notification is built.
            Notification.Builder builder =
                    new Notification.Builder(context, createChannel(NotificationManager.IMPORTANCE_MAX))
                            .setContentTitle("Fenrelio Asset Gateway")
                            .setContentText(content)
                            .setSmallIcon(R.drawable.ic_notification_icon)
                            .setColor(context.getColor(R.color.notification_icon))
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                            .setOngoing(true);
            if (hasPermissions) {
                builder.addAction(R.drawable.location_pointer, "GIVE PERMISSION", pendingIntent);
            }
            this.notification = builder.build();
        } else {
            // Below API 26 there are no channels, so the notification priority expresses urgency
            // instead. In the permission case, both the content intent and the action button open
            // the permission screen.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context)
                    .setContentTitle("Fenrelio Asset Gateway")
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setColor(this.context.getResources().getColor(R.color.notification_icon))
                    .setOngoing(true);
            if (hasPermissions) {
                builder.setContentIntent(pendingIntent);
                builder.setPriority(Notification.PRIORITY_HIGH);
                builder.setContentText("Needs permission to use device's location.");
                builder.addAction(R.drawable.location_pointer, "GIVE PERMISSIONS", pendingIntent);
            } else {
                builder.setPriority(Notification.PRIORITY_DEFAULT);
                builder.setContentText("Service running.");
            }
            this.notification = builder.build();
        }
    }

    Notification getNotification(boolean hasPermissions) {
        buildNotification(hasPermissions);
        return this.notification;
    }

    void showNotification(boolean hasPermissions) {
        buildNotification(hasPermissions);
        // The fixed id 2 makes each call replace the notification posted before it instead of
        // adding another.
        this.notificationManager.notify(2, this.notification);
    }

    private Intent createPermissionIntent(String[] missingPermissions) {
        return new Intent(this.context, PermissionActivity.class)
                .putExtra("com.fenrelio.sdk.EXTRAS_MISSING_PERMISSIONS", missingPermissions)
                .setAction("request_permissions")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private String createChannel(int importance) {
        // Creating a channel whose id already exists does not duplicate it. The returned id must
        // stay equal to the one given here.
        NotificationChannel channel = new NotificationChannel("asset_gateway", "Fenrelio Asset Gateway", importance);
        channel.setDescription("Asset Gateway Service. Scans asset beacons and sends data to server.");
        NotificationManager notificationManager = this.context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
        return "asset_gateway";
    }
}
