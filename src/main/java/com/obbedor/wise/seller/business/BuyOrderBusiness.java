package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase orders.
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class BuyOrderBusiness extends BaseBusiness {

	public static final String ACT_BuyOrder_AddBuyOrder = "ACT_BuyOrder_AddBuyOrder";
	public static final String ACT_BuyOrder_QueryBuyOrderById = "ACT_BuyOrder_QueryBuyOrderById";
	public static final String ACT_BuyOrder_QueryBuyOrderList = "ACT_BuyOrder_QueryBuyOrderList";
	public static final String ACT_BuyOrder_RemoveBuyOrder = "ACT_BuyOrder_RemoveBuyOrder";
	public static final String ACT_BuyOrder_UpdateBuyOrderAuditState = "ACT_BuyOrder_UpdateBuyOrderAuditState";

	public BuyOrderBusiness(BaseActivity act) {
		super(act);
	}

	/** Add buy order (ACT_BuyOrder_AddBuyOrder). */
	public void addBuyOrder(String isEditOrder, String shouldPayAmt, String otherAmt, String buyNo, String buyDate, String buyContactId, String buyUser, String createUser, String amt, String remark, String branchId, String sobId, List<Map<String,Object>> listData, int isOpenPurchaseTaxRate, String rateAmt, int auditFlag) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("IsEditOrder", isEditOrder);
		json.put("ShouldPayAmt", shouldPayAmt);
		json.put("OtherAmt", otherAmt);
		json.put("BuyNo", buyNo);
		json.put("BuyDate", buyDate);
		json.put("BuyContactId", buyContactId);
		json.put("BuyUser", buyUser);
		json.put("CreateUser", createUser);
		json.put("Amt", amt);
		json.put("Remark", remark);
		json.put("BranchId", branchId);
		json.put("SOBId", sobId);
		json.put("ListData", listData == null ? null : new JSONArray(listData));
		json.put("IsOpenPurchaseTaxRate", isOpenPurchaseTaxRate);
		json.put("RateAmt", rateAmt);
		json.put("AuditFlag", auditFlag);
		request(ACT_BuyOrder_AddBuyOrder, json);
	}

	/** Add buy order (ACT_BuyOrder_AddBuyOrder). */
	public void addBuyOrder(String isEditOrder, String shouldPayAmt, String otherAmt, String buyNo, String buyDate, String buyContactId, String buyUser, String createUser, String amt, String remark, String contactId, String sobId, List<Map<String,Object>> listData, int isOpenPurchaseTaxRate, String rateAmt, int auditFlag, String branchId, String imagePath, String imageName) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("IsEditOrder", isEditOrder);
		json.put("ShouldPayAmt", shouldPayAmt);
		json.put("OtherAmt", otherAmt);
		json.put("BuyNo", buyNo);
		json.put("BuyDate", buyDate);
		json.put("BuyContactId", buyContactId);
		json.put("BuyUser", buyUser);
		json.put("CreateUser", createUser);
		json.put("Amt", amt);
		json.put("Remark", remark);
		json.put("ContactId", contactId);
		json.put("SOBId", sobId);
		json.put("ListData", listData == null ? null : new JSONArray(listData));
		json.put("IsOpenPurchaseTaxRate", isOpenPurchaseTaxRate);
		json.put("RateAmt", rateAmt);
		json.put("AuditFlag", auditFlag);
		json.put("BranchId", branchId);
		json.put("ImagePath", imagePath);
		json.put("ImageName", imageName);
		request(ACT_BuyOrder_AddBuyOrder, json);
	}

	/** Query buy order by id (ACT_BuyOrder_QueryBuyOrderById). */
	public void queryBuyOrderById(String buyId, String flag) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BuyId", buyId);
		json.put("Flag", flag);
		request(ACT_BuyOrder_QueryBuyOrderById, json);
	}

	/** Query buy order list (ACT_BuyOrder_QueryBuyOrderList). */
	public void queryBuyOrderList(String state, String queryType, String writeBack, String searchKey, String startDate, String endDate, String buyStartDate, String buyEndDate, String createUser, String operUser, String remark, int pageIndex, int pageSize, String sortName, String rankType) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("State", state);
		json.put("QueryType", queryType);
		json.put("WriteBack", writeBack);
		json.put("SearchKey", searchKey);
		json.put("StartDate", startDate);
		json.put("EndDate", endDate);
		json.put("BuyStartDate", buyStartDate);
		json.put("BuyEndDate", buyEndDate);
		json.put("CreateUser", createUser);
		json.put("OperUser", operUser);
		json.put("Remark", remark);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("SortName", sortName);
		json.put("RankType", rankType);
		request(ACT_BuyOrder_QueryBuyOrderList, json);
	}

	/** Query buy order list (ACT_BuyOrder_QueryBuyOrderList). */
	public void queryBuyOrderList(String state, String queryType, String writeBack, String searchKey, String startDate, String endDate, String buyStartDate, String buyEndDate, String createUser, String operUser, String remark, int pageIndex, int pageSize, String sortName, String rankType, String isHasRemark) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("State", state);
		json.put("QueryType", queryType);
		json.put("WriteBack", writeBack);
		json.put("SearchKey", searchKey);
		json.put("StartDate", startDate);
		json.put("EndDate", endDate);
		json.put("BuyStartDate", buyStartDate);
		json.put("BuyEndDate", buyEndDate);
		json.put("CreateUser", createUser);
		json.put("OperUser", operUser);
		json.put("Remark", remark);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("SortName", sortName);
		json.put("RankType", rankType);
		json.put("IsHasRemark", isHasRemark);
		request(ACT_BuyOrder_QueryBuyOrderList, json);
	}

	/** Remove buy order (ACT_BuyOrder_RemoveBuyOrder). */
	public void removeBuyOrder(String buyId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BuyId", buyId);
		request(ACT_BuyOrder_RemoveBuyOrder, json);
	}

	/** Set buy audit state (ACT_BuyOrder_UpdateBuyOrderAuditState). */
	public void setBuyAuditState(String buyId, String auditState, String saleOrderNo) {
		JSONObject json = new JSONObject();
		try {
			json.put("BuyId", buyId);
			json.put("AuditState", auditState);
			json.put("SaleOrderNo", saleOrderNo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request(ACT_BuyOrder_UpdateBuyOrderAuditState, json);
	}
}
