/*
 * Receives WeChat SDK callbacks for this app and, when a WeChat login is pending, turns the
 * returned auth code into a server login. onCreate hands the launching intent to the shared IWXAPI
 * from JoyinWiseApplication, which calls back into onResp. onResp clears the isWXLogin flag and
 * sends the code through LoginBusiness.phoneLogin, whose reply comes back through handle. A
 * successful login either opens WXBindAccountActivity for an unbound WeChat account or calls
 * LoginUtil.executeLogin with the password stored for that user; failures show an alert and close
 * the activity.
 */
package com.obbedor.wise.seller.manystores.wxapi;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;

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

		JoyinWiseApplication.getInstance().getIWXApi().handleIntent(
				getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {

	}

	public void onGetMessageFromWXReq(WXMediaMessage msg) {
		startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
	}

	public void onShowMessageFromWXReq(WXMediaMessage msg) {
		if (msg != null && msg.mediaObject != null
				&& (msg.mediaObject instanceof WXAppExtendObject)) {
			WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;
			Toast toast = Toast.makeText(this, obj.extInfo, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		// Any response that arrives while no login is pending just closes the activity.
		if(!JoyinWiseApplication.isWXLogin){
			finish();
			return;
		}

		// Cleared before the result is examined, so a repeated callback for the same login is
		// turned away by the check above.
		JoyinWiseApplication.isWXLogin = false;

		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				finish();
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				finish();
				break;
			case BaseResp.ErrCode.ERR_OK:
				// Only a successful response is cast to SendAuth.Resp to take the code the server
				// exchanges for the WeChat user.
				String code = ((SendAuth.Resp) resp).code;

				try {
					String deviceID = AndroidUtil.getDeviceId(this);
					LoginBusiness loginBusiness = new LoginBusiness(this);
					// The activity is not finished here; the server's reply arrives later in
					// handle.
					loginBusiness.phoneLogin(code, null, 1,  deviceID);

				} catch (JSONException e) {
					e.printStackTrace();
					finish();
				}
				break;
			default:
				finish();
				break;
		}
	}

	@Override
	public void handle(Object data, MessageType messageType) {
		try {
			if (data instanceof BusinessData) {
				BusinessData busiData = (BusinessData)data;
				JSONObject jo = busiData.getData();
				// Successful replies are acted on only for the phone-login action; other
				// successful actions fall through and are ignored.
				if(jo.getBoolean(BusinessData.RP_IsSuccess)){
					if(LoginBusiness.ACT_PhoneLogin.equals(busiData.getActionName())){
						handlePhoneLoginResult(jo);
						return;
					}
				}else{
					String msg = jo.getString(BusinessData.RP_Message);
					// A ClientError key inside the Data object replaces the server message with a
					// fixed notice that the account is bound to another edition.
					if(jo.has(BusinessData.PARAM_DATA) && jo.optJSONObject(BusinessData.PARAM_DATA) != null && jo.optJSONObject(BusinessData.PARAM_DATA).has("ClientError")){
						msg = "抱歉，该微信账号已绑定其他版本，无法登录连锁版。\n如有问题请联系客服4000000000。";
					}
					alert(msg, (d, i) -> finishAfterAlert(d, i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			finish();
		}
	}

	private void finishAfterAlert(DialogInterface dialogInterface, int i){
		finish();
	}

	private void handlePhoneLoginResult(JSONObject jo) throws JSONException{
		JSONObject data = jo.getJSONObject("Data");
		// An absent IsBindWX key counts as bound, so only an explicit false opens the bind screen,
		// carrying the WeChat nickname, avatar address and union id.
		if(data.has("IsBindWX") && !data.getBoolean("IsBindWX")){
			Intent it = new Intent(this, WXBindAccountActivity.class);
			it.putExtra("WXNickName", data.getString("WXNickName"));
			it.putExtra("WXHeadImgUrl", data.getString("WXHeadImgUrl"));
			it.putExtra("WXUnionId", data.getString("WXUnionId"));
			startActivity(it);
		}else{
			SharedPreferences sp = getSharedPreferences(APPConstants.SharedPreferences_URL, 0);
			String userName = data.getString("UserLoginName");
			// The stored password is keyed by the login name followed by PhonePassword; a missing
			// entry gives an empty string.
			String password = sp.getString(userName+"PhonePassword","");

			//兼容模式，判断是否已开启离线同步
			if(LoginIsOnLinePattern || SynchronyUtil.isOpenSync(this,data.getString("UserLoginName"))){
				LoginUtil.executeLogin(this, jo, data.getString("UserLoginName"), password);
			}else{
				alert("您尚未开启离线同步，无法使用兼容模式登录。","若需使用，请先切换至在线模式登录并至系统设置页开启离线同步。",
						"友情提醒","知道了",(d, i) -> finishAfterOfflineAlert(d, i),1);
			}
		}
	}

	private void finishAfterOfflineAlert(DialogInterface dialogInterface, int i){
		finish();
	}

	@Override
	public void finish() {  //关闭微信登录界面没有动画
		// Zero enter and exit animations make closing this screen instant; every finish call in
		// this class goes through this override.
		overridePendingTransition(0, 0);
		super.finish();
	}
}
