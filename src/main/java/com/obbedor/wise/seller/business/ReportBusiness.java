package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stock reports and running lists.
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class ReportBusiness extends BaseBusiness {

	public static final String ACT_GetContactPoint = "ReportBusiness.GetContactPoint";
	public static final String ACT_InventoryDetail = "ACT_InventoryDetail";
	public static final String ACT_QuerySaleDataForHome = "ReportBusiness.QuerySaleDataForHome";
	public static final String ACT_queryStockStateData = "ACT_queryStockStateData";

	public ReportBusiness(BaseActivity act) {
		super(act);
	}

	/** Get contact point (ACT_GetContactPoint). */
	public void getContactPoint() throws JSONException {
		JSONObject json = new JSONObject();
		request(ACT_GetContactPoint, json);
	}

	/** Query running list data (ACT_InventoryDetail). */
	public void queryRunningListData(int pageIndex, int pageSize, String startDate, String endDate, String productId, String searchValue, String branchId, String sobId, String warehouseId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("StartDate", startDate);
		json.put("EndDate", endDate);
		json.put("ProductId", productId);
		json.put("SearchValue", searchValue);
		json.put("BranchId", branchId);
		json.put("SOBId", sobId);
		json.put("WarehouseId", warehouseId);
		request(ACT_InventoryDetail, json);
	}

	/** Query sale data for home (ACT_QuerySaleDataForHome). */
	public void querySaleDataForHome() {
		JSONObject json = new JSONObject();
		request(ACT_QuerySaleDataForHome, json);
	}

	/** Query stock state data (ACT_queryStockStateData). */
	public void queryStockStateData(String productClassId, String searchKey, String startDate, String endDate, int pageIndex, int pageSize, String branchId, String warehouseId, String sobId, String dataPermFlag) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ProductClassId", productClassId);
		json.put("SearchKey", searchKey);
		json.put("StartDate", startDate);
		json.put("EndDate", endDate);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("BranchId", branchId);
		json.put("WarehouseId", warehouseId);
		json.put("SOBId", sobId);
		json.put("DataPermFlag", dataPermFlag);
		request(ACT_queryStockStateData, json);
	}

	/** Query stock state data (ACT_queryStockStateData). */
	public void queryStockStateData(String productClassId, String searchKey, String startDate, String endDate, int pageIndex, int pageSize, String branchId, String warehouseId, String sobId, String dataPermFlag, String isOutStock, String isStop, String orderField, String orderValue) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ProductClassId", productClassId);
		json.put("SearchKey", searchKey);
		json.put("StartDate", startDate);
		json.put("EndDate", endDate);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("BranchId", branchId);
		json.put("WarehouseId", warehouseId);
		json.put("SOBId", sobId);
		json.put("DataPermFlag", dataPermFlag);
		json.put("IsOutStock", isOutStock);
		json.put("IsStop", isStop);
		json.put("OrderField", orderField);
		json.put("OrderValue", orderValue);
		request(ACT_queryStockStateData, json);
	}
}
