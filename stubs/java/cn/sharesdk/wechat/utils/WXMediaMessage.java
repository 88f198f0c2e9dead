// Stand-in for the ShareSDK WeChat class cn.sharesdk.wechat.utils.WXMediaMessage (ShareSDK is not
// served by any registry).
package cn.sharesdk.wechat.utils;

/**
 * A message exchanged with WeChat.
 */
public class WXMediaMessage {

    /** The message's content object. */
    public IMediaObject mediaObject;

    /**
     * Content carried by a message.
     */
    public interface IMediaObject {
    }
}
