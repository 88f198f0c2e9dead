package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONException;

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

	public void sign(String orderUrl, String userId, String orderNo, String orderName, String productDesc, String proSum, String appType) throws JSONException {
		post(ACT_WeixinPay, "OrderUrl", orderUrl, "UserId", userId, "OrderNo", orderNo, "OrderName", orderName,
				"ProductDesc", productDesc, "ProSum", proSum, "AppType", appType);
	}
}
