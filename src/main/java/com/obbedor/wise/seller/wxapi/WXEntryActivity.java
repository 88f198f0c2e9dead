/*
 * Receives WeChat callbacks: onCreate hands the launching intent to the application's IWXAPI,
 * which calls onReq or onResp here. When a WeChat login is in progress and the user approves, the
 * auth code goes to LoginBusiness.phoneLogin, and its reply comes back through handle.
 * handleLoginData then opens the account-binding screen for an unbound account, or continues to
 * LoginUtil.executeLogin after an offline-sync check. Every other outcome ends the activity,
 * without a transition animation.
 */
package com.obbedor.wise.seller.wxapi;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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

// 接收微信的回调处理结果
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler{
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// Dispatches the intent to this handler's onReq or onResp.
		JoyinWiseApplication.getInstance().getIWXApi().handleIntent(getIntent(), this);
    }

	@Override
	public void onReq(BaseReq req) {
        // 用不到
	}

	public void onGetMessageFromWXReq(WXMediaMessage msg) {
		// 将本应用调回前台
		PackageManager pm = this.getPackageManager();
		// Brings the app to the front through its launch intent.
		startActivity(pm.getLaunchIntentForPackage(this.getPackageName()));
	}
	
	// 显示微信发送过来的信息
	public void onShowMessageFromWXReq(WXMediaMessage msg) {
		// Only an app-extend media object is shown; its extInfo becomes the toast text.
		if (msg != null && msg.mediaObject != null
				&& (msg.mediaObject instanceof WXAppExtendObject)) {
			WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;
			Toast t = Toast.makeText(this, obj.extInfo, Toast.LENGTH_SHORT);
			t.show();
			if(VdsAgent.isRightClass("android/widget/Toast","show","()V","android/widget/Toast")){
				VdsAgent.showToast(t);
			}
		}
	}

	@Override
	public void onResp(BaseResp resp) {
	      // Denied, unsupported and cancelled all fall through to one finish.
	      switch (resp.errCode) {
	      case BaseResp.ErrCode.ERR_AUTH_DENIED:
	            //用户拒绝授权
	      case BaseResp.ErrCode.ERR_UNSUPPORT:
	            //不支持错误
	      case BaseResp.ErrCode.ERR_USER_CANCEL:
	            //用户取消
	    	  	finish();
	        break;
	      case BaseResp.ErrCode.ERR_OK://用户同意
	  			// The cast assumes the approval answers a SendAuth request; without the login flag
	  			// the result is dropped and the screen closes.
	  			if(JoyinWiseApplication.isWXLogin){
					String code= ((SendAuth.Resp)resp).code;
	            		//用户同意授权
	            	try {
	            		String deviceid  = AndroidUtil.getDeviceId(this);
	            		LoginBusiness loginBusiness = new LoginBusiness(this);
	            		// The reply arrives in handle.
	            		loginBusiness.phoneLogin(code, null, 1, deviceid);
					} catch (JSONException e) {
						e.printStackTrace();
						finish();
					}
	    	  		break;
	    	  	}else{
	        	  finish();
	        	  break;
	          } 
	      case BaseResp.ErrCode.ERR_SENT_FAILED:
	    	    // 发送失败
        	  finish();
    	  	break;
	      default:
        	  finish();
	    	  break;  
	      }
	}
	

	/**
	 * Success is acted on only for ACT_PhoneLogin; any failure shows an alert whose confirmation
	 * closes the screen.
	 */
	@Override
	public void handle(Object data, MessageType msgType) {
		try {
			if (data instanceof BusinessData) {
				BusinessData businessData = (BusinessData) data;
				JSONObject resp = businessData.getData();
				if (resp.getBoolean(BusinessData.RP_IsSuccess)) {
					if (LoginBusiness.ACT_PhoneLogin.equals(
							businessData.getActionName())) {
						handleLoginData(resp);
					}
				}else{
					String error = resp.getString(BusinessData.RP_Message);
					// optJSONObject returns null when the key is absent or its value is not an
					// object.
					if(resp.optJSONObject(BusinessData.PARAM_DATA) != null && resp.optJSONObject(BusinessData.PARAM_DATA).has("ClientError"))
					{
						// The server message is replaced whenever the Data object carries a
						// ClientError key.
						error = "抱歉，该微信账号已绑定其他版本，无法登录专业版。\n如有问题请联系客服4000000000。";
					}
					alert(error, this::onErrorAlertConfirm);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			finish();
		}
	}
	
	private void onErrorAlertConfirm(DialogInterface dialog, int which)
	{
		finish();
	}
	
	private void handleLoginData(JSONObject jData) throws JSONException {
		// A missing IsBindWX counts as bound.
		JSONObject custInfo = jData.getJSONObject("Data");
		boolean isBindWX = true;
		if(custInfo.has("IsBindWX")){
			isBindWX = custInfo.getBoolean("IsBindWX");
		}
		if(!isBindWX){
			Intent it = new Intent(WXEntryActivity.this,WXBindAccountActivity.class);
			// Each getString throws if the key is absent, and the exception reaches handle, which
			// finishes.
			it.putExtra("WXNickName", custInfo.getString("WXNickName"));
			it.putExtra("WXHeadImgUrl", custInfo.getString("WXHeadImgUrl"));
			it.putExtra("WXUnionId", custInfo.getString("WXUnionId"));
			startActivity(it);
		}else{
			SharedPreferences sharedPreferences = getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);
			// The saved password is stored under the login name plus "PhonePassword"; an empty
			// string is used when none exists.
			String phonePassword = sharedPreferences.getString(custInfo.getString("UserLoginName") + "PhonePassword", "");

			// If not in online mode and offline sync is off for this user, login stops with a
			// notice whose confirmation closes the screen.
			if (!LoginIsOnLinePattern && !SynchronyUtil.isOpenSync(this,custInfo.getString("UserLoginName"))) {
				alert("您尚未开启离线同步，无法使用兼容模式登录。",
						"若需使用，请先切换至在线模式登录并至系统设置页开启离线同步。"
						,"友情提醒","知道了",this::onOfflineAlertConfirm,1);
			} else {
				LoginUtil.executeLogin(this, jData,
						custInfo.getString("UserLoginName"), phonePassword);
			}
		}
	}
	
	private void onOfflineAlertConfirm(DialogInterface dialog, int which)
	{
		finish();
	}

	
	@Override
	public void finish() {
		// Zero animations, so closing shows no transition.
		overridePendingTransition(0, 0);
		super.finish();
	}
}
