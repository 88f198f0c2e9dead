/*
 * Sends stock and receivable requests: each method hands an action constant and its key/value
 * pairs to the inherited post. The methods keep no state of their own, so any of them may be
 * called at any time and in any order. Method names and action names do not always pair up, so
 * follow the constant each method actually posts.
 */
package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stock details, product stock and overdue receivables.
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class SalesProfitBusiness extends BaseBusiness {

	/**
	 * Used by queryMerchandiseStockDetail, while ACT_QueryMerchandiseStockDetail below is used by
	 * queryProductStockSpreadList; match answers on the constant a method posts, not on its name.
	 */
	public static final String ACT_InventoryStockDetail = "SalesProfitBusiness.ACT_InventoryStockDetail";
	public static final String ACT_QueryMerchandiseStockDetail = "SalesProfitBusiness.ACT_QueryMerchandiseStockDetail";
	public static final String ACT_ReceiveAndPay_GetOverDuePayDate = "SalesProfitBusiness.ACT_ReceiveAndPay_GetOverDuePayDate";
	public static final String ACT_ReceiveAndPay_queryReceivePayAdd = "SalesProfitBusiness.ACT_ReceiveAndPay_queryReceivePayAdd";
	/**
	 * Unprefixed and equal to SaleOrderBusiness.ACT_queryProductStock, so both classes' stock
	 * queries come back under one action name.
	 */
	public static final String ACT_queryProductStock = "ACT_queryProductStock";
	public static final String ACT_updateProductStock = "SalesProfitBusiness.ACT_updateProductStock";
	public static final String ACT_getSettingByUserIdAndType = "ACT_getSettingByUserIdAndType";

	public SalesProfitBusiness(BaseActivity act) {
		super(act);
	}

	/**
	 * Sends the contact as ContactId, whereas queryReceivePayAdd sends its contactId under CSId.
	 */
	public void getOverDuePayDate(String contactId) throws JSONException {
		post(ACT_ReceiveAndPay_GetOverDuePayDate, "ContactId", contactId);
	}

	/**
	 * Only Type is sent; no user id is part of this payload.
	 */
	public void getSettingByUserIdAndType(String type) throws JSONException {
		post(ACT_getSettingByUserIdAndType, "Type", type);
	}

	public void queryMerchandiseStockDetail(String branchId, String warehouseId, String productId) throws JSONException {
		post(ACT_InventoryStockDetail, "BranchId", branchId, "WarehouseId", warehouseId, "ProductId", productId);
	}

	public void queryProductStock(String productId) throws JSONException {
		post(ACT_queryProductStock, "ProductId", productId);
	}

	public void queryProductStockSpreadList(String productId, String branchId, String warehouseId) throws JSONException {
		post(ACT_QueryMerchandiseStockDetail, "ProductId", productId, "BranchId", branchId, "WarehouseId", warehouseId);
	}

	/**
	 * Paged query: pageIndex and pageSize are ints and the rest are strings sent as given. Here
	 * recordId comes right after pageSize and before accountPeriodDate; the overload below moves
	 * it to the end. Because all of these are Strings, a call written for one order still compiles
	 * against the other.
	 */
	public void queryReceivePayAdd(String queryType, String searchValue, String type, String isPay, String contactId, String createStartDate, String createEndDate, String saleStartDate, String saleEndDate, String operational, String createUser, String remark, String hasRelation, int pageIndex, int pageSize, String recordId, String accountPeriodDate) throws JSONException {
		post(ACT_ReceiveAndPay_queryReceivePayAdd, "QueryType", queryType, "SearchValue", searchValue, "Type", type,
				"IsPay", isPay, "CSId", contactId, "CreateStartDate", createStartDate, "CreateEndDate", createEndDate,
				"SaleStartDate", saleStartDate, "SaleEndDate", saleEndDate, "Operational", operational,
				"CreateUser", createUser, "Remark", remark, "HasRelation", hasRelation, "PageIndex", pageIndex,
				"PageSize", pageSize, "RecordId", recordId, "AccountPeriodDate", accountPeriodDate);
	}

	/**
	 * Adds IsOverdue and RelatedId to the request above and takes recordId last.
	 */
	public void queryReceivePayAdd(String queryType, String searchValue, String type, String isPay, String contactId, String createStartDate, String createEndDate, String saleStartDate, String saleEndDate, String operational, String createUser, String remark, String hasRelation, int pageIndex, int pageSize, String isOverdue, String accountPeriodDate, String relatedId, String recordId) throws JSONException {
		post(ACT_ReceiveAndPay_queryReceivePayAdd, "QueryType", queryType, "SearchValue", searchValue, "Type", type,
				"IsPay", isPay, "CSId", contactId, "CreateStartDate", createStartDate, "CreateEndDate", createEndDate,
				"SaleStartDate", saleStartDate, "SaleEndDate", saleEndDate, "Operational", operational,
				"CreateUser", createUser, "Remark", remark, "HasRelation", hasRelation, "PageIndex", pageIndex,
				"PageSize", pageSize, "IsOverdue", isOverdue, "AccountPeriodDate", accountPeriodDate,
				"RelatedId", relatedId, "RecordId", recordId);
	}

	/**
	 * stockList goes out as the given JSONArray under StockList, with its entries built by the
	 * caller.
	 */
	public void updatePurProductStock(JSONArray stockList) throws JSONException {
		post(ACT_updateProductStock, "StockList", stockList);
	}
}
