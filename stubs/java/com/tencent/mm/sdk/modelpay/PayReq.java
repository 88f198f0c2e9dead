// Stand-in for the WeChat SDK class com.tencent.mm.sdk.modelpay.PayReq (the WeChat SDK is not served
// by any registry). WeChat payment is not rebuilt.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * A payment request, filled from the server's signed order.
 */
public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;
    public String extData;
}
