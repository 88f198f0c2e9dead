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
	public void getSettingByUserIdAndType(String param1) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Param1", param1);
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
	public void queryProductStockSpreadList(String productId, String param2, String param3) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ProductId", productId);
		json.put("Param2", param2);
		json.put("Param3", param3);
		request(ACT_QueryMerchandiseStockDetail, json);
	}

	/** Query receive pay add (ACT_ReceiveAndPay_queryReceivePayAdd). */
	public void queryReceivePayAdd(String queryType, String searchValue, String type, String param4, String contactId, String createStartDate, String createEndDate, String saleStartDate, String saleEndDate, String operational, String createUser, String remark, String hasRelation, int pageIndex, int pageSize, String recordId, String param17) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("QueryType", queryType);
		json.put("SearchValue", searchValue);
		json.put("Type", type);
		json.put("Param4", param4);
		json.put("ContactId", contactId);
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
		json.put("Param17", param17);
		request(ACT_ReceiveAndPay_queryReceivePayAdd, json);
	}

	/** Query receive pay add (ACT_ReceiveAndPay_queryReceivePayAdd). */
	public void queryReceivePayAdd(String param1, String param2, String param3, String param4, String contactId, String param6, String param7, String param8, String param9, String param10, String param11, String param12, String param13, int pageIndex, int pageSize, String param16, String accountPeriodDate, String relatedId, String param19) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Param1", param1);
		json.put("Param2", param2);
		json.put("Param3", param3);
		json.put("Param4", param4);
		json.put("ContactId", contactId);
		json.put("Param6", param6);
		json.put("Param7", param7);
		json.put("Param8", param8);
		json.put("Param9", param9);
		json.put("Param10", param10);
		json.put("Param11", param11);
		json.put("Param12", param12);
		json.put("Param13", param13);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("Param16", param16);
		json.put("AccountPeriodDate", accountPeriodDate);
		json.put("RelatedId", relatedId);
		json.put("Param19", param19);
		request(ACT_ReceiveAndPay_queryReceivePayAdd, json);
	}

	/** Update pur product stock (ACT_updateProductStock). */
	public void updatePurProductStock(JSONArray stockList) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("StockList", stockList);
		request(ACT_updateProductStock, json);
	}
}
