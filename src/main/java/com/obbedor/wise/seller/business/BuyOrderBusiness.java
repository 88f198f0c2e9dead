/*
 * Builds purchase-order requests as alternating name/value arguments to post. The action names are
 * plain strings equal to their constant names, with no class prefix. Both save overloads turn the
 * line rows into a JSONArray before posting. The list query overloads funnel into one method, so a
 * new filter only needs adding there.
 */
package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Purchase orders.
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class BuyOrderBusiness extends BaseBusiness {

	/**
	 * Each value is the constant's own name, and screens compare answers against these strings.
	 */
	public static final String ACT_BuyOrder_AddBuyOrder = "ACT_BuyOrder_AddBuyOrder";
	public static final String ACT_BuyOrder_QueryBuyOrderById = "ACT_BuyOrder_QueryBuyOrderById";
	public static final String ACT_BuyOrder_QueryBuyOrderList = "ACT_BuyOrder_QueryBuyOrderList";
	public static final String ACT_BuyOrder_RemoveBuyOrder = "ACT_BuyOrder_RemoveBuyOrder";
	public static final String ACT_BuyOrder_UpdateBuyOrderAuditState = "ACT_BuyOrder_UpdateBuyOrderAuditState";

	public BuyOrderBusiness(BaseActivity act) {
		super(act);
	}

	/**
	 * Sends the eleventh argument as BranchId. In the overload below, the same position is sent as
	 * ContactId, so a caller switching overloads must move its values.
	 */
	public void addBuyOrder(String isEditOrder, String shouldPayAmt, String otherAmt, String buyNo, String buyDate, String buyContactId, String buyUser, String createUser, String amt, String remark, String branchId, String sobId, List<Map<String,Object>> listData, int isOpenPurchaseTaxRate, String rateAmt, int auditFlag) throws JSONException {
		// new JSONArray(listData) wraps each map as a JSON object, so two rows give an array of
		// two objects. A null list is sent as null.
		post(ACT_BuyOrder_AddBuyOrder, "IsEditOrder", isEditOrder, "ShouldPayAmt", shouldPayAmt, "OtherAmt", otherAmt,
				"BuyNo", buyNo, "BuyDate", buyDate, "BuyContactId", buyContactId, "BuyUser", buyUser,
				"CreateUser", createUser, "Amt", amt, "Remark", remark, "BranchId", branchId, "SOBId", sobId,
				"ListData", listData == null ? null : new JSONArray(listData),
				"IsOpenPurchaseTaxRate", isOpenPurchaseTaxRate, "RateAmt", rateAmt, "AuditFlag", auditFlag);
	}

	/**
	 * Adds ImagePath and ImageName, and takes branchId as the seventeenth argument, after
	 * auditFlag.
	 */
	public void addBuyOrder(String isEditOrder, String shouldPayAmt, String otherAmt, String buyNo, String buyDate, String buyContactId, String buyUser, String createUser, String amt, String remark, String contactId, String sobId, List<Map<String,Object>> listData, int isOpenPurchaseTaxRate, String rateAmt, int auditFlag, String branchId, String imagePath, String imageName) throws JSONException {
		post(ACT_BuyOrder_AddBuyOrder, "IsEditOrder", isEditOrder, "ShouldPayAmt", shouldPayAmt, "OtherAmt", otherAmt,
				"BuyNo", buyNo, "BuyDate", buyDate, "BuyContactId", buyContactId, "BuyUser", buyUser,
				"CreateUser", createUser, "Amt", amt, "Remark", remark, "ContactId", contactId, "SOBId", sobId,
				"ListData", listData == null ? null : new JSONArray(listData),
				"IsOpenPurchaseTaxRate", isOpenPurchaseTaxRate, "RateAmt", rateAmt, "AuditFlag", auditFlag,
				"BranchId", branchId, "ImagePath", imagePath, "ImageName", imageName);
	}

	public void queryBuyOrderById(String buyId, String flag) throws JSONException {
		post(ACT_BuyOrder_QueryBuyOrderById, "BuyId", buyId, "Flag", flag);
	}

	public void queryBuyOrderList(String state, String queryType, String writeBack, String searchKey, String startDate, String endDate, String buyStartDate, String buyEndDate, String createUser, String operUser, String remark, int pageIndex, int pageSize, String sortName, String rankType) throws JSONException {
		// Passes null for isHasRemark, so callers without that filter still send IsHasRemark, with
		// a null value.
		queryBuyOrderList(state, queryType, writeBack, searchKey, startDate, endDate, buyStartDate, buyEndDate,
				createUser, operUser, remark, pageIndex, pageSize, sortName, rankType, null);
	}

	/**
	 * Dates, the sort field and the rank type are passed through as given; pageIndex and pageSize
	 * are the only numbers.
	 */
	public void queryBuyOrderList(String state, String queryType, String writeBack, String searchKey, String startDate, String endDate, String buyStartDate, String buyEndDate, String createUser, String operUser, String remark, int pageIndex, int pageSize, String sortName, String rankType, String isHasRemark) throws JSONException {
		post(ACT_BuyOrder_QueryBuyOrderList, "State", state, "QueryType", queryType, "WriteBack", writeBack,
				"SearchKey", searchKey, "StartDate", startDate, "EndDate", endDate, "BuyStartDate", buyStartDate,
				"BuyEndDate", buyEndDate, "CreateUser", createUser, "OperUser", operUser, "Remark", remark,
				"PageIndex", pageIndex, "PageSize", pageSize, "SortName", sortName, "RankType", rankType,
				"IsHasRemark", isHasRemark);
	}

	public void removeBuyOrder(String buyId) throws JSONException {
		post(ACT_BuyOrder_RemoveBuyOrder, "BuyId", buyId);
	}

	/**
	 * Calls postLenient, so unlike the rest of this class it declares no JSONException and callers
	 * need no try/catch.
	 */
	public void setBuyAuditState(String buyId, String auditState, String saleOrderNo) {
		postLenient(ACT_BuyOrder_UpdateBuyOrderAuditState, "BuyId", buyId, "AuditState", auditState,
				"SaleOrderNo", saleOrderNo);
	}
}
