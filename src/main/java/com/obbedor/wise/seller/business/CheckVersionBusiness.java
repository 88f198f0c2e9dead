package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONException;

/**
 * Version check and menu activity.
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class CheckVersionBusiness extends BaseBusiness {

	public static final String GetMenuActivity = "CheckVersionBusiness.GetMenuActivity";
	public static final String GetMobileVersion = "CheckVersionBusiness.GetMobileVersion";

	public CheckVersionBusiness(BaseActivity act) {
		super(act);
	}

	public void GetMenuActivity(String curVersion) throws JSONException {
		post(GetMenuActivity, "CurVersion", curVersion);
	}

	public void GetMobileVersion(String appId, String appVersion, boolean isAuto) throws JSONException {
		post(GetMobileVersion, "AppId", appId, "AppVersion", appVersion, "IsAuto", isAuto);
	}
}
