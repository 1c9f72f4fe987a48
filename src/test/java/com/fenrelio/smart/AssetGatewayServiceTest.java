package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import backend.BackendServer;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * The asset-tag gateway scans for tags named "SAB", reads one characteristic of each over GATT
 * and posts it to the configured URL. Bluetooth, the tag's GATT server and the service binding are
 * Robolectric's shadows; the upload goes to the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetGatewayServiceTest {

    private static final String TAG_ADDRESS = "AA:BB:CC:DD:EE:01";
    private static final UUID SERVICE = UUID.fromString("669a9001-0008-968f-e311-6050400907b3");
    private static final UUID CHARACTERISTIC = UUID.fromString("669a9040-0008-968f-e311-6050400907b3");

    @Rule public final SdkTestRule sdk = new SdkTestRule();

    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * An advertisement as the gateway reads it: the status digit is hex character 17 (low nibble of
     * byte 8), the id hex characters 22..33 (bytes 11..16); it also lists the Eddystone service the
     * scanner filters on.
     */
    static byte[] advertisement(int status, byte[] id) {
        byte[] bytes = {
            0x08, (byte) 0xFF, 0x59, 0x00, 0x01, 0x02, 0x03, 0x04, (byte) status,
            0x07, 0x16, id[0], id[1], id[2], id[3], id[4], id[5],
            0x03, 0x03, (byte) 0xAA, (byte) 0xFE};
        return bytes;
    }

    private static final byte[] ID = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB};

    private BluetoothDevice tag(int status) {
        BluetoothDevice device = adapter.getRemoteDevice(TAG_ADDRESS);
        shadowOf(device).setName("SAB");
        ScanRecord record = ScanRecord.parseFromBytes(advertisement(status, ID));
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(device, record, -60, 1L));
        return device;
    }

    private static ServiceController<AssetGatewayService> startGateway() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), AssetGatewayService.class)
                .setAction("START_GATEWAY_SERVICE");
        return Robolectric.buildService(AssetGatewayService.class, start).create().startCommand(0, 1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean scanning() {
        return !shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty();
    }

    @Test
    public void scannedTagIsReadOverGattAndPostedWithIdStatusAndData() throws Exception {
        shadowOf(app).grantPermissions(PermissionChecker2.getRequiredPermissions());
        assertEquals(5, sdk.startSdk());
        BackendServer backend = sdk.backend();
        // the tag's GATT server: one readable characteristic
        BluetoothDevice device = tag(2);
        android.bluetooth.BluetoothGattService gattService =
                new android.bluetooth.BluetoothGattService(SERVICE, android.bluetooth.BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(new byte[] {0x0C, (byte) 0xA2, 0x3F});
        gattService.addCharacteristic(characteristic);
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(gattService));
        // the system binds the gateway to its GATT service
        ServiceController<BluetoothGattService> gattController = Robolectric.buildService(BluetoothGattService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothGattService.class),
                gattController.get().onBind(new Intent()));

        ServiceController<AssetGatewayService> gateway = startGateway();
        assertEquals(2, shadowOf(gateway.get()).getLastForegroundNotificationId());
        assertFalse("scan stops while a tag is read", scanning());
        idle();
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(TAG_ADDRESS);
        idle();

        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        gattController.unbind();
        idle();
        assertTrue("gatt closed", shadowOf(gatt).isClosed());
        assertTrue("scan resumes", scanning());
        assertEquals("the tag just read is not connected again", 1, shadowOf(device).getBluetoothGatts().size());

        sdk.idleUntil("the tag's post", () -> !backend.getAssetPosts().isEmpty());
        assertEquals(1, backend.getAssetPosts().size());
        BackendServer.Posted posted = backend.getAssetPosts().get(0);
        assertEquals(SdkConfig.getInstance().getBundleUri().getPath(), posted.path);
        assertEquals("YOUR_GATEWAY_TOKEN", posted.header("Authorization"));
        JSONObject body = new JSONObject(posted.body);
        assertEquals("0123456789ab", body.getString("id"));
        assertEquals("moving", body.getString("status"));
        assertEquals("0CA23F", body.getString("raw_data"));
        gateway.destroy();
    }

    @Test
    public void advertisementGivesStatusFromDigit17AndLowerCaseIdFromDigits22To33() throws Exception {
        Method parse = AssetGatewayService.class.getDeclaredMethod("parseBytes", String.class, byte[].class);
        parse.setAccessible(true);
        AssetGatewayService service = new AssetGatewayService();
        String[] statuses = {"power_off", "still", "moving", "booted"};
        for (int status = 0; status < statuses.length; status++) {
            JSONObject tag = (JSONObject) parse.invoke(service, TAG_ADDRESS, advertisement(status, ID));
            assertEquals(statuses[status], tag.getString("status"));
            assertEquals("0123456789ab", tag.getString("id"));
            assertEquals(TAG_ADDRESS, tag.getString("address"));
        }
        JSONObject unknown = (JSONObject) parse.invoke(service, TAG_ADDRESS, advertisement(7, ID));
        assertFalse(unknown.has("status"));
    }

    @Test
    public void poweredOffTagIsNotConnected() {
        shadowOf(app).grantPermissions(PermissionChecker2.getRequiredPermissions());
        BluetoothDevice device = tag(0);
        ServiceController<AssetGatewayService> gateway = startGateway();
        idle();
        assertTrue(scanning());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
        gateway.destroy();
    }

    @Test
    public void tagWithoutTheDataServiceIsNotRead() throws Exception {
        shadowOf(app).grantPermissions(PermissionChecker2.getRequiredPermissions());
        BluetoothDevice device = tag(2);
        // its GATT server holds only the Generic Access service
        android.bluetooth.BluetoothGattService genericAccess = new android.bluetooth.BluetoothGattService(
                UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"), android.bluetooth.BluetoothGattService.SERVICE_TYPE_PRIMARY);
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(genericAccess));
        ServiceController<BluetoothGattService> gattController = Robolectric.buildService(BluetoothGattService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothGattService.class),
                gattController.get().onBind(new Intent()));
        ServiceController<AssetGatewayService> gateway = startGateway();
        idle();
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(TAG_ADDRESS);
        idle();
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .noneMatch(i -> BluetoothGattService.ACTION_DATA_AVAILABLE.equals(i.getAction())));
        gateway.destroy();
    }

    @Test
    public void missingPermissionsShowTheNotificationThatOpensPermissionActivityAndScanStartsOnceGranted() {
        ServiceController<AssetGatewayService> gateway = startGateway();
        assertFalse("no scan without permissions", scanning());
        Notification notification = shadowOf(gateway.get()).getLastForegroundNotification();
        assertEquals(2, shadowOf(gateway.get()).getLastForegroundNotificationId());
        assertEquals("Needs permission to use device's location.",
                notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, notification.actions.length);
        assertEquals("GIVE PERMISSION", notification.actions[0].title.toString());

        Intent permissionIntent = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(PermissionActivity.class.getName(), permissionIntent.getComponent().getClassName());
        assertEquals(Arrays.asList(PermissionChecker2.getRequiredPermissions()),
                Arrays.asList(permissionIntent.getStringArrayExtra("com.fenrelio.sdk.EXTRAS_MISSING_PERMISSIONS")));

        // the user grants them in PermissionActivity, which tells the gateway
        ActivityController<PermissionActivity> activity = Robolectric.buildActivity(PermissionActivity.class, permissionIntent).create();
        String[] requested = shadowOf(activity.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(PermissionChecker2.getRequiredPermissions()), Arrays.asList(requested));
        shadowOf(app).grantPermissions(requested);
        activity.get().onRequestPermissionsResult(1, requested, new int[requested.length]);
        idle();

        assertTrue(activity.get().isFinishing());
        assertTrue("scan starts once granted", scanning());
        Notification updated = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
        assertEquals("Service running.", updated.extras.getString(Notification.EXTRA_TEXT));
        assertNull(updated.actions);
        gateway.destroy();
    }

    @Test
    public void scanFollowsBluetoothAndStopRequestEndsTheService() {
        shadowOf(app).grantPermissions(PermissionChecker2.getRequiredPermissions());
        shadowOf(adapter).setEnabled(false);
        ServiceController<AssetGatewayService> gateway = startGateway();
        assertFalse(scanning());

        shadowOf(adapter).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertTrue(scanning());

        gateway.withIntent(new Intent(app, AssetGatewayService.class).setAction("STOP_GATEWAY_SERVICE")).startCommand(0, 2);
        assertTrue(shadowOf(gateway.get()).isStoppedBySelf());
        gateway.destroy();
        assertFalse(scanning());
        assertNotNull(gateway.get());
    }

    @Test
    public void stopRequestWhileNotStartedEndsTheService() {
        ServiceController<AssetGatewayService> gateway = Robolectric.buildService(AssetGatewayService.class,
                new Intent(app, AssetGatewayService.class).setAction("STOP_GATEWAY_SERVICE")).create().startCommand(0, 1);
        assertTrue(shadowOf(gateway.get()).isStoppedBySelf());
        gateway.destroy();
        assertFalse(scanning());
    }
}
