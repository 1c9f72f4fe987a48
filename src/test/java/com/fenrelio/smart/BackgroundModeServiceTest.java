package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The background-mode foreground service, started and stopped the way the SDK does it
 * (SdkController.startBackgroundService), following the SDK's positioning engine.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundModeServiceTest {

    @Rule public final SdkTestRule sdk = new SdkTestRule();

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = (Application) sdk.context();
        notifications = app.getSystemService(NotificationManager.class);
    }

    /** The intent the SDK sent with startService, run on a new service the way the system would. */
    private ServiceController<BackgroundModeService> runSent(ServiceController<BackgroundModeService> service) {
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundModeService.class.getName(), sent.getComponent().getClassName());
        if (service == null) {
            return Robolectric.buildService(BackgroundModeService.class, sent).create().startCommand(0, 1);
        }
        return service.withIntent(sent).startCommand(0, 2);
    }

    private static Intent start(boolean testMode) {
        Bundle extras = new Bundle();
        extras.putBoolean(BackgroundModeService.EXTRAS_TEST_MODE, testMode);
        return new Intent(BackgroundModeService.REQUEST_START).putExtra(BackgroundModeService.ARGUMENT_EXTRAS, extras);
    }

    private static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    /** A Fenrelio location from the engine; the first one a new service's listener gets passes at once. */
    private static void locate() {
        engine().onLocationChanged(new MapLocation("Fenrelio"));
    }

    /**
     * The next location, past the listener's throttle (1000 ms fastest interval less 300 ms slack,
     * on the wall clock).
     */
    private static void locateAgain() throws InterruptedException {
        Thread.sleep(750);
        locate();
    }

    private static PositioningManager engine() {
        return (PositioningManager) SdkController.getSecondaryEngine();
    }

    @Test
    public void startedByTheSdkRunsInForegroundCountsEngineLocationsAndStops() throws Exception {
        assertEquals(5, sdk.startSdk());
        SdkConfig testMode = sdk.defaultConfig().setOfflineMode(true).build();

        while (shadowOf(app).getNextStartedService() != null) {
            // services the start itself may have started
        }
        SdkController.startBackgroundService(app, testMode, true);
        ServiceController<BackgroundModeService> service = runSent(null);
        assertEquals(BackgroundModeService.REQUEST_START, service.getIntent().getAction());
        assertEquals(10001, shadowOf(service.get()).getLastForegroundNotificationId());
        assertNotNull(notifications.getNotificationChannel("background_mode_service"));
        Notification started = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("NaN", text(started));
        assertEquals("Last: NaN", title(started));

        locate();
        Notification counted = shadowOf(notifications).getNotification(10001);
        assertEquals("b=0, s=1, r=100.0%", text(counted));
        assertNotEquals("Last: NaN", title(counted));

        // an update request leaves it running and counting
        service.withIntent(new Intent(BackgroundModeService.REQUEST_UPDATE)).startCommand(0, 2);
        locateAgain();
        assertEquals("b=0, s=2, r=100.0%", text(shadowOf(notifications).getNotification(10001)));

        SdkController.startBackgroundService(app, testMode, false);
        runSent(service);
        assertEquals(BackgroundModeService.REQUEST_STOP, service.getIntent().getAction());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        locateAgain();
        assertEquals("no longer follows the engine", "b=0, s=2, r=100.0%", text(shadowOf(notifications).getNotification(10001)));
        service.destroy();
    }

    @Test
    public void engineStopsCountAsBogusInTestModeAndOutsideTestModeTheTextsStayFixed() throws Exception {
        assertEquals(5, sdk.startSdk());
        ServiceController<BackgroundModeService> test = Robolectric.buildService(BackgroundModeService.class, start(true))
                .create().startCommand(0, 1);
        locate();
        engine().onStop();
        locateAgain();
        assertEquals("b=1, s=2, r=66.7%", text(shadowOf(notifications).getNotification(10001)));
        test.withIntent(new Intent(BackgroundModeService.REQUEST_STOP)).startCommand(0, 2).destroy();

        ServiceController<BackgroundModeService> plain = Robolectric.buildService(BackgroundModeService.class, start(false))
                .create().startCommand(0, 1);
        locate();
        Notification notification = shadowOf(notifications).getNotification(10001);
        assertEquals(app.getString(R.string.sp_notification_content_title), title(notification));
        assertEquals(app.getString(R.string.sp_notification_content_text), text(notification));
        plain.destroy();
    }

    @Test
    public void notificationStopActionStopsTheServiceThroughItsReceiver() throws Exception {
        ServiceController<BackgroundModeService> service = Robolectric.buildService(BackgroundModeService.class, start(false))
                .create().startCommand(0, 1);
        Notification.Action stop = shadowOf(service.get()).getLastForegroundNotification().actions[0];
        assertEquals(app.getString(R.string.sp_stop), stop.title.toString());

        stop.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        runSent(service);
        assertEquals(BackgroundModeService.REQUEST_STOP, service.getIntent().getAction());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }
}
