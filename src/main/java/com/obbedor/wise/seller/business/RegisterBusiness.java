package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONException;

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

	public void getRegisterVericode(String phone) throws JSONException {
		post(ACT_RegisterYzm, "Phone", phone);
	}

	public void registerSubmitPhone(String phone, String businessType, String password, String rePassword, String veriCode, String contactName, String linkMan, String linkTel, String inviter) throws JSONException {
		post(ACT_RegisterSubmitPhone, "Phone", phone, "BusinessType", businessType, "Password", password,
				"RePassword", rePassword, "VeriCode", veriCode, "ContactName", contactName, "LinkMan", linkMan,
				"LinkTel", linkTel, "Inviter", inviter);
	}
}
