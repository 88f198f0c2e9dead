// Stand-in for the Alipay SDK class com.alipay.sdk.app.PayTask (the SDK is not served by any
// registry). Payment is not rebuilt: every payment answers "not paid".
package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Runs one Alipay payment.
 */
public class PayTask {

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Pays the signed order and answers in Alipay's result form. There is no Alipay here, so the
     * answer is 6001: the payment was not made.
     */
    public String pay(String orderInfo) {
        return "resultStatus={6001};memo={支付未完成};result={}";
    }
}
