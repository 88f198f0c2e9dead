package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stock details, product stock and overdue receivables.
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class SalesProfitBusiness extends BaseBusiness {

	public static final String ACT_InventoryStockDetail = "SalesProfitBusiness.ACT_InventoryStockDetail";
	public static final String ACT_QueryMerchandiseStockDetail = "SalesProfitBusiness.ACT_QueryMerchandiseStockDetail";
	public static final String ACT_ReceiveAndPay_GetOverDuePayDate = "SalesProfitBusiness.ACT_ReceiveAndPay_GetOverDuePayDate";
	public static final String ACT_ReceiveAndPay_queryReceivePayAdd = "SalesProfitBusiness.ACT_ReceiveAndPay_queryReceivePayAdd";
	public static final String ACT_queryProductStock = "ACT_queryProductStock";
	public static final String ACT_updateProductStock = "SalesProfitBusiness.ACT_updateProductStock";
	public static final String ACT_getSettingByUserIdAndType = "ACT_getSettingByUserIdAndType";

	public SalesProfitBusiness(BaseActivity act) {
		super(act);
	}

	/** Get over due pay date (ACT_ReceiveAndPay_GetOverDuePayDate). */
	public void getOverDuePayDate(String contactId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ContactId", contactId);
		request(ACT_ReceiveAndPay_GetOverDuePayDate, json);
	}

	/** Get setting by user id and type (ACT_getSettingByUserIdAndType). */
	public void getSettingByUserIdAndType(String type) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Type", type);
		request(ACT_getSettingByUserIdAndType, json);
	}

	/** Query merchandise stock detail (ACT_InventoryStockDetail). */
	public void queryMerchandiseStockDetail(String branchId, String warehouseId, String productId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BranchId", branchId);
		json.put("WarehouseId", warehouseId);
		json.put("ProductId", productId);
		request(ACT_InventoryStockDetail, json);
	}

	/** Query product stock (ACT_queryProductStock). */
	public void queryProductStock(String productId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ProductId", productId);
		request(ACT_queryProductStock, json);
	}

	/** Query product stock spread list (ACT_QueryMerchandiseStockDetail). */
	public void queryProductStockSpreadList(String productId, String branchId, String warehouseId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ProductId", productId);
		json.put("BranchId", branchId);
		json.put("WarehouseId", warehouseId);
		request(ACT_QueryMerchandiseStockDetail, json);
	}

	/** Query receive pay add (ACT_ReceiveAndPay_queryReceivePayAdd). */
	public void queryReceivePayAdd(String queryType, String searchValue, String type, String isPay, String contactId, String createStartDate, String createEndDate, String saleStartDate, String saleEndDate, String operational, String createUser, String remark, String hasRelation, int pageIndex, int pageSize, String recordId, String accountPeriodDate) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("QueryType", queryType);
		json.put("SearchValue", searchValue);
		json.put("Type", type);
		json.put("IsPay", isPay);
		json.put("CSId", contactId);
		json.put("CreateStartDate", createStartDate);
		json.put("CreateEndDate", createEndDate);
		json.put("SaleStartDate", saleStartDate);
		json.put("SaleEndDate", saleEndDate);
		json.put("Operational", operational);
		json.put("CreateUser", createUser);
		json.put("Remark", remark);
		json.put("HasRelation", hasRelation);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("RecordId", recordId);
		json.put("AccountPeriodDate", accountPeriodDate);
		request(ACT_ReceiveAndPay_queryReceivePayAdd, json);
	}

	/** Query receive pay add (ACT_ReceiveAndPay_queryReceivePayAdd). */
	public void queryReceivePayAdd(String queryType, String searchValue, String type, String isPay, String contactId, String createStartDate, String createEndDate, String saleStartDate, String saleEndDate, String operational, String createUser, String remark, String hasRelation, int pageIndex, int pageSize, String isOverdue, String accountPeriodDate, String relatedId, String recordId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("QueryType", queryType);
		json.put("SearchValue", searchValue);
		json.put("Type", type);
		json.put("IsPay", isPay);
		json.put("CSId", contactId);
		json.put("CreateStartDate", createStartDate);
		json.put("CreateEndDate", createEndDate);
		json.put("SaleStartDate", saleStartDate);
		json.put("SaleEndDate", saleEndDate);
		json.put("Operational", operational);
		json.put("CreateUser", createUser);
		json.put("Remark", remark);
		json.put("HasRelation", hasRelation);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("IsOverdue", isOverdue);
		json.put("AccountPeriodDate", accountPeriodDate);
		json.put("RelatedId", relatedId);
		json.put("RecordId", recordId);
		request(ACT_ReceiveAndPay_queryReceivePayAdd, json);
	}

	/** Update pur product stock (ACT_updateProductStock). */
	public void updatePurProductStock(JSONArray stockList) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("StockList", stockList);
		request(ACT_updateProductStock, json);
	}
}
