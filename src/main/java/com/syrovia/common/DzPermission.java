/*
 * Checks a runtime permission for an Activity and returns true only when it is already granted.
 * Otherwise it returns false and may show a toast naming the permission. On Android M and later it
 * also requests the permission, unless a rationale should be shown first. The int overload
 * resolves the name from a string resource.
 */
package com.syrovia.common;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.syrovia.printer.R;
import com.syrovia.view.DzResource;

public abstract class DzPermission {
    public static boolean checkPermission(Activity activity, String permission, String permissionName) {
        // Before Android M there is no runtime request, so a missing permission is only reported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (activity.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                if (!TextUtils.isEmpty(permissionName))
                    DzToast.show(DzResource.getString(R.string.DzCommon_shouldShowRequestPermissionRationale, permissionName), 1);
                return false;
            }
        } else {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // When a rationale is due, the method only shows it and does not request again.
                if (activity.shouldShowRequestPermissionRationale(permission)) {
                    if (!TextUtils.isEmpty(permissionName))
                        DzToast.show(DzResource.getString(R.string.DzCommon_shouldShowRequestPermissionRationale, permissionName), 1);
                    return false;
                }
                // The request code is the low 16 bits of the permission's hashCode, so the result
                // callback must compare against that value.
                activity.requestPermissions(new String[]{permission}, permission.hashCode() & 0xFFFF);
                if (!TextUtils.isEmpty(permissionName))
                    DzToast.show(DzResource.getString(R.string.DzCommon_requestPermissions, permissionName), 1);
                // Returns false even after requesting, because the result arrives later through
                // the Activity's permission callback.
                return false;
            }
        }
        return true;
    }

    public static boolean checkPermission(Activity activity, String permission, int permissionName) {
        // A resource id of 0 means no name, so no toast is shown.
        return checkPermission(activity, permission, permissionName == 0 ? null : DzResource.getString(permissionName));
    }

    public static boolean checkPermission(Activity activity, String permission) {
        return checkPermission(activity, permission, null);
    }
}
