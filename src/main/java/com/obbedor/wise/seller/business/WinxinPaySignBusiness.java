package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat pay order signing for buying the program.
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class WinxinPaySignBusiness extends BaseBusiness {

	public static final String ACT_WeixinPay = "WinxinPaySignBusiness.ACT_WeixinPay";

	public WinxinPaySignBusiness(BaseActivity act) {
		super(act);
	}

	/** Sign (ACT_WeixinPay). */
	public void sign(String orderUrl, String userId, String orderNo, String orderName, String productDesc, String proSum, String appType) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("OrderUrl", orderUrl);
		json.put("UserId", userId);
		json.put("OrderNo", orderNo);
		json.put("OrderName", orderName);
		json.put("ProductDesc", productDesc);
		json.put("ProSum", proSum);
		json.put("AppType", appType);
		request(ACT_WeixinPay, json);
	}
}
