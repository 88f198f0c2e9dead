// Stand-in for the WeChat SDK class com.tencent.mm.sdk.modelmsg.SendAuth (the WeChat SDK is not
// served by any registry). WeChat sign-in is not rebuilt.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * WeChat sign-in (authorisation).
 */
public class SendAuth {

    private SendAuth() {
    }

    /**
     * Answer to a sign-in request: the authorisation code when the user agreed.
     */
    public static class Resp extends BaseResp {
        public String code;
    }
}
