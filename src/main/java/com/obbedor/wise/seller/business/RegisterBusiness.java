package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration and verification codes.
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class RegisterBusiness extends BaseBusiness {

	public static final String ACT_RegisterYzm = "RegisterBusiness.ACT_RegisterYzm";
	public static final String ACT_RegisterSubmitPhone = "RegisterBusiness.RegisterSubmitPhone";

	public RegisterBusiness(BaseActivity act) {
		super(act);
	}

	/** Get register vericode (ACT_RegisterYzm). */
	public void getRegisterVericode(String phone) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Phone", phone);
		request(ACT_RegisterYzm, json);
	}

	/** Register submit phone (ACT_RegisterSubmitPhone). */
	public void registerSubmitPhone(String phone, String businessType, String password, String rePassword, String veriCode, String contactName, String linkMan, String linkTel, String inviter) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Phone", phone);
		json.put("BusinessType", businessType);
		json.put("Password", password);
		json.put("RePassword", rePassword);
		json.put("VeriCode", veriCode);
		json.put("ContactName", contactName);
		json.put("LinkMan", linkMan);
		json.put("LinkTel", linkTel);
		json.put("Inviter", inviter);
		request(ACT_RegisterSubmitPhone, json);
	}
}
