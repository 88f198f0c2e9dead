/*
 * Shows the outcome of a WeChat payment. It builds its own IWXAPI with the app id and feeds each
 * launching or newly delivered intent to it, which calls back into onResp. errCode 0 clears the
 * stored login entry for the current user and logs out; -1 and -2 show error or cancel alerts that
 * close the screen when dismissed.
 */
package com.obbedor.wise.seller.manystores.wxapi;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);

		api = WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id));
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest delivery when this activity receives
		// another payment result.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		LogUtil.e("111", "执行了");
	}

	@Override
	public void onResp(BaseResp resp) {
		// The progress bar is closed before the result is examined.
		baseAct.sendMessageToActivity("", MessageType.CLOSE_PROGRESS_BAR);

		LogUtil.e("MicroMsg.SDKSample.WXPayEntryActivity", "onPayFinish, errCode = " + resp.errCode);

		// Error codes other than 0, -1 and -2 show no alert and leave the screen open.
		if(resp.errCode == 0){
			alert("支付缴费成功，请重新登录",(d, i) -> logoutAfterPaySuccess(d, i));
		}else if(-1 == resp.errCode){
			alert("支付出现错误,请联系客服.",(d, i) -> finishAfterPayError(d, i));
		}else if(-2 == resp.errCode) {
			alert("支付失败,操作已经取消.", (d, i) -> finishAfterPayCancel(d, i));
		}
	}

	private void logoutAfterPaySuccess(DialogInterface dialog, int which){
		SharedPreferences sp = baseAct.getSharedPreferences(APPConstants.SP_USERLOGIN_URL,MODE_PRIVATE);
		String userAccount = UserLoginInfo.getInstances().getUserLoginName();
		// Writing null for the account key removes its saved login entry, and clearing the flag
		// marks that no local user data remains before logout.
		sp.edit().putString(userAccount, null).apply();
		JoyinWiseApplication.setHasLoalUserData(false);
		logout(false);
	}

	private void finishAfterPayError(DialogInterface dialog, int which){
		finish();
	}

	private void finishAfterPayCancel(DialogInterface dialog, int which){
		finish();
	}
}
