// Stand-in for the WeChat SDK class com.tencent.mm.sdk.modelbase.BaseReq (the WeChat SDK is not
// served by any registry).
package com.tencent.mm.sdk.modelbase;

/**
 * A request sent to WeChat.
 */
public abstract class BaseReq {
}
