/*
 * Sends sale-order requests to the back end. Each public method passes an action constant to the
 * inherited post or postLenient, followed by alternating key and value arguments. The answer goes
 * to the screen behind the BaseActivity given to the constructor, under that constant. No request
 * data is kept in fields, so calls are independent and may come in any order. Several methods
 * share one action string, so a screen that issues more than one of them cannot tell their answers
 * apart by action name alone.
 */
package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Sale orders and online orders.
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class SaleOrderBusiness extends BaseBusiness {

	/**
	 * Each action value here equals its constant's name, spelling included, so the string handle()
	 * receives is exactly the identifier; changing a constant's value without its name, or the
	 * reverse, breaks that match.
	 */
	public static final String ACT_SaleOder_BatchOperate = "ACT_SaleOder_BatchOperate";
	public static final String ACT_SaleOder_isUserHasWarehousePerm = "ACT_SaleOder_isUserHasWarehousePerm";
	public static final String ACT_SaleOrder_GetBatchOperate = "ACT_SaleOrder_GetBatchOperate";
	public static final String ACT_SaleOrder_QueryOnlineSaleLogBySaleId = "ACT_SaleOrder_QueryOnlineSaleLogBySaleId";
	public static final String ACT_SaleOrder_QuerySaleOrderById = "ACT_SaleOrder_QuerySaleOrderById";
	public static final String ACT_SaleOrder_QuerySaleOrderList = "ACT_SaleOrder_QuerySaleOrderList";
	/**
	 * Shared by closeOnlineSaleBill and writeBackSaleOrder; the two payloads differ only in
	 * whether CloseReasonEditText is present.
	 */
	public static final String ACT_SaleOrder_WriteBackSaleOrder = "ACT_SaleOrder_WriteBackSaleOrder";
	public static final String ACT__SaleOrder_SaveSaleOrder = "ACT__SaleOrder_SaveSaleOrder";
	public static final String ACT__SaleOrder_SetSaleAuditState = "ACT__SaleOrder_SetSaleAuditState";
	public static final String ACT__SaleOrder_queryRelateSaleDetail = "ACT__SaleOrder_queryRelateSaleDetail";
	/**
	 * Holds the same string as SalesProfitBusiness.ACT_queryProductStock, so both requests answer
	 * under one action name even though this class sends ProductCountList and that one sends
	 * ProductId.
	 */
	public static final String ACT_queryProductStock = "ACT_queryProductStock";

	public SaleOrderBusiness(BaseActivity act) {
		super(act);
	}

	/**
	 * All six values travel as strings under their own keys; the ids of several sales are packed
	 * by the caller into selectedSaleIds, and this method does no splitting or checking.
	 */
	public void batchOperateSaleOrder(String batchOperateType, String selectedSaleIds, String selectedBranchId, String selectedWarehouseId, String selectedAccountId, String settleType) throws JSONException {
		post(ACT_SaleOder_BatchOperate, "BatchOperateType", batchOperateType, "SelectedSaleIds", selectedSaleIds,
				"SelectedBranchId", selectedBranchId, "SelectedWarehouseId", selectedWarehouseId,
				"SelectedAccountId", selectedAccountId, "SettleType", settleType);
	}

	/**
	 * Posts under the write-back action, the same one writeBackSaleOrder uses, adding the close
	 * reason text; an answer to either call reaches handle() under
	 * ACT_SaleOrder_WriteBackSaleOrder.
	 */
	public void closeOnlineSaleBill(String saleId, String closeReasonEditText) throws JSONException {
		post(ACT_SaleOrder_WriteBackSaleOrder, "SaleId", saleId, "CloseReasonEditText", closeReasonEditText);
	}

	/**
	 * Sends no parameters beyond the action itself.
	 */
	public void getBatchState() throws JSONException {
		post(ACT_SaleOrder_GetBatchOperate);
	}

	/**
	 * Single-warehouse form: sends SaleUserId and WarehouseId, keys that differ from the overload
	 * below although both post the same action.
	 */
	public void isUserHasWarehousePerm(String saleUserId, String warehouseId) throws JSONException {
		post(ACT_SaleOder_isUserHasWarehousePerm, "SaleUserId", saleUserId, "WarehouseId", warehouseId);
	}

	/**
	 * Multi-warehouse form: the ids go as a JSONArray under WarehouseIds and the user under
	 * UserId, so the back end sees a different key set from the single-warehouse overload while
	 * handle() sees the same action name.
	 */
	public void isUserHasWarehousePerm(String userId, JSONArray warehouseIds) throws JSONException {
		post(ACT_SaleOder_isUserHasWarehousePerm, "UserId", userId, "WarehouseIds", warehouseIds);
	}

	/**
	 * Goes through postLenient, which the compiler lets this method call without declaring
	 * JSONException, so callers need no try block here.
	 */
	public void queryOnlineSaleLog(String saleId) {
		postLenient(ACT_SaleOrder_QueryOnlineSaleLogBySaleId, "SaleId", saleId);
	}

	/**
	 * productCountList is sent as the given JSONArray under ProductCountList; its entries are
	 * built by the caller.
	 */
	public void queryProductListStock(JSONArray productCountList) throws JSONException {
		post(ACT_queryProductStock, "ProductCountList", productCountList);
	}

	public void queryRelateSale(String saleId) throws JSONException {
		post(ACT__SaleOrder_queryRelateSaleDetail, "SaleId", saleId);
	}

	/**
	 * All three values are sent as given; the method does not check that any of them is set.
	 */
	public void querySaleOrderById(String saleId, String saleNo, String queryType) throws JSONException {
		post(ACT_SaleOrder_QuerySaleOrderById, "SaleId", saleId, "SaleNo", saleNo, "QueryType", queryType);
	}

	/**
	 * Sends the same action and the same three keys as querySaleOrderById, so the two calls
	 * produce identical requests and their answers arrive under the same action name.
	 */
	public void querySaleOrderByIdForOrderOnline(String saleId, String saleNo, String queryType) throws JSONException {
		post(ACT_SaleOrder_QuerySaleOrderById, "SaleId", saleId, "SaleNo", saleNo, "QueryType", queryType);
	}

	/**
	 * Pages are chosen by pageIndex and pageSize, which are ints like saleType; everything else
	 * goes as a string, including all start and end dates, so the caller fixes their format. With
	 * so many adjacent String parameters, swapping two of them still compiles, so keep argument
	 * order in step with the key order below.
	 */
	public void querySaleOrderList(String billType, String auditState, String relateId, String branchId, String queryType, String remark, String isSaleOrder, String writeBack, String searchKey, String createStartDate, String createEndDate, String saleStartDate, String saleEndDate, String saleUserId, String operatorId, String stockTakingId, int pageIndex, int pageSize, String deliverStartDate, String deliverEndDate, String warehouseId, String orderBy, String rank, int saleType) throws JSONException {
		post(ACT_SaleOrder_QuerySaleOrderList, "BillType", billType, "AuditState", auditState, "RelateId", relateId,
				"BranchId", branchId, "QueryType", queryType, "Remark", remark, "IsSaleOrder", isSaleOrder,
				"WriteBack", writeBack, "SearchKey", searchKey, "CreateStartDate", createStartDate,
				"CreateEndDate", createEndDate, "SaleStartDate", saleStartDate, "SaleEndDate", saleEndDate,
				"SaleUserId", saleUserId, "OperatorId", operatorId, "StockTakingId", stockTakingId,
				"PageIndex", pageIndex, "PageSize", pageSize, "DeliverStartDate", deliverStartDate,
				"DeliverEndDate", deliverEndDate, "WarehouseId", warehouseId, "OrderBy", orderBy, "Rank", rank,
				"SaleType", saleType);
	}

	/**
	 * Same request as the overload above plus IsBatchMode as a boolean and HasImageRemark as a
	 * string; callers of the shorter overload send neither key.
	 */
	public void querySaleOrderList(String billType, String auditState, String relateId, String branchId, String queryType, String remark, String isSaleOrder, String writeBack, String searchKey, String createStartDate, String createEndDate, String saleStartDate, String saleEndDate, String saleUserId, String operatorId, String stockTakingId, int pageIndex, int pageSize, String deliverStartDate, String deliverEndDate, String warehouseId, String orderBy, String rank, int saleType, boolean isBatchMode, String hasImageRemark) throws JSONException {
		post(ACT_SaleOrder_QuerySaleOrderList, "BillType", billType, "AuditState", auditState, "RelateId", relateId,
				"BranchId", branchId, "QueryType", queryType, "Remark", remark, "IsSaleOrder", isSaleOrder,
				"WriteBack", writeBack, "SearchKey", searchKey, "CreateStartDate", createStartDate,
				"CreateEndDate", createEndDate, "SaleStartDate", saleStartDate, "SaleEndDate", saleEndDate,
				"SaleUserId", saleUserId, "OperatorId", operatorId, "StockTakingId", stockTakingId,
				"PageIndex", pageIndex, "PageSize", pageSize, "DeliverStartDate", deliverStartDate,
				"DeliverEndDate", deliverEndDate, "WarehouseId", warehouseId, "OrderBy", orderBy, "Rank", rank,
				"SaleType", saleType, "IsBatchMode", isBatchMode, "HasImageRemark", hasImageRemark);
	}

	/**
	 * Saves one sale order under the shared save action. listData holds one map per line and is
	 * turned into an org.json JSONArray whose entries become JSON objects; for example, two maps
	 * give an array of two objects. A null list is passed on as null instead of an empty array.
	 * Amounts and rates go as strings, exactly as the caller formatted them.
	 */
	public void saveSaleOrder(String branchId, String saleId, String saveMode, String rateAmt, String isOpenSaleTaxRate, String billNo, String clientName, String saleDate, String saleAmt, String discountRate, String discountAmt2, String saleRemark, String saleUser, boolean isRetailSale, boolean isDiscountRate, String discountAmt, String otherAmt, String investAmt, List<Map<String,Object>> listData, String shipDate, String linkId, String linkMan, String linkTel, String linkAddress, String fetOrderAmt, String accountId, int saleType, String fractionAmt) throws JSONException {
		post(ACT__SaleOrder_SaveSaleOrder, "BranchId", branchId, "SaleId", saleId, "SaveMode", saveMode,
				"RateAmt", rateAmt, "IsOpenSaleTaxRate", isOpenSaleTaxRate, "BillNo", billNo, "ClientName", clientName,
				"SaleDate", saleDate, "SaleAmt", saleAmt, "DiscountRate", discountRate, "DiscountAmt2", discountAmt2,
				"SaleRemark", saleRemark, "SaleUser", saleUser, "IsRetailSale", isRetailSale,
				"IsDiscountRate", isDiscountRate, "DiscountAmt", discountAmt, "OtherAmt", otherAmt,
				"InvestAmt", investAmt, "ListData", listData == null ? null : new JSONArray(listData),
				"ShipDate", shipDate, "LinkId", linkId, "LinkMan", linkMan, "LinkTel", linkTel,
				"LinkAddress", linkAddress, "FetOrderAmt", fetOrderAmt, "AccountId", accountId, "SaleType", saleType,
				"FractionAmt", fractionAmt);
	}

	/**
	 * Same save action but a different key vocabulary: PayTypeId, BillID, Name, Date and Amount
	 * replace the first overload's SaveMode, BillNo, ClientName, SaleDate and SaleAmt, and BillNo,
	 * BusiFileName and a numeric Commission are added. The two overloads' parameters do not line
	 * up by position, so do not mix their meanings.
	 */
	public void saveSaleOrder(String branchId, String saleId, String payTypeId, String rateAmt, String isOpenSaleTaxRate, String billID, String name, String date, String amount, String discountRate, String discountAmount, String remark, String saleUserId, boolean isRetail, boolean isDiscountByRate, String totalAmount, String otherAmt, String shouldAmt, List<Map<String,Object>> listData, String sendDate, String clientCreditLimit, String clientLink, String clientTel, String receAddress, String packageMoney, String accountId, int saleType, String commissionAmount, String billNo, String busiFileName, double commission) throws JSONException {
		post(ACT__SaleOrder_SaveSaleOrder, "BranchId", branchId, "SaleId", saleId, "PayTypeId", payTypeId,
				"RateAmt", rateAmt, "IsOpenSaleTaxRate", isOpenSaleTaxRate, "BillID", billID, "Name", name,
				"Date", date, "Amount", amount, "DiscountRate", discountRate, "DiscountAmount", discountAmount,
				"Remark", remark, "SaleUserId", saleUserId, "IsRetail", isRetail, "IsDiscountByRate", isDiscountByRate,
				"TotalAmount", totalAmount, "OtherAmt", otherAmt, "ShouldAmt", shouldAmt,
				"ListData", listData == null ? null : new JSONArray(listData), "SendDate", sendDate,
				"ClientCreditLimit", clientCreditLimit, "ClientLink", clientLink, "ClientTel", clientTel,
				"ReceAddress", receAddress, "PackageMoney", packageMoney, "AccountId", accountId, "SaleType", saleType,
				"CommissionAmount", commissionAmount, "BillNo", billNo, "BusiFileName", busiFileName,
				"Commission", commission);
	}

	/**
	 * Multi-warehouse variant of the save, still on ACT__SaleOrder_SaveSaleOrder; keys such as
	 * AuditFlag, TaxRateAmt, SaleTime and OddAmt set it apart from both saveSaleOrder overloads,
	 * and listData follows the same null-or-JSONArray rule.
	 */
	public void saveSaleOrderForMultiWarehouse(String branchId, String saleId, String auditFlag, String taxRateAmt, String isOpenSaleTaxRate, String billNo, String clientName, String saleTime, String amt, String discountRate, String afterDiscountMoney, String remark, String saleUser, boolean isRetailSale, boolean isDiscountRate, String discountAmt, String otherAmt, String afterDiscountAmt, List<Map<String,Object>> listData, String sendDate, String linkToClient, String clientLink, String clientTel, String clientAddress, String fetFAReceAmt, String accountId, int saleType, String oddAmt) throws JSONException {
		post(ACT__SaleOrder_SaveSaleOrder, "BranchId", branchId, "SaleId", saleId, "AuditFlag", auditFlag,
				"TaxRateAmt", taxRateAmt, "IsOpenSaleTaxRate", isOpenSaleTaxRate, "BillNo", billNo,
				"ClientName", clientName, "SaleTime", saleTime, "Amt", amt, "DiscountRate", discountRate,
				"AfterDiscountMoney", afterDiscountMoney, "Remark", remark, "SaleUser", saleUser,
				"IsRetailSale", isRetailSale, "IsDiscountRate", isDiscountRate, "DiscountAmt", discountAmt,
				"OtherAmt", otherAmt, "AfterDiscountAmt", afterDiscountAmt,
				"ListData", listData == null ? null : new JSONArray(listData), "SendDate", sendDate,
				"LinkToClient", linkToClient, "ClientLink", clientLink, "ClientTel", clientTel,
				"ClientAddress", clientAddress, "FetFAReceAmt", fetFAReceAmt, "AccountId", accountId,
				"SaleType", saleType, "OddAmt", oddAmt);
	}

	/**
	 * Extends the overload above with BillNo, BusiFileName and Commission, and sends its sixth
	 * argument under BillID instead of BillNo, so this payload carries both BillID and BillNo.
	 */
	public void saveSaleOrderForMultiWarehouse(String branchId, String saleId, String auditFlag, String taxRateAmt, String isOpenSaleTaxRate, String billID, String clientName, String saleTime, String amt, String discountRate, String afterDiscountMoney, String remark, String saleUser, boolean isRetailSale, boolean isDiscountRate, String discountAmt, String otherAmt, String afterDiscountAmt, List<Map<String,Object>> listData, String sendDate, String linkToClient, String clientLink, String clientTel, String clientAddress, String fetFAReceAmt, String accountId, int saleType, String oddAmt, String billNo, String busiFileName, double commission) throws JSONException {
		post(ACT__SaleOrder_SaveSaleOrder, "BranchId", branchId, "SaleId", saleId, "AuditFlag", auditFlag,
				"TaxRateAmt", taxRateAmt, "IsOpenSaleTaxRate", isOpenSaleTaxRate, "BillID", billID,
				"ClientName", clientName, "SaleTime", saleTime, "Amt", amt, "DiscountRate", discountRate,
				"AfterDiscountMoney", afterDiscountMoney, "Remark", remark, "SaleUser", saleUser,
				"IsRetailSale", isRetailSale, "IsDiscountRate", isDiscountRate, "DiscountAmt", discountAmt,
				"OtherAmt", otherAmt, "AfterDiscountAmt", afterDiscountAmt,
				"ListData", listData == null ? null : new JSONArray(listData), "SendDate", sendDate,
				"LinkToClient", linkToClient, "ClientLink", clientLink, "ClientTel", clientTel,
				"ClientAddress", clientAddress, "FetFAReceAmt", fetFAReceAmt, "AccountId", accountId,
				"SaleType", saleType, "OddAmt", oddAmt, "BillNo", billNo, "BusiFileName", busiFileName,
				"Commission", commission);
	}

	/**
	 * Sets the audit state of one sale via postLenient, so like queryOnlineSaleLog it declares no
	 * JSONException; SaleNo is sent alongside SaleId.
	 */
	public void setSaleAuditState(String saleId, String auditState, String saleNo) {
		postLenient(ACT__SaleOrder_SetSaleAuditState, "SaleId", saleId, "AuditState", auditState, "SaleNo", saleNo);
	}

	/**
	 * Sends only SaleId; closeOnlineSaleBill posts the same action with a close reason added.
	 */
	public void writeBackSaleOrder(String saleId) throws JSONException {
		post(ACT_SaleOrder_WriteBackSaleOrder, "SaleId", saleId);
	}
}
