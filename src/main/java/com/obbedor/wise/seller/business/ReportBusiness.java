package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONException;

/**
 * Reports (sales or purchases of a period, business state, sales per employee), stock reports and
 * running lists.
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class ReportBusiness extends BaseBusiness {

	public static final String ACT_GetContactPoint = "ReportBusiness.GetContactPoint";
	public static final String ACT_InventoryDetail = "ACT_InventoryDetail";
	public static final String ACT_QuerySaleDataForHome = "ReportBusiness.QuerySaleDataForHome";
	public static final String ACT_queryStockStateData = "ACT_queryStockStateData";
	public static final String ACT_QuerySaleReport = "ReportBusiness.QuerySaleReport";
	public static final String ACT_QueryBusiState = "ReportBusiness.QueryBusiState";
	public static final String ACT_QueryEmployeeSale = "ReportBusiness.QueryEmployeeSale";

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

	/**
	 * Figures of the sales (Type 402: of the purchases) from startDate to endDate, yyyy-MM-dd
	 * (ACT_QuerySaleReport).
	 */
	public void querySaleReport(int type, String startDate, String endDate) throws JSONException {
		post(ACT_QuerySaleReport, "Type", type, "StartDate", startDate, "EndDate", endDate);
	}

	/** The business state of a branch (empty: all) from startDate to endDate (ACT_QueryBusiState). */
	public void queryBusiState(String branchId, String startDate, String endDate) throws JSONException {
		post(ACT_QueryBusiState, "BranchId", branchId, "StartDate", startDate, "EndDate", endDate);
	}

	/** The sales per employee of a branch (empty: all) from startDate to endDate (ACT_QueryEmployeeSale). */
	public void queryEmployeeSale(String branchId, String startDate, String endDate) throws JSONException {
		post(ACT_QueryEmployeeSale, "BranchId", branchId, "StartDate", startDate, "EndDate", endDate);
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
