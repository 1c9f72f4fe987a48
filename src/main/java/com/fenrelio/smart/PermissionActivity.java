package com.fenrelio.smart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Asks for the permissions given in EXTRAS_MISSING_PERMISSIONS and, when the user has answered,
 * sends the local broadcast BROADCAST_PERMISSIONS_RESULT and finishes.
 */
public class PermissionActivity extends Activity {

    private static final int REQUEST_PERMISSIONS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String[] permissions = intent.getStringArrayExtra("com.fenrelio.sdk.EXTRAS_MISSING_PERMISSIONS");
        // A recreated activity keeps the request that is already showing.
        if (savedInstanceState == null) {
            if ("request_permissions".equals(intent.getAction()) && permissions != null && permissions.length > 0) {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.fenrelio.sdk.BROADCAST_PERMISSIONS_RESULT"));
            finish();
        }
    }
}
