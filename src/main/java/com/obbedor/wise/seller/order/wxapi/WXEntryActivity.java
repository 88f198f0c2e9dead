/*
 * Receives callbacks from the WeChat SDK and finishes once it has dealt with them. onCreate hands
 * the launching intent to the application's shared IWXAPI, which calls back onReq or onResp. A
 * successful response is treated as a login code when JoyinWiseApplication.isWXLogin is set; that
 * code goes to LoginBusiness.phoneLogin. Otherwise the response triggers a
 * ReportBusiness.getContactPoint request. The phone-login answer arrives in handle, which opens
 * the account-binding screen, blocks an offline login without sync, shows the error, or hands off
 * to LoginUtil.executeLogin.
 */
package com.obbedor.wise.seller.order.wxapi;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;

import com.growingio.android.sdk.agent.VdsAgent;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.activity.login.LoginUtil;
import com.obbedor.wise.seller.activity.login.WXBindAccountActivity;
import com.obbedor.wise.seller.activity.sync.SynchronyUtil;
import com.obbedor.wise.seller.business.LoginBusiness;
import com.obbedor.wise.seller.business.ReportBusiness;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		JoyinWiseApplication.getInstance().getIWXApi().handleIntent(getIntent(), this);
	}

	//微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req) {
	}

	public void onGetMessageFromWXReq(WXMediaMessage wxMsg) {
		// Starts the app's own launch intent for this package.
		startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
	}

	public void onShowMessageFromWXReq(WXMediaMessage wxMsg) {
		// The toast is shown only for an app-extend payload, and its text is that object's
		// extInfo.
		if (wxMsg != null && wxMsg.mediaObject != null && wxMsg.mediaObject instanceof WXAppExtendObject) {
			WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;
			Toast toast = Toast.makeText(this, obj.extInfo, Toast.LENGTH_SHORT);
			toast.show();
			if (VdsAgent.isRightClass("android/widget/Toast", "show", "()V", "android/widget/Toast")) {
				VdsAgent.showToast(toast);
			}
		}
	}


	//第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
	@Override
	public void onResp(BaseResp resp) {
		
		// Only ERR_OK does any work; unsupported, general-error, send-failure and every other code
		// simply close this activity.
		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				if(JoyinWiseApplication.isWXLogin){
					// The cast assumes that, while isWXLogin is set, the response came from a
					// SendAuth request; any other response type would throw ClassCastException
					// here.
					String code = ((SendAuth.Resp) resp).code;
					try {
						String imei = AndroidUtil.getDeviceId(this);
						LoginBusiness loginBusiness = new LoginBusiness(this);
						loginBusiness.phoneLogin(code, null, 1, imei);
					} catch (JSONException e) {
						e.printStackTrace();
						// Closes the activity when the login request cannot be built, so it does
						// not stay open without a pending request.
						finish();
					}
				}else{
					ReportBusiness reportBusiness = new ReportBusiness(this);
					try {
						reportBusiness.getContactPoint();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Finishes right after issuing the request, whether or not it was built,
					// without waiting for its result.
					finish();
				}
				break;
			case BaseResp.ErrCode.ERR_UNSUPPORT:       //不支持
			case BaseResp.ErrCode.ERR_COMM:				//一般错误
				finish();
				break;
			case BaseResp.ErrCode.ERR_SENT_FAILED:     //发送失败
				finish();
				break;
			default :
				finish();
				break;
	    }
	}

	@Override
	public void handle(Object data, MessageType type) {
		try {
			if(data instanceof BusinessData){
				BusinessData businessData = (BusinessData)data;

				JSONObject retData = businessData.getData();
				// Successful results for any action other than phone login are ignored here.
				if(retData.getBoolean(BusinessData.RP_IsSuccess)){
					if (LoginBusiness.ACT_PhoneLogin.equals(businessData.getActionName())){
						onPhoneLoginInfo(retData);
					}
				}else{
					String error = retData.getString(BusinessData.RP_Message);

					// A ClientError key inside a Data object replaces the server message with a
					// fixed notice that the WeChat account is bound to another version.
					if(retData.has(BusinessData.PARAM_DATA) && (retData.optJSONObject(BusinessData.PARAM_DATA) != null
							&& retData.getJSONObject(BusinessData.PARAM_DATA).has("ClientError"))){
						error = "抱歉，该微信账号已绑定其他版本，无法登录订货佳。\n如有问题请联系客服4000000000。";
					}

				    // The activity closes when the user dismisses the error.
				    alert(error,this::onAlertDismiss);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			finish();
		}
	}

	private void onAlertDismiss(DialogInterface dialog, int which) {
		finish();
	}


	private void onPhoneLoginInfo(JSONObject retData) throws JSONException {
		JSONObject data = retData.getJSONObject("Data");


		// A missing IsBindWX counts as bound; only an explicit false opens the binding screen,
		// with the nickname, avatar URL and union id from the response.
		if (data.has("IsBindWX") && !data.getBoolean("IsBindWX")) {
			//微信未绑定手机号  跳转微信绑定手机号页面
			Intent intent = new Intent(this, WXBindAccountActivity.class);
			intent.putExtra("WXNickName",data.getString("WXNickName"));
			intent.putExtra("WXHeadImgUrl",data.getString("WXHeadImgUrl"));
			intent.putExtra("WXUnionId",data.getString("WXUnionId"));
			startActivity(intent);
			return;
		}

		SharedPreferences spURl = getSharedPreferences(
				APPConstants.SharedPreferences_URL, 0);
		// The saved password is looked up under the login name followed by "PhonePassword", and it
		// falls back to an empty string when none is stored.
		String password = spURl.getString(data.getString("UserLoginName") + "PhonePassword", "");//客户端账号 + PhonePassword


		// LoginIsOnLinePattern is an inherited field; when it is false, the login only proceeds if
		// offline sync is on for this user name.
		if (!LoginIsOnLinePattern && !SynchronyUtil.isOpenSync(this,data.getString("UserLoginName"))) {
			alert("您尚未开启离线同步，无法使用兼容模式登录。",
					"若需使用，请先切换至在线模式登录并至系统设置页开启离线同步。",
					"友情提醒", "知道了",this::onOfflineSyncDialogDismiss,1);
			return;
		}
		LoginUtil.executeLogin(this,retData,data.getString("UserLoginName"), password);
	}

	private void onOfflineSyncDialogDismiss(DialogInterface dialog, int which) {
		finish();
	}

	@Override
	public void finish(){
		// Passing 0 for both animations removes the exit transition, and it must run before
		// super.finish to take effect.
		overridePendingTransition(0, 0);
		super.finish();
	}
}
