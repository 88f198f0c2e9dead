/*
 * Sends clearance-list, receive/pay-list and removal requests as alternating name/value arguments
 * to post. The action names are prefixed by the class name.
 */
package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONException;

/**
 * Clearance (write-off) of receivables and payables.
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class ClearanceBusiness extends BaseBusiness {

	public static final String ACT_Clearance_QueryClearanceList = "ClearanceBusiness.ACT_Clearance_QueryClearanceList";
	public static final String ACT_Clearance_QueryReceivePayList = "ClearanceBusiness.ACT_Clearance_QueryReceivePayList";
	public static final String ACT_Clearance_RemoveClearance = "ClearanceBusiness.ACT_Clearance_RemoveClearance";

	public ClearanceBusiness(BaseActivity act) {
		super(act);
	}

	/**
	 * Takes eighteen positional filters. csId travels with the separate boolean hasCSId, and isPay
	 * is a boolean too. The rest are strings passed unchanged, so empty and null filters reach the
	 * request as given.
	 */
	public void queryClearanceList(String queryType, String searchKey, String writeBackType, String saleStartDate, String saleEndDate, String createStartDate, String createEndDate, String createUser, String operator, String busiType, int pageIndex, int pageSize, String csId, boolean isPay, String branchId, boolean hasCSId, String orderName, String orderType) throws JSONException {
		post(ACT_Clearance_QueryClearanceList, "QueryType", queryType, "SearchKey", searchKey,
				"WriteBackType", writeBackType, "SaleStartDate", saleStartDate, "SaleEndDate", saleEndDate,
				"CreateStartDate", createStartDate, "CreateEndDate", createEndDate, "CreateUser", createUser,
				"Operator", operator, "BusiType", busiType, "PageIndex", pageIndex, "PageSize", pageSize, "CSId", csId,
				"IsPay", isPay, "BranchId", branchId, "HasCSId", hasCSId, "OrderName", orderName,
				"OrderType", orderType);
	}

	/**
	 * busiDateView is converted with toString, so text held in any CharSequence, such as an
	 * Editable, goes as a plain string; null stays null instead of failing.
	 */
	public void queryReceivePayList(String searchKey, String branchId, String type, String contactName, String supplierName, String saleStartDate, String saleEndDate, String createStartDate, String createEndDate, String operator, String creator, boolean onlyShowOverdueBill, int pageIndex, int pageSize, CharSequence busiDateView) throws JSONException {
		post(ACT_Clearance_QueryReceivePayList, "SearchKey", searchKey, "BranchId", branchId, "Type", type,
				"ContactName", contactName, "SupplierName", supplierName, "SaleStartDate", saleStartDate,
				"SaleEndDate", saleEndDate, "CreateStartDate", createStartDate, "CreateEndDate", createEndDate,
				"Operator", operator, "Creator", creator, "OnlyShowOverdueBill", onlyShowOverdueBill,
				"PageIndex", pageIndex, "PageSize", pageSize,
				"BusiDateView", busiDateView == null ? null : busiDateView.toString());
	}

	/**
	 * Sends only the record id, under WoId.
	 */
	public void removeClearance(String woId) throws JSONException {
		post(ACT_Clearance_RemoveClearance, "WoId", woId);
	}
}
