// Stand-in for the ShareSDK interface cn.sharesdk.framework.PlatformActionListener (ShareSDK is not
// served by any registry).
package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * Result of a platform action such as a share.
 */
public interface PlatformActionListener {

    void onComplete(Platform platform, int action, HashMap<String, Object> result);

    void onError(Platform platform, int action, Throwable error);

    void onCancel(Platform platform, int action);
}
