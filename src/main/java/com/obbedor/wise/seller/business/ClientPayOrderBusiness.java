package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONException;

/**
 * Orders for buying the program (service purchase).
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class ClientPayOrderBusiness extends BaseBusiness {

	public static final String ACT_PayOrder = "ClientPayOrderBusiness.PayOrder";

	public ClientPayOrderBusiness(BaseActivity act) {
		super(act);
	}

	public void payOrder(String userId, String contactId, String userNum, String years, String allMoney, String orderUrl) throws JSONException {
		post(ACT_PayOrder, "UserId", userId, "ContactId", contactId, "UserNum", userNum, "Years", years,
				"AllMoney", allMoney, "OrderUrl", orderUrl);
	}
}
