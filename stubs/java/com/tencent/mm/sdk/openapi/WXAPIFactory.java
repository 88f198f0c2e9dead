// Stand-in for the WeChat SDK class com.tencent.mm.sdk.openapi.WXAPIFactory (the WeChat SDK is not
// served by any registry). WeChat is not on this host: payment is answered as cancelled.
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * Makes the {@link IWXAPI}.
 */
public class WXAPIFactory {

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new StandInApi(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
    }

    /**
     * WeChat answers a request by starting the app's wxapi entry activity with the answer in the
     * intent; the activity hands that intent to {@link IWXAPI#handleIntent}. With no WeChat here,
     * a payment request is answered the same way, as cancelled by the user; other requests are not
     * sent.
     */
    private static final class StandInApi implements IWXAPI {

        private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
        private static final String PAY_ENTRY = ".wxapi.WXPayEntryActivity";

        private final Context context;

        StandInApi(Context context) {
            this.context = context;
        }

        /** WeChat is not installed, so the app cannot be registered with it. */
        @Override
        public boolean registerApp(String appId) {
            return false;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!(req instanceof PayReq)) {
                return false;
            }
            ComponentName entry = findActivity(PAY_ENTRY);
            if (entry == null) {
                return false;
            }
            Intent answer = new Intent();
            answer.setComponent(entry);
            answer.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
            answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(answer);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                return false;
            }
            BaseResp resp = new BaseResp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
            handler.onResp(resp);
            return true;
        }

        /** The app's declared activity whose class name ends with the given suffix. */
        private ComponentName findActivity(String suffix) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), PackageManager.GET_ACTIVITIES);
                if (info.activities != null) {
                    for (ActivityInfo activity : info.activities) {
                        if (activity.name.endsWith(suffix)) {
                            return new ComponentName(context.getPackageName(), activity.name);
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
            return null;
        }
    }
}
