package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONException;

/**
 * Alipay order signing for buying the program.
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class AliPaySignBusiness extends BaseBusiness {

	public static final String ACT_AliPay = "AliPaySignBusiness.ACT_AliPay";

	public AliPaySignBusiness(BaseActivity act) {
		super(act);
	}

	public void sign(String orderUrl, String userId, String orderNo, String orderName, String productDesc, String proSum) throws JSONException {
		post(ACT_AliPay, "OrderUrl", orderUrl, "UserId", userId, "OrderNo", orderNo, "OrderName", orderName,
				"ProductDesc", productDesc, "ProSum", proSum);
	}
}
