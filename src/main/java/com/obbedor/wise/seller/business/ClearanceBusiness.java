package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONException;
import org.json.JSONObject;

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

	/** Query clearance list (ACT_Clearance_QueryClearanceList). */
	public void queryClearanceList(String queryType, String searchKey, String writeBackType, String saleStartDate, String saleEndDate, String createStartDate, String createEndDate, String createUser, String operator, String busiType, int pageIndex, int pageSize, String csId, boolean isPay, String branchId, boolean hasCSId, String orderName, String orderType) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("QueryType", queryType);
		json.put("SearchKey", searchKey);
		json.put("WriteBackType", writeBackType);
		json.put("SaleStartDate", saleStartDate);
		json.put("SaleEndDate", saleEndDate);
		json.put("CreateStartDate", createStartDate);
		json.put("CreateEndDate", createEndDate);
		json.put("CreateUser", createUser);
		json.put("Operator", operator);
		json.put("BusiType", busiType);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("CSId", csId);
		json.put("IsPay", isPay);
		json.put("BranchId", branchId);
		json.put("HasCSId", hasCSId);
		json.put("OrderName", orderName);
		json.put("OrderType", orderType);
		request(ACT_Clearance_QueryClearanceList, json);
	}

	/** Query receive pay list (ACT_Clearance_QueryReceivePayList). */
	public void queryReceivePayList(String searchKey, String branchId, String type, String contactName, String supplierName, String saleStartDate, String saleEndDate, String createStartDate, String createEndDate, String operator, String creator, boolean onlyShowOverdueBill, int pageIndex, int pageSize, CharSequence busiDateView) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SearchKey", searchKey);
		json.put("BranchId", branchId);
		json.put("Type", type);
		json.put("ContactName", contactName);
		json.put("SupplierName", supplierName);
		json.put("SaleStartDate", saleStartDate);
		json.put("SaleEndDate", saleEndDate);
		json.put("CreateStartDate", createStartDate);
		json.put("CreateEndDate", createEndDate);
		json.put("Operator", operator);
		json.put("Creator", creator);
		json.put("OnlyShowOverdueBill", onlyShowOverdueBill);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("BusiDateView", busiDateView == null ? null : busiDateView.toString());
		request(ACT_Clearance_QueryReceivePayList, json);
	}

	/** Remove clearance (ACT_Clearance_RemoveClearance). */
	public void removeClearance(String woId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("WoId", woId);
		request(ACT_Clearance_RemoveClearance, json);
	}
}
