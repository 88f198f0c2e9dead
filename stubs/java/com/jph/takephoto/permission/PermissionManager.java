// Stand-in for the take-photo library class com.jph.takephoto.permission.PermissionManager (the
// library is not served by any registry).
package com.jph.takephoto.permission;

import android.app.Activity;

import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.model.InvokeParam;
import com.jph.takephoto.model.TContextWrap;

import java.lang.reflect.Method;

/**
 * Runtime permissions for TakePhoto calls. None of the calls the app makes on TakePhoto (its
 * lifecycle calls) needs a permission, so no permission is ever requested and no call waits.
 */
public class PermissionManager {

    private PermissionManager() {
    }

    /**
     * State of the permissions a call needs.
     */
    public enum TPermissionType {
        /** The call needs no permission and runs now. */
        NOT_NEED,
        /** The call waits for the user's answer to a permission request. */
        WAIT
    }

    public static TPermissionType checkPermission(TContextWrap contextWrap, Method method) {
        return TPermissionType.NOT_NEED;
    }

    /** A permission answer; none belongs to a request of TakePhoto's. */
    public static TPermissionType onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        return TPermissionType.NOT_NEED;
    }

    /** Resumes a call that waited for permission; no call ever waits here. */
    public static void handlePermissionsResult(Activity activity, TPermissionType type,
            InvokeParam invokeParam, TakePhoto.TakeResultListener listener) {
    }
}
