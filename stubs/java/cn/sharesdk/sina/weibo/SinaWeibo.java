// Stand-in for the ShareSDK platform cn.sharesdk.sina.weibo.SinaWeibo (ShareSDK is not served by
// any registry).
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

/**
 * Sina Weibo.
 */
public class SinaWeibo extends Platform {

    public static final String NAME = "SinaWeibo";

    public SinaWeibo() {
        super(NAME);
    }

    /**
     * A Weibo post: its text and the local path of its picture.
     */
    public static class ShareParams extends Platform.ShareParams {
        public String text;
        public String imagePath;
    }
}
