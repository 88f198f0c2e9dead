package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Online payment of sales (barcode pay, orders, bill state, pay end date).
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class SalePayBusiness extends BaseBusiness {

	public static final String ACT_BarCodeSalePay = "SalePayBusiness.ACT_BarCodeSalePay";
	public static final String ACT_CloseOrder = "SalePayBusiness.ACT_CloseOrder";
	public static final String ACT_GetPayEndDate = "SalePayBusiness.ACT_GetPayEndDate";
	public static final String ACT_QueryBillStateByBillId = "SalePayBusiness.ACT_QueryBillStateByBillId";
	public static final String ACT_QueryBillStateByBillIdForWriteBack = "SalePayBusiness.ACT_QueryBillStateByBillIdForWriteBack";
	public static final String ACT_QueryFeedBackCount = "SalePayBusiness.ACT_QueryFeedBackCount";
	public static final String ACT_NewOrder = "SalePayBusiness.NewOrder";

	public SalePayBusiness(BaseActivity act) {
		super(act);
	}

	/** Bar code sign (ACT_BarCodeSalePay). */
	public void barCodeSign(String salepayurl, String payamount, String saleId, String paytpe, String qrtype, String sacnresult) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Salepayurl", salepayurl);
		json.put("Payamount", payamount);
		json.put("SaleId", saleId);
		json.put("Paytpe", paytpe);
		json.put("Qrtype", qrtype);
		json.put("Sacnresult", sacnresult);
		request(ACT_BarCodeSalePay, json);
	}

	/** Close order (ACT_CloseOrder). */
	public void closeOrder(String salepayurl, String saleId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Salepayurl", salepayurl);
		json.put("SaleId", saleId);
		request(ACT_CloseOrder, json);
	}

	/** Get pay end date (ACT_GetPayEndDate). */
	public void getPayEndDate(String salepayurl) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Salepayurl", salepayurl);
		request(ACT_GetPayEndDate, json);
	}

	/** New order (ACT_NewOrder). */
	public void newOrder(String salepayurl, CharSequence amount, String saleId, String payType, String payChannel) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Salepayurl", salepayurl);
		json.put("Amount", amount == null ? null : amount.toString());
		json.put("SaleId", saleId);
		json.put("PayType", payType);
		json.put("PayChannel", payChannel);
		request(ACT_NewOrder, json);
	}

	/** Query bill state by bill id (ACT_QueryBillStateByBillId). */
	public void queryBillStateByBillId(String salepayurl, String saleId) {
		JSONObject json = new JSONObject();
		try {
			json.put("Salepayurl", salepayurl);
			json.put("SaleId", saleId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request(ACT_QueryBillStateByBillId, json);
	}

	/** Query bill state by bill id for write back (ACT_QueryBillStateByBillIdForWriteBack). */
	public void queryBillStateByBillIdForWriteBack(String salepayurl, String saleId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Salepayurl", salepayurl);
		json.put("SaleId", saleId);
		request(ACT_QueryBillStateByBillIdForWriteBack, json);
	}
}
