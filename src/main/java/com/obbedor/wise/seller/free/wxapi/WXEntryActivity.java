/*
 * Handles callbacks from the WeChat SDK and finishes a WeChat login. onCreate hands the launching
 * intent to the application's shared API object, which calls back onResp with the result of an
 * authorization request. When JoyinWiseApplication.isWXLogin marks a login in progress and the
 * response succeeded, the auth code goes to the server through LoginBusiness.phoneLogin. The
 * server reply arrives in handle, which opens the account-binding screen, shows an error alert or
 * continues through LoginUtil. Failure paths close the activity with the overridden finish, which
 * drops the transition animation.
 */
package com.obbedor.wise.seller.free.wxapi;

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
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// handleIntent dispatches to onReq or onResp on this object; without this call none of the
		// callbacks run.
		JoyinWiseApplication.getInstance().getIWXApi().handleIntent(getIntent(), this);
	}

	public void onGetMessageFromWXReq(WXMediaMessage message) {
		// Brings the app's own launch activity forward; the message contents are not read.
		startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
	}

	public void onShowMessageFromWXReq(WXMediaMessage message) {
		// Only app-extend payloads are shown, with their extInfo text as a short toast.
		if(message != null && message.mediaObject != null && message.mediaObject instanceof WXAppExtendObject){
			Toast toast = Toast.makeText(this, ((WXAppExtendObject) message.mediaObject).extInfo, Toast.LENGTH_SHORT);
			toast.show();
			if(VdsAgent.isRightClass("android/widget/Toast", "show", "()V", "android/widget/Toast")){
				VdsAgent.showToast((Toast) toast);
			}
		}
	}

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {
		// The flag is a one-shot guard: a response arriving while it is unset just closes the
		// screen. Clearing it before going on means a second response is ignored.
		if(!JoyinWiseApplication.isWXLogin){
			finish();
			return;
		}
		JoyinWiseApplication.isWXLogin = false;
		
		// Any nonzero errCode closes the screen without contacting the server.
		if(resp.errCode != 0){
			finish();
			return;
		}

		// The cast assumes a SendAuth.Resp; its code is the auth code sent to the server.
		String code = ((SendAuth.Resp) resp).code;
		
		try{
			String deviceId = AndroidUtil.getDeviceId(this);
			// The activity stays open here; only a JSONException closes it at this point.
			new LoginBusiness(this).phoneLogin(code, null, 1, deviceId);
		}
		catch(JSONException e){
			e.printStackTrace();
			finish();
		}
	}
	
	/**
	 * On success only the phone-login action is acted on. On failure the server message is shown,
	 * replaced by a fixed notice when Data holds a ClientError key, and dismissing the alert
	 * finishes the activity. Objects that are not BusinessData are ignored.
	 */
	@Override
	public void handle(Object business, MessageType msgType){
		try{
			if(business instanceof BusinessData){
				BusinessData businessData = (BusinessData)business;
				JSONObject obj = businessData.getData();
				if(obj.getBoolean(BusinessData.RP_IsSuccess)){
					if(LoginBusiness.ACT_PhoneLogin.equals(businessData.getActionName())){
						handlePhoneLoginResult(obj);
					}
				}else{
					String msg = obj.getString(BusinessData.RP_Message);
					if(obj.has(BusinessData.PARAM_DATA) && (obj.optJSONObject(BusinessData.PARAM_DATA) != null)
							&& (obj.optJSONObject(BusinessData.PARAM_DATA).has("ClientError"))){
						msg = "抱歉，该微信账号已绑定其他版本，无法登录免费版。\n如有问题请联系客服4000000000。";
					}
					alert(msg, (dialog, which) -> { closeAfterError(dialog, which); });
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
			finish();
		}
	}
	
	private void closeAfterError(DialogInterface dialog, int which) {
		finish();
	}
	
	/**
	 * Unbound WeChat accounts go to the binding screen with nickname, avatar URL and union id.
	 * Otherwise the saved password is read under the login name plus "PhonePassword", so name
	 * "abc" reads key "abcPhonePassword", falling back to "" if none is saved.
	 */
	private void handlePhoneLoginResult(JSONObject obj) throws JSONException{
		JSONObject jo = obj.getJSONObject("Data");
		
		// A reply without IsBindWX is treated as already bound.
		if(jo.has("IsBindWX") && !jo.getBoolean("IsBindWX")){
			Intent intent = new Intent(this, WXBindAccountActivity.class);
			intent.putExtra("WXNickName", jo.getString("WXNickName"));
			intent.putExtra("WXHeadImgUrl", jo.getString("WXHeadImgUrl"));
			intent.putExtra("WXUnionId", jo.getString("WXUnionId"));
			
			startActivity(intent);
		}else{
			SharedPreferences sp = getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);
			String uTel = jo.getString("UserLoginName");
			String md5Pwd = sp.getString(uTel + "PhonePassword", "");
			
			// Outside online mode, login needs offline sync enabled for this user; otherwise an
			// alert explains it, and closing the alert finishes the activity.
			if(!LoginIsOnLinePattern && !SynchronyUtil.isOpenSync(this,uTel)){
				alert("您尚未开启离线同步，无法使用兼容模式登录。", "若需使用，请先切换至在线模式登录并至系统设置页开启离线同步。",
						"友情提醒","知道了",(dialog, which) -> closeAfterOfflineNotice(dialog,which), 1);
				return;
			}
			
			// The whole reply object is passed on, not only its Data part.
			LoginUtil.executeLogin(this, obj, jo.getString("UserLoginName"),
					md5Pwd);
		}
	}
	
	private void closeAfterOfflineNotice(DialogInterface dialog,int which){
		finish();
	}
	
	@Override
	public void finish() {
		// Zero enter and exit animations make every close from this activity instant.
		overridePendingTransition(0, 0);
		super.finish();
	}
}
