/*
 * Decides whether the app may go on with its required permissions. checkPermissions answers false
 * while a permission request screen is on top of one of the app's tasks. It also answers false
 * after launching PermissionActivity when PermissionChecker2 reports denied required permissions,
 * and answers true only when neither holds.
 */
package com.fenrelio.smart;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.List;

class PermissionChecker {

    public static boolean checkPermissions(Context context) {
        ActivityManager activityManager;
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
        for (ActivityManager.AppTask task : tasks) {
            // RecentTaskInfo.topActivity, read through getTaskInfo, is available only from Android
            // 6.0, so older versions skip this check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if( task.getTaskInfo().topActivity != null && task.getTaskInfo().topActivity.getClassName().contains("GrantPermissionsActivity") ) {
                    return false;
                }
            }

        }

        String[] requiredPermissions = PermissionChecker2.getDeniedRequiredPermissions(context);
        if( requiredPermissions.length > 0 ) {
            PermissionChecker.requestPermissions(context, requiredPermissions);
            return false;
        }

        return true;
    }


    private static void requestPermissions(Context context, String[] missingPermissions) {
        Intent intent =  PermissionChecker.buildRequestIntent(context, missingPermissions);
        context.startActivity(intent);
    }


    private static Intent buildRequestIntent(Context context, String[] missingPermissions) {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the given context is not an
        // Activity.
        return new Intent(context, PermissionActivity.class)
                .putExtra("com.fenrelio.sdk.EXTRAS_MISSING_PERMISSIONS", missingPermissions)
                .setAction("request_permissions")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }


}
