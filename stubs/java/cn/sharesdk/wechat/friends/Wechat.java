// Stand-in for the ShareSDK platform cn.sharesdk.wechat.friends.Wechat
// (ShareSDK is not served by any registry).
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

/**
 * WeChat friends.
 */
public class Wechat extends Platform {

    public static final String NAME = "Wechat";

    public Wechat() {
        super(NAME);
    }
}
