// Stand-in for the ShareSDK class cn.sharesdk.framework.Platform (ShareSDK is not served by any
// registry). Sharing is not rebuilt: no platform client is available, and a share is answered as
// failed ("not sent") through the caller's listener.
package cn.sharesdk.framework;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

/**
 * One share platform (WeChat, QQ, Weibo ...), got from {@link ShareSDK#getPlatform}.
 */
public class Platform {

    /** Share type: plain text. */
    public static final int SHARE_TEXT = 1;

    /** Action code reported with the result of {@link #share}. */
    private static final int ACTION_SHARE = 9;

    private final String name;
    private PlatformActionListener listener;

    protected Platform(String name) {
        this.name = name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** Whether the platform's own app is installed. None is on this host. */
    public boolean isClientValid() {
        return false;
    }

    /** The error a share is answered with: the share service is not rebuilt. */
    public static final String MSG_NOT_SENT = "分享服务未开通，未发送";

    /**
     * Nothing is shared. The share is reported as failed (not sent) on the main thread once the
     * caller's current work is done, so a listener set right after share() is told as well.
     */
    public void share(ShareParams params) {
        new Handler(Looper.getMainLooper()).post(this::reportNotSent);
    }

    private void reportNotSent() {
        if (listener != null) {
            listener.onError(this, ACTION_SHARE, new IllegalStateException(MSG_NOT_SENT));
        }
    }

    /** Forgets the stored login of this platform; no login is ever stored here. */
    public void removeAccount() {
    }

    /**
     * What to share.
     */
    public static class ShareParams {
        private String title;
        private String titleUrl;
        private String text;
        private String imageUrl;
        private int shareType;
        private Bitmap imageData;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public void setImageData(Bitmap imageData) {
            this.imageData = imageData;
        }
    }
}
