// Stand-in for the WeChat SDK class com.tencent.mm.sdk.modelbase.BaseResp (the WeChat SDK is not
// served by any registry).
package com.tencent.mm.sdk.modelbase;

/**
 * WeChat's answer to a request.
 */
public class BaseResp {

    /** One of {@link ErrCode}. */
    public int errCode;

    /**
     * Result codes of an answer.
     */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
        int ERR_SENT_FAILED = -3;
        int ERR_AUTH_DENIED = -4;
        int ERR_UNSUPPORT = -5;
    }
}
