// Stand-in for the ShareSDK platform cn.sharesdk.tencent.qq.QQ
// (ShareSDK is not served by any registry).
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

/**
 * Tencent QQ.
 */
public class QQ extends Platform {

    public static final String NAME = "QQ";

    public QQ() {
        super(NAME);
    }
}
