/*
 * Sends online-payment requests for a sale: each method passes an action constant and its
 * key/value pairs to the inherited post or postLenient. Every method sends salepayurl first, and
 * all but getPayEndDate also send the sale id.
 */
package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONException;

/**
 * Online payment of sales (barcode pay, orders, bill state, pay end date).
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class SalePayBusiness extends BaseBusiness {

	/**
	 * Action values carry a SalePayBusiness. prefix, so they differ from the unprefixed ACT_
	 * strings used by SaleOrderBusiness.
	 */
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

	/**
	 * Key strings such as Paytpe and Sacnresult go out exactly as written, so changing their
	 * spelling changes the request.
	 */
	public void barCodeSign(String salepayurl, String payamount, String saleId, String paytpe, String qrtype, String sacnresult) throws JSONException {
		post(ACT_BarCodeSalePay, "Salepayurl", salepayurl, "Payamount", payamount, "SaleId", saleId, "Paytpe", paytpe,
				"Qrtype", qrtype, "Sacnresult", sacnresult);
	}

	public void closeOrder(String salepayurl, String saleId) throws JSONException {
		post(ACT_CloseOrder, "Salepayurl", salepayurl, "SaleId", saleId);
	}

	public void getPayEndDate(String salepayurl) throws JSONException {
		post(ACT_GetPayEndDate, "Salepayurl", salepayurl);
	}

	/**
	 * amount may be any CharSequence and is sent as its String form; for example, a StringBuilder
	 * holding 12.50 is sent as "12.50", and null stays null instead of throwing.
	 */
	public void newOrder(String salepayurl, CharSequence amount, String saleId, String payType, String payChannel) throws JSONException {
		post(ACT_NewOrder, "Salepayurl", salepayurl, "Amount", amount == null ? null : amount.toString(),
				"SaleId", saleId, "PayType", payType, "PayChannel", payChannel);
	}

	/**
	 * Uses postLenient and so declares no JSONException; the ForWriteBack variant below sends the
	 * same keys under another action, so handle() can tell the two answers apart.
	 */
	public void queryBillStateByBillId(String salepayurl, String saleId) {
		postLenient(ACT_QueryBillStateByBillId, "Salepayurl", salepayurl, "SaleId", saleId);
	}

	public void queryBillStateByBillIdForWriteBack(String salepayurl, String saleId) throws JSONException {
		post(ACT_QueryBillStateByBillIdForWriteBack, "Salepayurl", salepayurl, "SaleId", saleId);
	}
}
