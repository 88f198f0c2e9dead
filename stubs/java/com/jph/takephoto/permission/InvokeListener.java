// Stand-in for the take-photo library interface com.jph.takephoto.permission.InvokeListener (the
// library is not served by any registry).
package com.jph.takephoto.permission;

import com.jph.takephoto.model.InvokeParam;

/**
 * Asked before each call on a bound TakePhoto whether the call may run now.
 */
public interface InvokeListener {

    PermissionManager.TPermissionType invoke(InvokeParam invokeParam);
}
