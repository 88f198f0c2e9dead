package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONException;

/**
 * Login and account checks.
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class LoginBusiness extends BaseBusiness {

	public static final String ACT_PhoneLogin = "LoginBusiness.ACT_PhoneLogin";
	public static final String ACT_CHECK_ACCOUNT_IS_EXIST = "ACT_CHECK_ACCOUNT_IS_EXIST";

	public LoginBusiness(BaseActivity act) {
		super(act);
	}

	public void checkAccountIsExist(String phone) {
		postLenient(ACT_CHECK_ACCOUNT_IS_EXIST, "Phone", phone);
	}

	/**
	 * Phone login (ACT_PhoneLogin): Code is the login name (type 0) or the WeChat authorisation code
	 * (type 1), LoginPassword the MD5 of the password.
	 */
	public void phoneLogin(String code, String password, int loginType, String deviceId) throws JSONException {
		post(ACT_PhoneLogin, "Code", code, "LoginPassword", password, "Param3", loginType, "DeviceID", deviceId);
	}
}
