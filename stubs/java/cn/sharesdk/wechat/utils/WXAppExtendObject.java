// Stand-in for the ShareSDK WeChat class cn.sharesdk.wechat.utils.WXAppExtendObject (ShareSDK is not
// served by any registry).
package cn.sharesdk.wechat.utils;

/**
 * App message content: the extra information the app put in.
 */
public class WXAppExtendObject implements WXMediaMessage.IMediaObject {

    public String extInfo;
}
