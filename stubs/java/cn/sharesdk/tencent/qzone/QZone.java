// Stand-in for the ShareSDK platform cn.sharesdk.tencent.qzone.QZone (ShareSDK is not served by any
// registry).
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.Platform;

/**
 * Tencent QZone.
 */
public class QZone extends Platform {

    public static final String NAME = "QZone";

    public QZone() {
        super(NAME);
    }

    /**
     * A QZone post.
     */
    public static class ShareParams extends Platform.ShareParams {
        public String title;
        public String titleUrl;
        public String text;
        public String imageUrl;
        public String comment;
        public String site;
        public String siteUrl;
    }
}
