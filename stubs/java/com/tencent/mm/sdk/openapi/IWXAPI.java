// Stand-in for the WeChat SDK interface com.tencent.mm.sdk.openapi.IWXAPI (the WeChat SDK is not
// served by any registry).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * The app's link to WeChat, made by {@link WXAPIFactory}.
 */
public interface IWXAPI {

    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
