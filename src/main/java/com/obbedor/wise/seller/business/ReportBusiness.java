package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONException;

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

	public void getContactPoint() throws JSONException {
		post(ACT_GetContactPoint);
	}

	public void queryRunningListData(int pageIndex, int pageSize, String startDate, String endDate, String productId, String searchValue, String branchId, String sobId, String warehouseId) throws JSONException {
		post(ACT_InventoryDetail, "PageIndex", pageIndex, "PageSize", pageSize, "StartDate", startDate,
				"EndDate", endDate, "ProductId", productId, "SearchValue", searchValue, "BranchId", branchId,
				"SOBId", sobId, "WarehouseId", warehouseId);
	}

	public void querySaleDataForHome() {
		postLenient(ACT_QuerySaleDataForHome);
	}

	public void queryStockStateData(String productClassId, String searchKey, String startDate, String endDate, int pageIndex, int pageSize, String branchId, String warehouseId, String sobId, String dataPermFlag) throws JSONException {
		queryStockStateData(productClassId, searchKey, startDate, endDate, pageIndex, pageSize, branchId, warehouseId,
				sobId, dataPermFlag, null, null, null, null);
	}

	public void queryStockStateData(String productClassId, String searchKey, String startDate, String endDate, int pageIndex, int pageSize, String branchId, String warehouseId, String sobId, String dataPermFlag, String isOutStock, String isStop, String orderField, String orderValue) throws JSONException {
		post(ACT_queryStockStateData, "ProductClassId", productClassId, "SearchKey", searchKey, "StartDate", startDate,
				"EndDate", endDate, "PageIndex", pageIndex, "PageSize", pageSize, "BranchId", branchId,
				"WarehouseId", warehouseId, "SOBId", sobId, "DataPermFlag", dataPermFlag, "IsOutStock", isOutStock,
				"IsStop", isStop, "OrderField", orderField, "OrderValue", orderValue);
	}
}
