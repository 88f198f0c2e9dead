package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sale orders and online orders.
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class SaleOrderBusiness extends BaseBusiness {

	public static final String ACT_SaleOder_BatchOperate = "ACT_SaleOder_BatchOperate";
	public static final String ACT_SaleOder_isUserHasWarehousePerm = "ACT_SaleOder_isUserHasWarehousePerm";
	public static final String ACT_SaleOrder_GetBatchOperate = "ACT_SaleOrder_GetBatchOperate";
	public static final String ACT_SaleOrder_QueryOnlineSaleLogBySaleId = "ACT_SaleOrder_QueryOnlineSaleLogBySaleId";
	public static final String ACT_SaleOrder_QuerySaleOrderById = "ACT_SaleOrder_QuerySaleOrderById";
	public static final String ACT_SaleOrder_QuerySaleOrderList = "ACT_SaleOrder_QuerySaleOrderList";
	public static final String ACT_SaleOrder_WriteBackSaleOrder = "ACT_SaleOrder_WriteBackSaleOrder";
	public static final String ACT__SaleOrder_SaveSaleOrder = "ACT__SaleOrder_SaveSaleOrder";
	public static final String ACT__SaleOrder_SetSaleAuditState = "ACT__SaleOrder_SetSaleAuditState";
	public static final String ACT__SaleOrder_queryRelateSaleDetail = "ACT__SaleOrder_queryRelateSaleDetail";
	public static final String ACT_queryProductStock = "ACT_queryProductStock";

	public SaleOrderBusiness(BaseActivity act) {
		super(act);
	}

	/** Batch operate sale order (ACT_SaleOder_BatchOperate). */
	public void batchOperateSaleOrder(String batchOperateType, String selectedSaleIds, String selectedBranchId, String selectedWarehouseId, String selectedAccountId, String settleType) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BatchOperateType", batchOperateType);
		json.put("SelectedSaleIds", selectedSaleIds);
		json.put("SelectedBranchId", selectedBranchId);
		json.put("SelectedWarehouseId", selectedWarehouseId);
		json.put("SelectedAccountId", selectedAccountId);
		json.put("SettleType", settleType);
		request(ACT_SaleOder_BatchOperate, json);
	}

	/** Close online sale bill (ACT_SaleOrder_WriteBackSaleOrder). */
	public void closeOnlineSaleBill(String saleId, String closeReasonEditText) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SaleId", saleId);
		json.put("CloseReasonEditText", closeReasonEditText);
		request(ACT_SaleOrder_WriteBackSaleOrder, json);
	}

	/** Get batch state (ACT_SaleOrder_GetBatchOperate). */
	public void getBatchState() throws JSONException {
		JSONObject json = new JSONObject();
		request(ACT_SaleOrder_GetBatchOperate, json);
	}

	/** Is user has warehouse perm (ACT_SaleOder_isUserHasWarehousePerm). */
	public void isUserHasWarehousePerm(String saleUserId, String warehouseId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SaleUserId", saleUserId);
		json.put("WarehouseId", warehouseId);
		request(ACT_SaleOder_isUserHasWarehousePerm, json);
	}

	/** Is user has warehouse perm (ACT_SaleOder_isUserHasWarehousePerm). */
	public void isUserHasWarehousePerm(String userId, JSONArray warehouseIds) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("UserId", userId);
		json.put("WarehouseIds", warehouseIds);
		request(ACT_SaleOder_isUserHasWarehousePerm, json);
	}

	/** Query online sale log (ACT_SaleOrder_QueryOnlineSaleLogBySaleId). */
	public void queryOnlineSaleLog(String saleId) {
		JSONObject json = new JSONObject();
		try {
			json.put("SaleId", saleId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request(ACT_SaleOrder_QueryOnlineSaleLogBySaleId, json);
	}

	/** Query product list stock (ACT_queryProductStock). */
	public void queryProductListStock(JSONArray productCountList) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ProductCountList", productCountList);
		request(ACT_queryProductStock, json);
	}

	/** Query relate sale (ACT__SaleOrder_queryRelateSaleDetail). */
	public void queryRelateSale(String saleId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SaleId", saleId);
		request(ACT__SaleOrder_queryRelateSaleDetail, json);
	}

	/** Query sale order by id (ACT_SaleOrder_QuerySaleOrderById). */
	public void querySaleOrderById(String saleId, String saleNo, String queryType) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SaleId", saleId);
		json.put("SaleNo", saleNo);
		json.put("QueryType", queryType);
		request(ACT_SaleOrder_QuerySaleOrderById, json);
	}

	/** Query sale order by id for order online (ACT_SaleOrder_QuerySaleOrderById). */
	public void querySaleOrderByIdForOrderOnline(String saleId, String saleNo, String queryType) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SaleId", saleId);
		json.put("SaleNo", saleNo);
		json.put("QueryType", queryType);
		request(ACT_SaleOrder_QuerySaleOrderById, json);
	}

	/** Query sale order list (ACT_SaleOrder_QuerySaleOrderList). */
	public void querySaleOrderList(String billType, String auditState, String relateId, String branchId, String queryType, String remark, String isSaleOrder, String writeBack, String searchKey, String createStartDate, String createEndDate, String saleStartDate, String saleEndDate, String saleUserId, String operatorId, String stockTakingId, int pageIndex, int pageSize, String deliverStartDate, String deliverEndDate, String warehouseId, String orderBy, String rank, int saleType) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BillType", billType);
		json.put("AuditState", auditState);
		json.put("RelateId", relateId);
		json.put("BranchId", branchId);
		json.put("QueryType", queryType);
		json.put("Remark", remark);
		json.put("IsSaleOrder", isSaleOrder);
		json.put("WriteBack", writeBack);
		json.put("SearchKey", searchKey);
		json.put("CreateStartDate", createStartDate);
		json.put("CreateEndDate", createEndDate);
		json.put("SaleStartDate", saleStartDate);
		json.put("SaleEndDate", saleEndDate);
		json.put("SaleUserId", saleUserId);
		json.put("OperatorId", operatorId);
		json.put("StockTakingId", stockTakingId);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("DeliverStartDate", deliverStartDate);
		json.put("DeliverEndDate", deliverEndDate);
		json.put("WarehouseId", warehouseId);
		json.put("OrderBy", orderBy);
		json.put("Rank", rank);
		json.put("SaleType", saleType);
		request(ACT_SaleOrder_QuerySaleOrderList, json);
	}

	/** Query sale order list (ACT_SaleOrder_QuerySaleOrderList). */
	public void querySaleOrderList(String billType, String auditState, String relateId, String branchId, String queryType, String remark, String isSaleOrder, String writeBack, String searchKey, String createStartDate, String createEndDate, String saleStartDate, String saleEndDate, String saleUserId, String operatorId, String stockTakingId, int pageIndex, int pageSize, String deliverStartDate, String deliverEndDate, String warehouseId, String orderBy, String rank, int saleType, boolean isBatchMode, String hasImageRemark) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BillType", billType);
		json.put("AuditState", auditState);
		json.put("RelateId", relateId);
		json.put("BranchId", branchId);
		json.put("QueryType", queryType);
		json.put("Remark", remark);
		json.put("IsSaleOrder", isSaleOrder);
		json.put("WriteBack", writeBack);
		json.put("SearchKey", searchKey);
		json.put("CreateStartDate", createStartDate);
		json.put("CreateEndDate", createEndDate);
		json.put("SaleStartDate", saleStartDate);
		json.put("SaleEndDate", saleEndDate);
		json.put("SaleUserId", saleUserId);
		json.put("OperatorId", operatorId);
		json.put("StockTakingId", stockTakingId);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("DeliverStartDate", deliverStartDate);
		json.put("DeliverEndDate", deliverEndDate);
		json.put("WarehouseId", warehouseId);
		json.put("OrderBy", orderBy);
		json.put("Rank", rank);
		json.put("SaleType", saleType);
		json.put("IsBatchMode", isBatchMode);
		json.put("HasImageRemark", hasImageRemark);
		request(ACT_SaleOrder_QuerySaleOrderList, json);
	}

	/** Save sale order (ACT__SaleOrder_SaveSaleOrder). */
	public void saveSaleOrder(String branchId, String saleId, String saveMode, String rateAmt, String isOpenSaleTaxRate, String billNo, String clientName, String saleDate, String saleAmt, String discountRate, String discountAmt2, String saleRemark, String saleUser, boolean isRetailSale, boolean isDiscountRate, String discountAmt, String otherAmt, String investAmt, List<Map<String,Object>> listData, String shipDate, String linkId, String linkMan, String linkTel, String linkAddress, String fetOrderAmt, String accountId, int saleType, String fractionAmt) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BranchId", branchId);
		json.put("SaleId", saleId);
		json.put("SaveMode", saveMode);
		json.put("RateAmt", rateAmt);
		json.put("IsOpenSaleTaxRate", isOpenSaleTaxRate);
		json.put("BillNo", billNo);
		json.put("ClientName", clientName);
		json.put("SaleDate", saleDate);
		json.put("SaleAmt", saleAmt);
		json.put("DiscountRate", discountRate);
		json.put("DiscountAmt2", discountAmt2);
		json.put("SaleRemark", saleRemark);
		json.put("SaleUser", saleUser);
		json.put("IsRetailSale", isRetailSale);
		json.put("IsDiscountRate", isDiscountRate);
		json.put("DiscountAmt", discountAmt);
		json.put("OtherAmt", otherAmt);
		json.put("InvestAmt", investAmt);
		json.put("ListData", listData == null ? null : new JSONArray(listData));
		json.put("ShipDate", shipDate);
		json.put("LinkId", linkId);
		json.put("LinkMan", linkMan);
		json.put("LinkTel", linkTel);
		json.put("LinkAddress", linkAddress);
		json.put("FetOrderAmt", fetOrderAmt);
		json.put("AccountId", accountId);
		json.put("SaleType", saleType);
		json.put("FractionAmt", fractionAmt);
		request(ACT__SaleOrder_SaveSaleOrder, json);
	}

	/** Save sale order (ACT__SaleOrder_SaveSaleOrder). */
	public void saveSaleOrder(String branchId, String saleId, String payTypeId, String rateAmt, String isOpenSaleTaxRate, String billID, String name, String date, String amount, String discountRate, String discountAmount, String remark, String saleUserId, boolean isRetail, boolean isDiscountByRate, String totalAmount, String otherAmt, String shouldAmt, List<Map<String,Object>> listData, String sendDate, String clientCreditLimit, String clientLink, String clientTel, String receAddress, String packageMoney, String accountId, int saleType, String commissionAmount, String billNo, String busiFileName, double commission) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BranchId", branchId);
		json.put("SaleId", saleId);
		json.put("PayTypeId", payTypeId);
		json.put("RateAmt", rateAmt);
		json.put("IsOpenSaleTaxRate", isOpenSaleTaxRate);
		json.put("BillID", billID);
		json.put("Name", name);
		json.put("Date", date);
		json.put("Amount", amount);
		json.put("DiscountRate", discountRate);
		json.put("DiscountAmount", discountAmount);
		json.put("Remark", remark);
		json.put("SaleUserId", saleUserId);
		json.put("IsRetail", isRetail);
		json.put("IsDiscountByRate", isDiscountByRate);
		json.put("TotalAmount", totalAmount);
		json.put("OtherAmt", otherAmt);
		json.put("ShouldAmt", shouldAmt);
		json.put("ListData", listData == null ? null : new JSONArray(listData));
		json.put("SendDate", sendDate);
		json.put("ClientCreditLimit", clientCreditLimit);
		json.put("ClientLink", clientLink);
		json.put("ClientTel", clientTel);
		json.put("ReceAddress", receAddress);
		json.put("PackageMoney", packageMoney);
		json.put("AccountId", accountId);
		json.put("SaleType", saleType);
		json.put("CommissionAmount", commissionAmount);
		json.put("BillNo", billNo);
		json.put("BusiFileName", busiFileName);
		json.put("Commission", commission);
		request(ACT__SaleOrder_SaveSaleOrder, json);
	}

	/** Save sale order for multi warehouse (ACT__SaleOrder_SaveSaleOrder). */
	public void saveSaleOrderForMultiWarehouse(String branchId, String saleId, String auditFlag, String taxRateAmt, String isOpenSaleTaxRate, String billNo, String clientName, String saleTime, String amt, String discountRate, String afterDiscountMoney, String remark, String saleUser, boolean isRetailSale, boolean isDiscountRate, String discountAmt, String otherAmt, String afterDiscountAmt, List<Map<String,Object>> listData, String sendDate, String linkToClient, String clientLink, String clientTel, String clientAddress, String fetFAReceAmt, String accountId, int saleType, String oddAmt) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BranchId", branchId);
		json.put("SaleId", saleId);
		json.put("AuditFlag", auditFlag);
		json.put("TaxRateAmt", taxRateAmt);
		json.put("IsOpenSaleTaxRate", isOpenSaleTaxRate);
		json.put("BillNo", billNo);
		json.put("ClientName", clientName);
		json.put("SaleTime", saleTime);
		json.put("Amt", amt);
		json.put("DiscountRate", discountRate);
		json.put("AfterDiscountMoney", afterDiscountMoney);
		json.put("Remark", remark);
		json.put("SaleUser", saleUser);
		json.put("IsRetailSale", isRetailSale);
		json.put("IsDiscountRate", isDiscountRate);
		json.put("DiscountAmt", discountAmt);
		json.put("OtherAmt", otherAmt);
		json.put("AfterDiscountAmt", afterDiscountAmt);
		json.put("ListData", listData == null ? null : new JSONArray(listData));
		json.put("SendDate", sendDate);
		json.put("LinkToClient", linkToClient);
		json.put("ClientLink", clientLink);
		json.put("ClientTel", clientTel);
		json.put("ClientAddress", clientAddress);
		json.put("FetFAReceAmt", fetFAReceAmt);
		json.put("AccountId", accountId);
		json.put("SaleType", saleType);
		json.put("OddAmt", oddAmt);
		request(ACT__SaleOrder_SaveSaleOrder, json);
	}

	/** Save sale order for multi warehouse (ACT__SaleOrder_SaveSaleOrder). */
	public void saveSaleOrderForMultiWarehouse(String branchId, String saleId, String auditFlag, String taxRateAmt, String isOpenSaleTaxRate, String billID, String clientName, String saleTime, String amt, String discountRate, String afterDiscountMoney, String remark, String saleUser, boolean isRetailSale, boolean isDiscountRate, String discountAmt, String otherAmt, String afterDiscountAmt, List<Map<String,Object>> listData, String sendDate, String linkToClient, String clientLink, String clientTel, String clientAddress, String fetFAReceAmt, String accountId, int saleType, String oddAmt, String billNo, String busiFileName, double commission) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BranchId", branchId);
		json.put("SaleId", saleId);
		json.put("AuditFlag", auditFlag);
		json.put("TaxRateAmt", taxRateAmt);
		json.put("IsOpenSaleTaxRate", isOpenSaleTaxRate);
		json.put("BillID", billID);
		json.put("ClientName", clientName);
		json.put("SaleTime", saleTime);
		json.put("Amt", amt);
		json.put("DiscountRate", discountRate);
		json.put("AfterDiscountMoney", afterDiscountMoney);
		json.put("Remark", remark);
		json.put("SaleUser", saleUser);
		json.put("IsRetailSale", isRetailSale);
		json.put("IsDiscountRate", isDiscountRate);
		json.put("DiscountAmt", discountAmt);
		json.put("OtherAmt", otherAmt);
		json.put("AfterDiscountAmt", afterDiscountAmt);
		json.put("ListData", listData == null ? null : new JSONArray(listData));
		json.put("SendDate", sendDate);
		json.put("LinkToClient", linkToClient);
		json.put("ClientLink", clientLink);
		json.put("ClientTel", clientTel);
		json.put("ClientAddress", clientAddress);
		json.put("FetFAReceAmt", fetFAReceAmt);
		json.put("AccountId", accountId);
		json.put("SaleType", saleType);
		json.put("OddAmt", oddAmt);
		json.put("BillNo", billNo);
		json.put("BusiFileName", busiFileName);
		json.put("Commission", commission);
		request(ACT__SaleOrder_SaveSaleOrder, json);
	}

	/** Set sale audit state (ACT__SaleOrder_SetSaleAuditState). */
	public void setSaleAuditState(String saleId, String auditState, String saleNo) {
		JSONObject json = new JSONObject();
		try {
			json.put("SaleId", saleId);
			json.put("AuditState", auditState);
			json.put("SaleNo", saleNo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request(ACT__SaleOrder_SetSaleAuditState, json);
	}

	/** Write back sale order (ACT_SaleOrder_WriteBackSaleOrder). */
	public void writeBackSaleOrder(String saleId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SaleId", saleId);
		request(ACT_SaleOrder_WriteBackSaleOrder, json);
	}
}
