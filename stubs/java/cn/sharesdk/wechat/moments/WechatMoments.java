// Stand-in for the ShareSDK platform cn.sharesdk.wechat.moments.WechatMoments
// (ShareSDK is not served by any registry).
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

/**
 * WeChat moments.
 */
public class WechatMoments extends Platform {

    public static final String NAME = "WechatMoments";

    public WechatMoments() {
        super(NAME);
    }

    /**
     * A moments post.
     */
    public static class ShareParams extends Platform.ShareParams {
    }
}
