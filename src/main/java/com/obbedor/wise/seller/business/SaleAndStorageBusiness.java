/*
 * Turns each sale, purchase, stock and settings request into one call on the BaseBusiness senders,
 * with one public method per request shape. Most methods pass post() or postLenient() an action
 * constant followed by alternating key and value arguments. That constant's string is also the
 * name the answer comes back under, so it is the only link between a call and its handler.
 * addMerchandise(Object), both takeOrder methods and checkSycData instead hand a body they build,
 * or null, to request() or requestServer(). jsonValue turns arbitrary objects into org.json values
 * for those methods and for updateWarehouseLockState(List). Many actions are shared by several
 * overloads or methods with different key sets, and the class declares no fields besides its
 * String constants.
 */
package com.obbedor.wise.seller.business;

import com.google.gson.Gson;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sales, purchases, returns, stock, products, warehouses, branches, units and system defaults.
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class SaleAndStorageBusiness extends BaseBusiness {

	/**
	 * Each value below is sent as the action name and is the key its answer returns under, so a
	 * handler must compare against these constants rather than retyped text. The values follow no
	 * single pattern: some carry a class-name prefix, some are bare, and several differ from their
	 * field names. This one's prefix is tenementBusiness rather than this class's name.
	 */
	public static final String ACT_QueryBillNoByType = "tenementBusiness.QueryBillNoByType";
	public static final String ACT_QueryCustomerList = "SaleAndStorageBusiness.ACT_QueryCustomerList";
	public static final String ACT_QueryInventory = "SaleAndStorageBusiness.ACT_QueryInventory";
	public static final String ACT_QueryIsHasGift = "SaleAndStorageBusiness.ACT_QueryIsHasGift";
	public static final String ACT_QueryProduct = "SaleAndStorageBusiness.ACT_QueryProduct";
	public static final String ACT_QueryProductByBarcode = "SaleAndStorageBusiness.ACT_QueryProductByBarcode";
	public static final String ACT_QueryProductPackage = "SaleAndStorageBusiness.ACT_QueryProductPackage";
	public static final String ACT_QuerySupplier = "SaleAndStorageBusiness.ACT_QuerySupplier";
	public static final String ACT_Sale_QuerySaleById = "SaleAndStorageBusiness.ACT_Sale_QuerySaleById";
	public static final String ACT_Sale_QuerySales = "SaleAndStorageBusiness.ACT_Sale_QuerySales";
	public static final String ACT_Sale_SaveSale = "SaleAndStorageBusiness.ACT_Sale_SaveSale";
	public static final String ACT_Sale_UpdateSaleInfo = "SaleAndStorageBusiness.ACT_Sale_UpdateSaleInfo";
	public static final String ACT_Sale_removeSale = "SaleAndStorageBusiness.ACT_Sale_removeSale";
	public static final String ACT_StoreReserve_GetSOBState = "SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState";
	/**
	 * This field and the five after it lack the ACT_ prefix, but they are used as action names
	 * exactly like the others.
	 */
	public static final String QueryBuyIdByBuyNo = "SaleAndStorageBusiness.QueryBuyIdByBuyNo";
	public static final String QueryProductByProductIdAndBuyId = "SaleAndStorageBusiness.QueryProductByProductIdAndBuyId";
	public static final String QuerySaleIdBySaleNo = "SaleAndStorageBusiness.QuerySaleIdBySaleNo";
	/**
	 * queryBuyById, queryBuyList and saveBuyBill share their names with methods of this class.
	 * Java keeps fields and methods in separate namespaces, so inside those methods the bare name
	 * passed to post() is the String field and not a recursive call.
	 */
	public static final String queryBuyById = "SaleAndStorageBusiness.queryBuyById";
	public static final String queryBuyList = "SaleAndStorageBusiness.queryBuyList";
	public static final String saveBuyBill = "SaleAndStorageBusiness.saveBuyBill";
	/**
	 * Shared by addManyProductRelation and addProductRelation, so the answers to both arrive under
	 * this one name.
	 */
	public static final String ACT_AddProductRelation = "ACT_AddProductRelation";
	public static final String ACT_BATCH_ORDER_ONLINE_BATCH_OPERATE = "ACT_BATCH_ORDER_ONLINE_BATCH_OPERATE";
	public static final String ACT_BATCH_ORDER_ONLINE_BATCH_STATE = "ACT_BATCH_ORDER_ONLINE_BATCH_STATE";
	public static final String ACT_BatchRemoveProductLabel = "ACT_BatchRemoveProductLabel";
	public static final String ACT_BatchUpdateProductLabel = "ACT_BatchUpdateProductLabel";
	public static final String ACT_Bill_QueryProductCount = "ACT_Bill_QueryProductCount";
	public static final String ACT_Branch_QueryBranchById = "ACT_Branch_QueryBranchById";
	public static final String ACT_Branch_QueryBranchList = "ACT_Branch_QueryBranchList";
	public static final String ACT_Branch_RemoveBranchById = "ACT_Branch_RemoveBranchById";
	public static final String ACT_Branch_SaveBranch = "ACT_Branch_SaveBranch";
	public static final String ACT_Branch_queryBranchExist = "ACT_Branch_queryBranchExist";
	public static final String ACT_BuyReturn_QueryBuyReturnById = "ACT_BuyReturn_QueryBuyReturnById";
	public static final String ACT_BuyReturn_QueryBuyReturnList = "ACT_BuyReturn_QueryBuyReturnList";
	public static final String ACT_BuyReturn_SaveBuyReturn = "ACT_BuyReturn_SaveBuyReturn";
	public static final String ACT_BuyReturn_WriteBackBuyReturn = "ACT_BuyReturn_WriteBackBuyReturn";
	public static final String ACT_Buy_WriteBackBuy = "ACT_Buy_WriteBackBuy";
	public static final String ACT_CHANGE_PRICE = "ACT_CHANGE_PRICE";
	public static final String ACT_CancleTopMerchandise = "ACT_CancleTopMerchandise";
	/**
	 * Used by changeSOBState; getSOBState sends the same SOBId key under
	 * ACT_StoreReserve_GetSOBState.
	 */
	public static final String ACT_ChangeSOBState = "SaleAndStorageBusiness.ChangeSOBState";
	public static final String ACT_CheckSaleCanPay = "ACT_CheckSaleCanPay";
	public static final String ACT_CheckSaleCanShare = "ACT_CheckSaleCanShare";
	public static final String ACT_CheckSycData = "SaleAndStorageBusiness.CheckSycData";
	public static final String ACT_ClearProductRelation = "ACT_ClearProductRelation";
	public static final String ACT_Config_Sn = "ACT_Config_Sn";
	public static final String ACT_Config_TaxRate_Buy = "ACT_Config_TaxRate_Buy";
	public static final String ACT_Config_TaxRate_Sale = "ACT_Config_TaxRate_Sale";
	public static final String ACT_GetAllReserve = "ACT_GetAllReserve";
	public static final String ACT_Main_QueryLastMoneyRecord = "ACT_Main_QueryLastMoneyRecord";
	public static final String ACT_Main_QuerySaleForMain = "ACT_Main_QuerySaleForMain";
	public static final String ACT_ORDER_TAKING = "ACT_ORDER_TAKING";
	public static final String ACT_PRODUCT_BATCH_SHELF = "ACT_PRODUCT_BATCH_SHELF";
	public static final String ACT_ProductClassSetting_QueryProductClassList = "ACT_ProductClassSetting_QueryProductClassList";
	public static final String ACT_ProductClassSetting_RemoveProductClass = "ACT_ProductClassSetting_RemoveProductClass";
	public static final String ACT_ProductClassSetting_SaveProductClass = "ACT_ProductClassSetting_SaveProductClass";
	/**
	 * The value ends in a space, so an answer to queryPropertyList() matches this constant only
	 * when the trailing space is included.
	 */
	public static final String ACT_Product_QueryPropertyNameList = "ACT_Product_QueryPropertyNameList ";
	public static final String ACT_Product_QuerySnList = "ACT_Product_QuerySnList";
	public static final String ACT_QUERY_COMMODITY_DESCRIPTION = "ACT_QUERY_COMMODITY_DESCRIPTION";
	public static final String ACT_QUERY_COMMODITY_RELATE = "ACT_QUERY_COMMODITY_RELATE";
	public static final String ACT_QUERY_ORDER_ONLINE_SALE_LIST = "ACT_QUERY_ORDER_ONLINE_SALE_LIST";
	public static final String ACT_QueryCurrentActivityCount = "ACT_QueryCurrentActivityCount";
	public static final String ACT_QueryEmployee = "SaleAndStorageBusiness.QueryEmployee";
	public static final String ACT_QueryInitMerchandiseList = "ACT_QueryInitMerchandiseList";
	public static final String ACT_QueryMerchandiseByBarCode = "ACT_QueryMerchandiseByBarCode";
	public static final String ACT_QueryMerchandiseById = "ACT_QueryMerchandiseById";
	/**
	 * The value has no ACT_ prefix. Five query methods send to this one action with different key
	 * sets, so their answers cannot be told apart by action name alone.
	 */
	public static final String ACT_QueryMerchandiseList = "QueryMerchandiseList";
	public static final String ACT_QueryNearSpecialPriceByProductId = "ACT_QueryNearSpecialPriceByProductId";
	public static final String ACT_RealTime_IO = "ACT_RealTime_IO";
	public static final String ACT_RemoveMerchandise = "ACT_RemoveMerchandise";
	public static final String ACT_SaleAndStorage_DetailProductInitStock = "ACT_SaleAndStorage_DetailProductInitStock";
	public static final String ACT_SaleAndStorage_DetailProductInvWarning = "ACT_SaleAndStorage_DetailProductInvWarning";
	public static final String ACT_SaleAndStorage_DetailProductSnList = "ACT_SaleAndStorage_DetailProductSnList";
	public static final String ACT_SaleAndStorage_QueryBarCodeExist = "ACT_SaleAndStorage_QueryBarCodeExist";
	public static final String ACT_SaleReturn_QuerySaleReturnById = "ACT_SaleReturn_QuerySaleReturnById";
	public static final String ACT_SaleReturn_QuerySaleReturnList = "ACT_SaleReturn_QuerySaleReturnList";
	public static final String ACT_SaleReturn_SaveSaleReturn = "ACT_SaleReturn_SaveSaleReturn";
	public static final String ACT_SaleReturn_WriteBackSaleReturn = "ACT_SaleReturn_WriteBackSaleReturn";
	public static final String ACT_Sale_CloseSale = "ACT_Sale_CloseSale";
	public static final String ACT_Sale_WriteBackSale = "ACT_Sale_WriteBackSale";
	public static final String ACT_SaveMerchandise = "ACT_SaveMerchandise";
	public static final String ACT_Sn_QueryProductByCode = "ACT_Sn_QueryProductByCode";
	public static final String ACT_StoreReserve_QueryTakByBillIdNoProduct = "ACT_StoreReserve_QueryTakByBillIdNoProduct";
	public static final String ACT_StoreReserve_QueryTakProductByBillId = "ACT_StoreReserve_QueryTakProductByBillId";
	public static final String ACT_StoreReserve_SaveReserve = "ACT_StoreReserve_SaveReserve";
	public static final String ACT_StoreReserve_WriteBack = "ACT_StoreReserve_WriteBack";
	public static final String ACT_StoreReserve_queryInventoryDraftDetail = "ACT_StoreReserve_queryInventoryDraftDetail";
	/**
	 * Its prefix is SystemConfig, not this class's name; querySysConfigValue is its only sender
	 * here.
	 */
	public static final String ACT_SysConfigValue = "SystemConfig.SysConfigValue";
	public static final String ACT_SysConfig_PriceDecimalDigits = "ACT_SysConfig_PriceDecimalDigits";
	public static final String ACT_TopMerchandise = "ACT_TopMerchandise";
	public static final String ACT_Transfer_QueryTransferList = "ACT_Transfer_QueryTransferList";
	public static final String ACT_Transfer_RemoveTransfer = "ACT_Transfer_RemoveTransfer";
	public static final String ACT_Transfer_SaveTransfer = "ACT_Transfer_SaveTransfer";
	public static final String ACT_UnitSetting_QueryUnitById = "ACT_UnitSetting_QueryUnitById";
	public static final String ACT_UnitSetting_QueryUnitDropDownList = "ACT_UnitSetting_QueryUnitDropDownList";
	public static final String ACT_UnitSetting_QueryUnitList = "ACT_UnitSetting_QueryUnitList";
	public static final String ACT_UnitSetting_RemoveUnit = "ACT_UnitSetting_RemoveUnit";
	public static final String ACT_UnitSetting_SaveUnit = "ACT_UnitSetting_SaveUnit";
	public static final String ACT_UpdateBarCodeHot = "SaleAndStorageBusiness.UpdateBarCodeHot";
	public static final String ACT_UpdateProductState = "ACT_UpdateProductState";
	public static final String ACT_UpdateSalePayState = "SaleAndStorageBusiness.UpdateSalePayState";
	public static final String ACT_UploadProductPhotoLogo = "ACT_UploadProductPhotoLogo";
	public static final String ACT_WareHouse_QueryWareHouseById = "ACT_WareHouse_QueryWareHouseById";
	public static final String ACT_WareHouse_QueryWareHouseCount = "ACT_WareHouse_QueryWareHouseCount";
	public static final String ACT_WareHouse_QueryWareHouseDropDownList = "ACT_WareHouse_QueryWareHouseDropDownList";
	public static final String ACT_WareHouse_QueryWareHouseList = "ACT_WareHouse_QueryWareHouseList";
	public static final String ACT_WareHouse_RemoveWareHouseById = "ACT_WareHouse_RemoveWareHouseById";
	public static final String ACT_WareHouse_SaveWareHouse = "ACT_WareHouse_SaveWareHouse";
	public static final String ACT_WareHouse_UpdateWarehouseLockState = "ACT_WareHouse_UpdateWarehouseLockState";
	public static final String ACT_getDefaultPrintDeviceByUserId = "ACT_getDefaultPrintDeviceByUserId";
	public static final String ACT_getProductCountByWarehouseIdProductId = "ACT_getProductCountByWarehouseIdProductId";
	public static final String ACT_getProductCountInEveryWarehouseByProductId = "ACT_getProductCountInEveryWarehouseByProductId";
	public static final String ACT_getSettingByUserIdAndType = "ACT_getSettingByUserIdAndType";
	public static final String ACT_ifProductAsProductPackageMember = "ACT_ifProductAsProductPackageMember";
	public static final String ACT_isBuyReturnAll = "ACT_isBuyReturnAll";
	public static final String ACT_isProductInWaitIOBill = "ACT_isProductInWaitIOBill";
	public static final String ACT_isRefByBills = "ACT_isRefByBills";
	public static final String ACT_isSaleReturnAll = "ACT_isSaleReturnAll";
	public static final String ACT_queryInventoryAllSnExist = "ACT_queryInventoryAllSnExist";
	public static final String ACT_queryProductIOList = "ACT_queryProductIOList";
	public static final String ACT_queryProductNearPriceAndUnitByClient = "ACT_queryProductNearPriceAndUnitByClient";
	public static final String ACT_queryProductNearPriceAndUnitBySupplier = "ACT_queryProductNearPriceAndUnitBySupplier";
	public static final String ACT_queryProductTranNearUnit = "ACT_queryProductTranNearUnit";
	public static final String ACT_queryProductStock = "ACT_queryProductStock";
	public static final String ACT_queryProductStockByWarehouseId = "ACT_queryProductStockByWarehouseId";
	public static final String ACT_querySalePriceByProductIds = "ACT_querySalePriceByProductIds";
	public static final String ACT_querySaleProductByProductIdAndBillId = "ACT_querySaleProductByProductIdAndBillId";
	public static final String ACT_querySystemAllDefault = "ACT_querySystemAllDefault";
	public static final String ACT_queryUnitListByProductId = "ACT_queryUnitListByProductId";
	public static final String ACT_queryUnitListForProductNearPrice = "ACT_queryUnitListForProductNearPrice";
	/**
	 * Despite the URL_ prefix, querySaleTypeByClient sends this as an ordinary action name.
	 */
	public static final String URL_QueryNearSaleTypeByClientId = "URL_QueryNearSaleTypeByClientId";

	public SaleAndStorageBusiness(BaseActivity act) {
		super(act);
	}

	/**
	 * Sends only the bill id. QueryTakProductByBillId below adds a query type and paging for the
	 * same bill, under its own action.
	 */
	public void QueryTakByBillIdNoProduct(String billId) throws JSONException {
		post(ACT_StoreReserve_QueryTakByBillIdNoProduct, "BillId", billId);
	}

	/**
	 * queryType, pageIndex and pageSize go as ints. pageIndex and pageSize together choose which
	 * page of the answer comes back.
	 */
	public void QueryTakProductByBillId(String billId, int queryType, int pageIndex, int pageSize) throws JSONException {
		post(ACT_StoreReserve_QueryTakProductByBillId, "BillId", billId, "QueryType", queryType, "PageIndex", pageIndex,
				"PageSize", pageSize);
	}

	/**
	 * Both values are Strings, so the flag goes as whatever text the caller holds and not as a
	 * boolean.
	 */
	public void UpdateBarCodeHot(String barcodeId, String barcodeHotFlag) throws JSONException {
		post(ACT_UpdateBarCodeHot, "BarcodeId", barcodeId, "BarcodeHotFlag", barcodeHotFlag);
	}

	/**
	 * The id goes under StrReturnId, while the sale-side writeBackSaleReturn uses ReturnId, so the
	 * key names of the two are not interchangeable.
	 */
	public void WriteBackBuyReturn(String strReturnId) throws JSONException {
		post(ACT_BuyReturn_WriteBackBuyReturn, "StrReturnId", strReturnId);
	}

	/**
	 * Sends two id-list Strings, so any joining of several ids is done by the caller.
	 * addProductRelation sends ProductId and ItemCodes to the same action. This method goes
	 * through postLenient, which is why it needs no throws JSONException clause.
	 */
	public void addManyProductRelation(String selectProductIds, String productIds) {
		postLenient(ACT_AddProductRelation, "SelectProductIds", selectProductIds, "ProductIds", productIds);
	}

	/**
	 * Sends the whole product as one CommodityInfo value built by jsonValue, passing a ready
	 * JSONObject to request() instead of key and value pairs. It shares ACT_SaveMerchandise with
	 * the long overload below. If jsonValue throws, the trace is printed and the request still
	 * goes out, with CommodityInfo absent from the body.
	 */
	public void addMerchandise(Object commodityInfo) {
		JSONObject json = new JSONObject();
		try {
			// For a null commodityInfo, jsonValue returns null, and JSONObject.put with a null
			// value leaves the key out, so the body sent is then empty.
			json.put("CommodityInfo", jsonValue(commodityInfo));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request(ACT_SaveMerchandise, json);
	}

	/**
	 * Field-by-field form of the same save. The four JSONArray arguments are sent as they are,
	 * unlike the List parameters elsewhere that are first wrapped in a new JSONArray. state and
	 * productState are separate ints under State and ProductState.
	 */
	public void addMerchandise(String productId, int state, String code, String name, String classId, String spec, String remark, int productState, int snManageState, String firstSelectedId, String productAttr2, String productAttr3, String fourthSelectedId, String fifthSelectedId, String imagePath, JSONArray unitJSONArray, JSONArray snJSONArray, JSONArray warehouseInitStockArray, JSONArray warehouseStockWarnArray) throws JSONException {
		post(ACT_SaveMerchandise, "ProductId", productId, "State", state, "Code", code, "Name", name,
				"ClassId", classId, "Spec", spec, "Remark", remark, "ProductState", productState,
				"SnManageState", snManageState, "FirstSelectedId", firstSelectedId, "ProductAttr2", productAttr2,
				"ProductAttr3", productAttr3, "FourthSelectedId", fourthSelectedId, "FifthSelectedId", fifthSelectedId,
				"ImagePath", imagePath, "UnitJSONArray", unitJSONArray, "SnJSONArray", snJSONArray,
				"WarehouseInitStockArray", warehouseInitStockArray, "WarehouseStockWarnArray", warehouseStockWarnArray);
	}

	/**
	 * Shares its action with addManyProductRelation but sends a single product id and an item code
	 * String instead of two id lists.
	 */
	public void addProductRelation(String productId, String itemCodes) {
		postLenient(ACT_AddProductRelation, "ProductId", productId, "ItemCodes", itemCodes);
	}

	/**
	 * Sends a single ProductId key, while batchUpdateProductLabel sends ProductIds with the label.
	 * How either String is read is decided by the server action.
	 */
	public void batchRemoveProductLabel(String productId) {
		postLenient(ACT_BatchRemoveProductLabel, "ProductId", productId);
	}

	/**
	 * label and productIds are both plain Strings. Because the call goes through postLenient, no
	 * JSONException reaches the caller.
	 */
	public void batchUpdateProductLabel(String label, String productIds) {
		postLenient(ACT_BatchUpdateProductLabel, "Label", label, "ProductIds", productIds);
	}

	/**
	 * Pairs with topMerchandise: both send only ProductId, each under its own action, so a handler
	 * tells the answers apart by name.
	 */
	public void cancleTopMerchandise(String productId) throws JSONException {
		post(ACT_CancleTopMerchandise, "ProductId", productId);
	}

	/**
	 * The changed lines go as a JSONArray and the three amounts as doubles, so a value such as
	 * 12.5 reaches the call as a number and not as text. No amount is computed or checked here.
	 */
	public void changePrice(String orderNo, String saleId, JSONArray productCollection, double otherAmt, double saleAmt, double payableAmt) {
		postLenient(ACT_CHANGE_PRICE, "OrderNo", orderNo, "SaleId", saleId, "ProductCollection", productCollection,
				"OtherAmt", otherAmt, "SaleAmt", saleAmt, "PayableAmt", payableAmt);
	}

	/**
	 * isLock goes as a boolean, unlike the String flags most other methods take.
	 * updateWarehouseLockState(String, String, boolean) does the same for a warehouse.
	 */
	public void changeSOBState(String sobId, boolean isLock) throws JSONException {
		post(ACT_ChangeSOBState, "SOBId", sobId, "IsLock", isLock);
	}

	/**
	 * checkSaleCanPay and checkSaleCanShare send the same SaleId key and differ only in their
	 * action, which is how a handler tells their answers apart.
	 */
	public void checkSaleCanPay(String saleId) throws JSONException {
		post(ACT_CheckSaleCanPay, "SaleId", saleId);
	}

	public void checkSaleCanShare(String saleId) throws JSONException {
		post(ACT_CheckSaleCanShare, "SaleId", saleId);
	}

	/** Part of the data sync: the server answers it in either mode. */
	public void checkSycData() {
		// Passes null as the body, so no parameters go with this request. It uses requestServer
		// rather than post, which also keeps JSONException out of its signature.
		requestServer(ACT_CheckSycData, null);
	}

	/**
	 * clearManyProductRelation and clearProductRelation share ACT_ClearProductRelation. One sends
	 * ProductIds; the other sends a single id under the key ReletedId, spelled as shown.
	 */
	public void clearManyProductRelation(String productIds) {
		postLenient(ACT_ClearProductRelation, "ProductIds", productIds);
	}

	public void clearProductRelation(String reletedId) {
		postLenient(ACT_ClearProductRelation, "ReletedId", reletedId);
	}

	/**
	 * Only the sale id is sent; the server action decides what closing the sale means.
	 */
	public void closeSale(String saleId) throws JSONException {
		post(ACT_Sale_CloseSale, "SaleId", saleId);
	}

	/**
	 * viewWarehousePerm is a String flag passed through unchanged. The branch goes under
	 * CurrentBranchId here, while detailProductInvWarning and detailProductSn send it as BranchId.
	 */
	public void detailProductInitStock(String productId, String currentBranchId, String viewWarehousePerm) throws JSONException {
		post(ACT_SaleAndStorage_DetailProductInitStock, "ProductId", productId, "CurrentBranchId", currentBranchId,
				"ViewWarehousePerm", viewWarehousePerm);
	}

	/**
	 * showInvInAllWarehouse is a String and not a boolean, so the caller supplies the exact text
	 * the action reads.
	 */
	public void detailProductInvWarning(String productId, String branchId, String showInvInAllWarehouse) throws JSONException {
		post(ACT_SaleAndStorage_DetailProductInvWarning, "ProductId", productId, "BranchId", branchId,
				"ShowInvInAllWarehouse", showInvInAllWarehouse);
	}

	/**
	 * Sends the same ProductId and BranchId pair as the warning query, under its own action.
	 */
	public void detailProductSn(String productId, String branchId) throws JSONException {
		post(ACT_SaleAndStorage_DetailProductSnList, "ProductId", productId, "BranchId", branchId);
	}

	/**
	 * A paged query with two separate date ranges, business and creation, each as a start and end
	 * String. Dates go as the caller formatted them, with no check here. Only pageIndex and
	 * pageSize are ints.
	 */
	public void getAllReserve(String isInclude, String warehouseId, String busiStartDate, String busiEndDate, String createStartDate, String createEndDate, String operatorUserId, String createUserId, String branchId, String searchKeyword, String takingState, int pageIndex, int pageSize) throws JSONException {
		post(ACT_GetAllReserve, "IsInclude", isInclude, "WarehouseId", warehouseId, "BusiStartDate", busiStartDate,
				"BusiEndDate", busiEndDate, "CreateStartDate", createStartDate, "CreateEndDate", createEndDate,
				"OperatorUserId", operatorUserId, "CreateUserId", createUserId, "BranchId", branchId,
				"SearchKeyword", searchKeyword, "TakingState", takingState, "PageIndex", pageIndex,
				"PageSize", pageSize);
	}

	/**
	 * Sends the action alone with no parameters, unlike getLastMoneyRecord below, which names the
	 * user.
	 */
	public void getDefaultPrintDeviceByUserId() throws JSONException {
		post(ACT_getDefaultPrintDeviceByUserId);
	}

	public void getLastMoneyRecord(String userId) throws JSONException {
		post(ACT_Main_QueryLastMoneyRecord, "UserId", userId);
	}

	/**
	 * getProductCountInEveryWarehouseByProductId is the same query without WarehouseId. Each has
	 * its own action, so their answers arrive separately.
	 */
	public void getProductCountByWarehouseIdProductId(String productId, String warehouseId) throws JSONException {
		post(ACT_getProductCountByWarehouseIdProductId, "ProductId", productId, "WarehouseId", warehouseId);
	}

	public void getProductCountInEveryWarehouseByProductId(String productId) throws JSONException {
		post(ACT_getProductCountInEveryWarehouseByProductId, "ProductId", productId);
	}

	/**
	 * Uses the same SOBId key as changeSOBState, under a different action.
	 */
	public void getSOBState(String sobId) throws JSONException {
		post(ACT_StoreReserve_GetSOBState, "SOBId", sobId);
	}

	/**
	 * type is a String here, while several other methods send a type as an int; it goes through
	 * unchanged.
	 */
	public void getSettingByUserIdAndType(String type) throws JSONException {
		post(ACT_getSettingByUserIdAndType, "Type", type);
	}

	/**
	 * ifProductAsProductPackageMember, isProductInWaitIOBill and isRefByBills each send only
	 * ProductId. The action name of the answer is the only thing that distinguishes them.
	 */
	public void ifProductAsProductPackageMember(String productId) throws JSONException {
		post(ACT_ifProductAsProductPackageMember, "ProductId", productId);
	}

	/**
	 * isBuyReturnAll and isSaleReturnAll both go through postLenient and declare no JSONException.
	 * Their keys differ: TempBuyId here and ObjId for the sale side.
	 */
	public void isBuyReturnAll(String tempBuyId) {
		postLenient(ACT_isBuyReturnAll, "TempBuyId", tempBuyId);
	}

	public void isProductInWaitIOBill(String productId) throws JSONException {
		post(ACT_isProductInWaitIOBill, "ProductId", productId);
	}

	public void isRefByBills(String productId) throws JSONException {
		post(ACT_isRefByBills, "ProductId", productId);
	}

	public void isSaleReturnAll(String objId) {
		postLenient(ACT_isSaleReturnAll, "ObjId", objId);
	}

	/**
	 * batchList is one String and batchType an int. onlineOutBatchState sends the same BatchOutId
	 * key under its own action.
	 */
	public void onlineBatchOut(String batchList, int batchType, String batchOutId) throws JSONException {
		post(ACT_BATCH_ORDER_ONLINE_BATCH_OPERATE, "BatchList", batchList, "BatchType", batchType,
				"BatchOutId", batchOutId);
	}

	public void onlineOutBatchState(String batchOutId) throws JSONException {
		post(ACT_BATCH_ORDER_ONLINE_BATCH_STATE, "BatchOutId", batchOutId);
	}

	/**
	 * isShelf is a String flag. Code, name and id are all sent together, even when some of them
	 * are empty.
	 */
	public void productBatchShelf(String productCode, String productName, String productId, String isShelf) throws JSONException {
		post(ACT_PRODUCT_BATCH_SHELF, "ProductCode", productCode, "ProductName", productName, "ProductId", productId,
				"IsShelf", isShelf);
	}

	/**
	 * codesJsonArray is sent as given, so the caller sets the layout of its elements.
	 */
	public void querBarcodeExist(JSONArray codesJsonArray, String unitId) throws JSONException {
		post(ACT_SaleAndStorage_QueryBarCodeExist, "CodesJsonArray", codesJsonArray, "UnitId", unitId);
	}

	/**
	 * The answer arrives under the tenementBusiness-prefixed string of ACT_QueryBillNoByType and
	 * not under this class's prefix.
	 */
	public void queryBillNoByType(String type, String contactId, String sobId) throws JSONException {
		post(ACT_QueryBillNoByType, "Type", type, "ContactId", contactId,
				"SOBId", sobId);
	}

	public void queryBranchById(String branchId) throws JSONException {
		post(ACT_Branch_QueryBranchById, "BranchId", branchId);
	}

	/**
	 * Only the name is sent, so the existence check goes by branch name alone.
	 */
	public void queryBranchExist(String branchName) throws JSONException {
		post(ACT_Branch_queryBranchExist, "BranchName", branchName);
	}

	/**
	 * Paged by pageIndex and pageSize, with searchValue as the single text filter.
	 */
	public void queryBranchList(String searchValue, int pageIndex, int pageSize) throws JSONException {
		post(ACT_Branch_QueryBranchList, "SearchValue", searchValue, "PageIndex", pageIndex, "PageSize", pageSize);
	}

	/**
	 * queryBuyByIdHasCurStoreCount has exactly this body, so both send identical requests and
	 * their answers cannot be told apart by action name.
	 */
	public void queryBuyById(String buyId, String queryType) throws JSONException {
		post(queryBuyById, "BuyId", buyId, "QueryType", queryType);
	}

	/**
	 * Identical to queryBuyById: same action, same two keys, same values.
	 */
	public void queryBuyByIdHasCurStoreCount(String buyId, String queryType) throws JSONException {
		post(queryBuyById, "BuyId", buyId, "QueryType", queryType);
	}

	/**
	 * Sends the number under ScannedBuyNo. querySaleIdBySaleNo is the sale-side counterpart and
	 * adds an IsScan boolean.
	 */
	public void queryBuyIdByBuyNo(String scannedBuyNo) throws JSONException {
		post(QueryBuyIdByBuyNo, "ScannedBuyNo", scannedBuyNo);
	}

	/**
	 * Two overloads send to the queryBuyList action with different key sets. This one uses
	 * IoState, BillType and RankField/RankValue; the next uses StateSearch and SortName/SortType
	 * and adds ImgRemarkSearch. isOrder is the only boolean in either.
	 */
	public void queryBuyList(String isReturn, String ioState, String billType, String branchId, boolean isOrder, String writeBack, String warehouseId, String searchKey, String createStartDate, String createEndDate, String saleStartDate, String saleEndDate, String createUser, String operatorUser, String remark, int pageIndex, int pageSize, String rankField, String rankValue) throws JSONException {
		post(queryBuyList, "IsReturn", isReturn, "IoState", ioState, "BillType", billType, "BranchId", branchId,
				"IsOrder", isOrder, "WriteBack", writeBack, "WarehouseId", warehouseId, "SearchKey", searchKey,
				"CreateStartDate", createStartDate, "CreateEndDate", createEndDate, "SaleStartDate", saleStartDate,
				"SaleEndDate", saleEndDate, "CreateUser", createUser, "OperatorUser", operatorUser, "Remark", remark,
				"PageIndex", pageIndex, "PageSize", pageSize, "RankField", rankField, "RankValue", rankValue);
	}

	/**
	 * The keys mirror the parameter names, including StartDate1/EndDate1 for one date range and
	 * StartDate/EndDate for the other, so swapping the arguments swaps the ranges.
	 */
	public void queryBuyList(String isReturn, String stateSearch, String writeBack, String branchId, boolean isOrder, String writeBackSearch, String warehouseSearch, String searchKey, String startDate1, String endDate1, String startDate, String endDate, String createUserSearch, String operatorUserSearch, String remark, int pageIndex, int pageSize, String sortName, String sortType, String imgRemarkSearch) throws JSONException {
		post(queryBuyList, "IsReturn", isReturn, "StateSearch", stateSearch, "WriteBack", writeBack,
				"BranchId", branchId, "IsOrder", isOrder, "WriteBackSearch", writeBackSearch,
				"WarehouseSearch", warehouseSearch, "SearchKey", searchKey, "StartDate1", startDate1,
				"EndDate1", endDate1, "StartDate", startDate, "EndDate", endDate, "CreateUserSearch", createUserSearch,
				"OperatorUserSearch", operatorUserSearch, "Remark", remark, "PageIndex", pageIndex,
				"PageSize", pageSize, "SortName", sortName, "SortType", sortType, "ImgRemarkSearch", imgRemarkSearch);
	}

	/**
	 * Sends BillId, while querySaleReturnById sends ReturnId for the sale side.
	 */
	public void queryBuyReturnById(String billId) throws JSONException {
		post(ACT_BuyReturn_QueryBuyReturnById, "BillId", billId);
	}

	/**
	 * Sixteen values go out in order. Only pageIndex and pageSize are ints; every filter and the
	 * sort key and value are Strings passed unchecked.
	 */
	public void queryBuyReturnList(String strIOStateId, String branchId, String writeBackSearch, String warehouseSearchId, String keyWord, String createStartDate, String createEndDate, String strBusiStartDate, String strBusiEndDate, String createuserId, String handSearchId, int pageIndex, int pageSize, String sortKey, String sortValue, String strImageRemark) throws JSONException {
		post(ACT_BuyReturn_QueryBuyReturnList, "StrIOStateId", strIOStateId, "BranchId", branchId,
				"WriteBackSearch", writeBackSearch, "WarehouseSearchId", warehouseSearchId, "KeyWord", keyWord,
				"CreateStartDate", createStartDate, "CreateEndDate", createEndDate,
				"StrBusiStartDate", strBusiStartDate, "StrBusiEndDate", strBusiEndDate, "CreateuserId", createuserId,
				"HandSearchId", handSearchId, "PageIndex", pageIndex, "PageSize", pageSize, "SortKey", sortKey,
				"SortValue", sortValue, "StrImageRemark", strImageRemark);
	}

	/**
	 * queryBuyTaxRateIsOpenAndValue and querySaleTaxRateIsOpenAndValue send no parameters. Each
	 * has its own action, so their answers arrive separately.
	 */
	public void queryBuyTaxRateIsOpenAndValue() throws JSONException {
		post(ACT_Config_TaxRate_Buy);
	}

	/**
	 * Both commodity queries go through postLenient. The key differs: ProductId here and
	 * CommodityId for the related list.
	 */
	public void queryCommodityDesc(String productId) {
		postLenient(ACT_QUERY_COMMODITY_DESCRIPTION, "ProductId", productId);
	}

	public void queryCommodityRelate(String commodityId) {
		postLenient(ACT_QUERY_COMMODITY_RELATE, "CommodityId", commodityId);
	}

	/**
	 * The date range goes as two Strings in whatever format the caller holds.
	 */
	public void queryCurrentProductActivityCount(String productId, String startDate, String endDate) throws JSONException {
		post(ACT_QueryCurrentActivityCount, "ProductId", productId, "StartDate", startDate, "EndDate", endDate);
	}

	/**
	 * This form omits SearchKey entirely rather than sending it as null. Both overloads share
	 * ACT_QueryCustomerList.
	 */
	public void queryCustomerList(String branchId) throws JSONException {
		post(ACT_QueryCustomerList, "BranchId", branchId);
	}

	public void queryCustomerList(String branchId, String searchKey) throws JSONException {
		post(ACT_QueryCustomerList, "BranchId", branchId, "SearchKey", searchKey);
	}

	/**
	 * No parameters go with this request; the answer comes back under
	 * ACT_SysConfig_PriceDecimalDigits.
	 */
	public void queryDecimalNum() throws JSONException {
		post(ACT_SysConfig_PriceDecimalDigits);
	}

	/**
	 * Delegates with lookOtherBill set to null, so the LookOtherBill key is still passed, with a
	 * null value.
	 */
	public void queryEmployee(String warehouseId, String searchKey, int pageIndex, int pageSize, String branchId, String isStop, boolean verifyWarehousePerm, String userType) throws JSONException {
		queryEmployee(warehouseId, searchKey, pageIndex, pageSize, branchId, isStop, verifyWarehousePerm, userType,
				null);
	}

	/**
	 * verifyWarehousePerm is the only boolean. isStop and userType are String flags passed as
	 * given.
	 */
	public void queryEmployee(String warehouseId, String searchKey, int pageIndex, int pageSize, String branchId, String isStop, boolean verifyWarehousePerm, String userType, String lookOtherBill) throws JSONException {
		post(ACT_QueryEmployee, "WarehouseId", warehouseId, "SearchKey", searchKey, "PageIndex", pageIndex,
				"PageSize", pageSize, "BranchId", branchId, "IsStop", isStop,
				"VerifyWarehousePerm", verifyWarehousePerm, "UserType", userType, "LookOtherBill", lookOtherBill);
	}

	/**
	 * Paged by pageIndex and pageSize, with searchKey as the only filter.
	 */
	public void queryInitMerchandiseList(String searchKey, int pageIndex, int pageSize) throws JSONException {
		post(ACT_QueryInitMerchandiseList, "SearchKey", searchKey, "PageIndex", pageIndex, "PageSize", pageSize);
	}

	/**
	 * Keys are spelled exactly as written, including OrderFiled and ShowZeroKc. showNum,
	 * showZeroKc and viewOnly are String flags and not booleans.
	 */
	public void queryInventory(String stateCode, String branchId, String showNum, String remark, String warehouseCode, String searchKey, String classCode, int pageIndex, int pageSize, String showZeroKc, String orderFiled, String orderType, String viewOnly) throws JSONException {
		post(ACT_QueryInventory, "StateCode", stateCode, "BranchId", branchId, "ShowNum", showNum, "Remark", remark,
				"WarehouseCode", warehouseCode, "SearchKey", searchKey, "ClassCode", classCode, "PageIndex", pageIndex,
				"PageSize", pageSize, "ShowZeroKc", showZeroKc, "OrderFiled", orderFiled, "OrderType", orderType,
				"ViewOnly", viewOnly);
	}

	/**
	 * A null list goes as null. Otherwise org.json wraps the list and turns each Map into a JSON
	 * object of its entries, so two maps become an array of two objects.
	 */
	public void queryInventoryAllSnExist(List<Map<String,Object>> listData) throws JSONException {
		post(ACT_queryInventoryAllSnExist, "ListData", listData == null ? null : new JSONArray(listData));
	}

	public void queryInventoryDraftDetail(String takeBillId) throws JSONException {
		post(ACT_StoreReserve_queryInventoryDraftDetail, "TakeBillId", takeBillId);
	}

	/**
	 * The single String goes under IsHasgifturl exactly as given.
	 */
	public void queryIsHasGift(String isHasgifturl) throws JSONException {
		post(ACT_QueryIsHasGift, "IsHasgifturl", isHasgifturl);
	}

	/**
	 * Three overloads share ACT_QueryMerchandiseByBarCode. This one sends no BillType, the next
	 * sends BillType as a String, and the third sends it as an int plus IntExtra, ContactName2 and
	 * BranchId.
	 */
	public void queryMerchandiseByBarCode(String lastBarCode, String warehouseId, String isSale, String contactName, String isStop, String queryType) throws JSONException {
		post(ACT_QueryMerchandiseByBarCode, "LastBarCode", lastBarCode, "WarehouseId", warehouseId, "IsSale", isSale,
				"ContactName", contactName, "IsStop", isStop, "QueryType", queryType);
	}

	public void queryMerchandiseByBarCode(String lastBarCode, String warehouseId, String isSale, String contactName, String isStop, String queryType, String billType) throws JSONException {
		post(ACT_QueryMerchandiseByBarCode, "LastBarCode", lastBarCode, "WarehouseId", warehouseId, "IsSale", isSale,
				"ContactName", contactName, "IsStop", isStop, "QueryType", queryType, "BillType", billType);
	}

	/**
	 * contactName2 is a CharSequence and is sent as its String text, with null kept as null, so
	 * the parameter carries the characters and not the object.
	 */
	public void queryMerchandiseByBarCode(String lastBarCode, String warehouseId, String isSale, String contactName, String isStop, String queryType, int billType, int intExtra, CharSequence contactName2, String branchId) throws JSONException {
		post(ACT_QueryMerchandiseByBarCode, "LastBarCode", lastBarCode, "WarehouseId", warehouseId, "IsSale", isSale,
				"ContactName", contactName, "IsStop", isStop, "QueryType", queryType, "BillType", billType,
				"IntExtra", intExtra, "ContactName2", contactName2 == null ? null : contactName2.toString(),
				"BranchId", branchId);
	}

	/**
	 * Both ids are sent together; the parameter order is warehouse first, then product.
	 */
	public void queryMerchandiseById(String warehouseId, String productId) throws JSONException {
		post(ACT_QueryMerchandiseById, "WarehouseId", warehouseId, "ProductId", productId);
	}

	/**
	 * The first of five methods sending to the shared QueryMerchandiseList action. This one sends
	 * OrderField/OrderValue and ShelfFilter, while the label print method sends
	 * SortField/SortOrder and ShelfState.
	 */
	public void queryMerchandiseListForLabel(String queryType, String isStop, String serialState, String searchKey, String classId, int pageIndex, int pageSize, String orderField, String orderValue, String shelfFilter, String productType) throws JSONException {
		post(ACT_QueryMerchandiseList, "QueryType", queryType, "IsStop", isStop, "SerialState", serialState,
				"SearchKey", searchKey, "ClassId", classId, "PageIndex", pageIndex, "PageSize", pageSize,
				"OrderField", orderField, "OrderValue", orderValue, "ShelfFilter", shelfFilter,
				"ProductType", productType);
	}

	/**
	 * stopSearchView arrives as a CharSequence and is sent as its text, with null kept as null.
	 * Every other filter is already a String. The sort keys here are SortBy and SortType.
	 */
	public void queryMerchandiseListForRelate(String queryType, CharSequence stopSearchView, String serialStateView, String searchKey, String classId, int pageIndex, int pageSize, String sortBy, String sortType, String productStateView, String labelFilter, String unsalableState, String hotState, String relateCountView) throws JSONException {
		post(ACT_QueryMerchandiseList, "QueryType", queryType,
				"StopSearchView", stopSearchView == null ? null : stopSearchView.toString(),
				"SerialStateView", serialStateView, "SearchKey", searchKey, "ClassId", classId, "PageIndex", pageIndex,
				"PageSize", pageSize, "SortBy", sortBy, "SortType", sortType, "ProductStateView", productStateView,
				"LabelFilter", labelFilter, "UnsalableState", unsalableState, "HotState", hotState,
				"RelateCountView", relateCountView);
	}

	/**
	 * Sends SortField and SortOrder taken from the temporary sort arguments, and adds LabelFilter,
	 * which the other label query lacks.
	 */
	public void queryMerchandiseListToLabelPrint(String queryType, String isStop, String serialstate, String searchKey, String classId, int pageIndex, int pageSize, String tempSortField, String tempSortOrder, String shelfState, String labelFilter) throws JSONException {
		post(ACT_QueryMerchandiseList, "QueryType", queryType, "IsStop", isStop, "SerialState", serialstate,
				"SearchKey", searchKey, "ClassId", classId, "PageIndex", pageIndex, "PageSize", pageSize,
				"SortField", tempSortField, "SortOrder", tempSortOrder, "ShelfState", shelfState,
				"LabelFilter", labelFilter);
	}

	/**
	 * Uses the action constant of SalesProfitBusiness. The answer therefore comes back under that
	 * class's action name, and a handler must compare with that constant and not with one from
	 * this class.
	 */
	public void queryMerchandiseStockDetail(String branchId, String warehouseId, String productId) throws JSONException {
		post(SalesProfitBusiness.ACT_InventoryStockDetail, "BranchId", branchId, "WarehouseId", warehouseId,
				"ProductId", productId);
	}

	/**
	 * position is an int passed through unchanged. queryProductgetTranNearUnit sends the same
	 * ProductId and Position pair under its own action.
	 */
	public void queryNearSpecialPriceByProductId(String productId, int position) throws JSONException {
		post(ACT_QueryNearSpecialPriceByProductId, "ProductId", productId, "Position", position);
	}

	/**
	 * pageSize comes before pageIndex, both in the parameters and in the keys, unlike most paged
	 * methods here. qryType is an int while type is a String.
	 */
	public void queryOrderOnlineSaleList(int pageSize, int pageIndex, String clientId, String filterFlag, String searchKey, int qryType, String createDates, String createDatee, String debit, String type, String payType, String receDates, String receDatee) throws JSONException {
		post(ACT_QUERY_ORDER_ONLINE_SALE_LIST, "PageSize", pageSize, "PageIndex", pageIndex, "ClientId", clientId,
				"FilterFlag", filterFlag, "SearchKey", searchKey, "QryType", qryType, "CreateDates", createDates,
				"CreateDatee", createDatee, "Debit", debit, "Type", type, "PayType", payType, "ReceDates", receDates,
				"ReceDatee", receDatee);
	}

	/**
	 * Two overloads share ACT_QueryProduct. This one starts with the boolean isAddPt and sends
	 * OpratorId, SortField/SortType and HaveRate. The other sends ContactId, ShowZero,
	 * SortName/Sort and IsIntelligent.
	 */
	public void queryProduct(boolean isAddPt, String searchKey, String classId, String productstate, String opratorId, String sobId, int pageIndex, int pageSize, String warehouseId, String sortField, String sortType, String clientName, String haveRate) throws JSONException {
		post(ACT_QueryProduct, "IsAddPt", isAddPt, "SearchKey", searchKey, "ClassId", classId,
				"Productstate", productstate, "OpratorId", opratorId, "SOBId", sobId, "PageIndex", pageIndex,
				"PageSize", pageSize, "WarehouseId", warehouseId, "SortField", sortField, "SortType", sortType,
				"ClientName", clientName, "HaveRate", haveRate);
	}

	/**
	 * Both overloads take thirteen parameters. Java tells them apart by the first one, a String
	 * here and a boolean in the other.
	 */
	public void queryProduct(String searchKey, String classId, String productstate, String contactId, String sobId, int pageIndex, int pageSize, String warehouseId, String showZero, String sortName, String sort, String contactName, String isIntelligent) throws JSONException {
		post(ACT_QueryProduct, "SearchKey", searchKey, "ClassId", classId, "Productstate", productstate,
				"ContactId", contactId, "SOBId", sobId, "PageIndex", pageIndex, "PageSize", pageSize,
				"WarehouseId", warehouseId, "ShowZero", showZero, "SortName", sortName, "Sort", sort,
				"ContactName", contactName, "IsIntelligent", isIntelligent);
	}

	/**
	 * Sends only BarCode. queryProductByCode below adds warehouse, bill type and sale type under
	 * its own action.
	 */
	public void queryProductByBarcode(String barCode) throws JSONException {
		post(ACT_QueryProductByBarcode, "BarCode", barCode);
	}

	/**
	 * billType and saleType go as ints; isOpenMultiWarehouse is a String flag.
	 */
	public void queryProductByCode(String barcode, String warehouseId, int billType, int saleType, String contactName, String branchId, String isOpenMultiWarehouse) throws JSONException {
		post(ACT_Sn_QueryProductByCode, "Barcode", barcode, "WarehouseId", warehouseId, "BillType", billType,
				"SaleType", saleType, "ContactName", contactName, "BranchId", branchId,
				"IsOpenMultiWarehouse", isOpenMultiWarehouse);
	}

	/**
	 * Sends the bill, detail and product ids plus a type String. The sale-side
	 * querySaleProductByProductIdAndBillId takes the same four values in a different parameter
	 * order.
	 */
	public void queryProductByProductIdAndBuyId(String billId, String busiDetailId, String productId, String type) throws JSONException {
		post(QueryProductByProductIdAndBuyId, "BillId", billId, "BusiDetailId", busiDetailId, "ProductId", productId,
				"Type", type);
	}

	/**
	 * Paged by pageIndex and pageSize, with the parent class id as the only filter.
	 */
	public void queryProductClass(String parentClassId, int pageIndex, int pageSize) throws JSONException {
		post(ACT_ProductClassSetting_QueryProductClassList, "ParentClassId", parentClassId, "PageIndex", pageIndex,
				"PageSize", pageSize);
	}

	/**
	 * No parameters go with this request.
	 */
	public void queryProductCount() throws JSONException {
		post(ACT_Bill_QueryProductCount);
	}

	/**
	 * Sends to the shared QueryMerchandiseList action with the same filters as the second
	 * queryProduct overload, but with SortOrder in place of Sort.
	 */
	public void queryProductForInventory(String searchKey, String classId, String productstate, String contactId, String sobId, int pageIndex, int pageSize, String warehouseId, String showZero, String sortName, String sortOrder) throws JSONException {
		post(ACT_QueryMerchandiseList, "SearchKey", searchKey, "ClassId", classId, "Productstate", productstate,
				"ContactId", contactId, "SOBId", sobId, "PageIndex", pageIndex, "PageSize", pageSize,
				"WarehouseId", warehouseId, "ShowZero", showZero, "SortName", sortName, "SortOrder", sortOrder);
	}

	/**
	 * Also sends to QueryMerchandiseList. It adds SupplierName, Business and a date range, and
	 * uses ShowZeroFlag instead of ShowZero.
	 */
	public void queryProductForNotInventory(String supplierName, String business, String productstate, String clientId, String sobId, int pageIndex, int pageSize, String warehouseId, String showZeroFlag, String sortName, String sortOrder, String startDate, String endDate) throws JSONException {
		post(ACT_QueryMerchandiseList, "SupplierName", supplierName, "Business", business, "Productstate", productstate,
				"ClientId", clientId, "SOBId", sobId, "PageIndex", pageIndex, "PageSize", pageSize,
				"WarehouseId", warehouseId, "ShowZeroFlag", showZeroFlag, "SortName", sortName, "SortOrder", sortOrder,
				"StartDate", startDate, "EndDate", endDate);
	}

	/**
	 * The longer overload below adds Type and a date range. This one leaves those keys out
	 * entirely rather than sending nulls.
	 */
	public void queryProductIOList(String warehouseId, String branchId, String productId, String searchValue, int pageIndex, int pageSize) throws JSONException {
		post(ACT_queryProductIOList, "WarehouseId", warehouseId, "BranchId", branchId, "ProductId", productId,
				"SearchValue", searchValue, "PageIndex", pageIndex, "PageSize", pageSize);
	}

	public void queryProductIOList(String warehouseId, String branchId, String productId, String searchValue, int pageIndex, int pageSize, String type, String startDate, String endDate) throws JSONException {
		post(ACT_queryProductIOList, "WarehouseId", warehouseId, "BranchId", branchId, "ProductId", productId,
				"SearchValue", searchValue, "PageIndex", pageIndex, "PageSize", pageSize, "Type", type,
				"StartDate", startDate, "EndDate", endDate);
	}

	/**
	 * stockCheckArray is sent as given, so the caller builds its elements.
	 */
	public void queryProductListStock(JSONArray stockCheckArray) throws JSONException {
		post(ACT_queryProductStock, "StockCheckArray", stockCheckArray);
	}

	/**
	 * param1 and valueFromMap go under keys of the same names. The supplier variant below sends
	 * Param5 where this one sends IsSaleType.
	 */
	public void queryProductNearPriceAndUnitByClient(String param1, int position, String valueFromMap, String contactName, String isSaleType, String branchId) throws JSONException {
		post(ACT_queryProductNearPriceAndUnitByClient, "Param1", param1, "Position", position,
				"ValueFromMap", valueFromMap, "ContactName", contactName, "IsSaleType", isSaleType,
				"BranchId", branchId);
	}

	public void queryProductNearPriceBuySupplier(String param1, int position, String valueFromMap, String contactName, String param5, String branchId) throws JSONException {
		post(ACT_queryProductNearPriceAndUnitBySupplier, "Param1", param1, "Position", position,
				"ValueFromMap", valueFromMap, "ContactName", contactName, "Param5", param5, "BranchId", branchId);
	}

	/**
	 * Sends a product id and an int position, the same pair queryNearSpecialPriceByProductId
	 * sends.
	 */
	public void queryProductgetTranNearUnit(String productId, int position) throws JSONException {
		post(ACT_queryProductTranNearUnit, "ProductId", productId, "Position", position);
	}

	/**
	 * productType is a String filter. Paging works as in the other list queries.
	 */
	public void queryProductPackage(String searchKey, String warehouseId, String productType, int pageIndex, int pageSize) throws JSONException {
		post(ACT_QueryProductPackage, "SearchKey", searchKey, "WarehouseId", warehouseId, "ProductType", productType,
				"PageIndex", pageIndex, "PageSize", pageSize);
	}

	/**
	 * The caller's JSONObject is sent whole under ExtraJson, so the caller defines its keys.
	 */
	public void queryProductStockByWarehouseId(JSONObject extraJson) throws JSONException {
		post(ACT_queryProductStockByWarehouseId, "ExtraJson", extraJson);
	}

	/**
	 * queryPropertyList and queryRealTimeIO send their action alone, with no parameters.
	 */
	public void queryPropertyList() throws JSONException {
		post(ACT_Product_QueryPropertyNameList);
	}

	public void queryRealTimeIO() throws JSONException {
		post(ACT_RealTime_IO);
	}

	/**
	 * querySaleByIdForSaleReturn uses the same action but drops QueryType and adds ForReturn and
	 * an int IsOnlineOrder, so both answers arrive under ACT_Sale_QuerySaleById.
	 */
	public void querySaleById(String saleId, String saleNo, String queryType) throws JSONException {
		post(ACT_Sale_QuerySaleById, "SaleId", saleId, "SaleNo", saleNo, "QueryType", queryType);
	}

	public void querySaleByIdForSaleReturn(String saleId, String forReturn, String saleNo, int isOnlineOrder) throws JSONException {
		post(ACT_Sale_QuerySaleById, "SaleId", saleId, "ForReturn", forReturn, "SaleNo", saleNo,
				"IsOnlineOrder", isOnlineOrder);
	}

	/**
	 * No parameters go with this request.
	 */
	public void querySaleForMain() throws JSONException {
		post(ACT_Main_QuerySaleForMain);
	}

	/**
	 * isScan goes as a boolean next to the scanned number.
	 */
	public void querySaleIdBySaleNo(String scanSaleNo, boolean isScan) throws JSONException {
		post(QuerySaleIdBySaleNo, "ScanSaleNo", scanSaleNo, "IsScan", isScan);
	}

	/**
	 * The key is spelled ProdouctIds, as the parameter is, and the array is sent as given.
	 */
	public void querySalePriceByProductId(JSONArray prodouctIds) throws JSONException {
		post(ACT_querySalePriceByProductIds, "ProdouctIds", prodouctIds);
	}

	public void querySaleProductByProductIdAndBillId(String type, String billId, String productId, String busiDetailId) throws JSONException {
		post(ACT_querySaleProductByProductIdAndBillId, "Type", type, "BillId", billId, "ProductId", productId,
				"BusiDetailId", busiDetailId);
	}

	public void querySaleReturnById(String returnId) throws JSONException {
		post(ACT_SaleReturn_QuerySaleReturnById, "ReturnId", returnId);
	}

	/**
	 * Two overloads share ACT_SaleReturn_QuerySaleReturnList. This one takes 18 values with
	 * OrderBy/Order; the other takes 20 with Printstate, SortBy/SortValue and HasImage.
	 */
	public void querySaleReturnList(String ioState, String relateId, String branchId, String searchType, String remark, String writeOff, String warehouseId, String searchKeyword, String createStartDate, String createEndDate, String saleStartDate, String saleEndDate, String createUserId, String busiUserId, int pageIndex, int pageSize, String orderBy, String order) throws JSONException {
		post(ACT_SaleReturn_QuerySaleReturnList, "IoState", ioState, "RelateId", relateId, "BranchId", branchId,
				"SearchType", searchType, "Remark", remark, "WriteOff", writeOff, "WarehouseId", warehouseId,
				"SearchKeyword", searchKeyword, "CreateStartDate", createStartDate, "CreateEndDate", createEndDate,
				"SaleStartDate", saleStartDate, "SaleEndDate", saleEndDate, "CreateUserId", createUserId,
				"BusiUserId", busiUserId, "PageIndex", pageIndex, "PageSize", pageSize, "OrderBy", orderBy,
				"Order", order);
	}

	/**
	 * The keys follow the lower-case parameter names, for example Iostate and Writebacksearch,
	 * which differ from IoState in the other overload.
	 */
	public void querySaleReturnList(String printstate, String iostate, String contactssearch, String branchsearch, String searchType, String remark, String writebacksearch, String warehousesearch, String searchKey, String createStartDate, String createEndDate, String saleStartDate, String saleEndDate, String createUser, String operatorUser, int pageIndex, int pageSize, String sortBy, String sortValue, String hasImage) throws JSONException {
		post(ACT_SaleReturn_QuerySaleReturnList, "Printstate", printstate, "Iostate", iostate,
				"Contactssearch", contactssearch, "Branchsearch", branchsearch, "SearchType", searchType,
				"Remark", remark, "Writebacksearch", writebacksearch, "Warehousesearch", warehousesearch,
				"SearchKey", searchKey, "CreateStartDate", createStartDate, "CreateEndDate", createEndDate,
				"SaleStartDate", saleStartDate, "SaleEndDate", saleEndDate, "CreateUser", createUser,
				"OperatorUser", operatorUser, "PageIndex", pageIndex, "PageSize", pageSize, "SortBy", sortBy,
				"SortValue", sortValue, "HasImage", hasImage);
	}

	/**
	 * Sale-side counterpart of queryBuyTaxRateIsOpenAndValue; it also sends no parameters.
	 */
	public void querySaleTaxRateIsOpenAndValue() throws JSONException {
		post(ACT_Config_TaxRate_Sale);
	}

	/**
	 * Sends to the URL_-named constant like any other action, with selectedId under SelectedId.
	 */
	public void querySaleTypeByClient(String selectedId) throws JSONException {
		post(URL_QueryNearSaleTypeByClientId, "SelectedId", selectedId);
	}

	/**
	 * Two overloads share ACT_Sale_QuerySales. This one sends 24 values; the other sends 26,
	 * adding PrintState and RemarkImage and renaming most keys, for example Status, ClientId,
	 * BranchCode and SaleDateFrom.
	 */
	public void querySales(String queryMode, String billType, String ioState, String clientIds, String branchId, String queryType, String remark, String isSale, String writeBack, String warehouse, String searchKey, String createStartDate, String createEndDate, String saleStartDate, String saleEndDate, String createUser, String operatorUser, String isPrint, int pageIndex, int pageSize, String deliverStartDate, String deliverEndDate, String sortParam, String sortType) throws JSONException {
		post(ACT_Sale_QuerySales, "QueryMode", queryMode, "BillType", billType, "IOState", ioState,
				"ClientIds", clientIds, "BranchId", branchId, "QueryType", queryType, "Remark", remark,
				"IsSale", isSale, "WriteBack", writeBack, "Warehouse", warehouse, "SearchKey", searchKey,
				"CreateStartDate", createStartDate, "CreateEndDate", createEndDate, "SaleStartDate", saleStartDate,
				"SaleEndDate", saleEndDate, "CreateUser", createUser, "OperatorUser", operatorUser, "IsPrint", isPrint,
				"PageIndex", pageIndex, "PageSize", pageSize, "DeliverStartDate", deliverStartDate,
				"DeliverEndDate", deliverEndDate, "SortParam", sortParam, "SortType", sortType);
	}

	/**
	 * Three date ranges go as separate String pairs, for creation, sale and delivery, and none is
	 * checked here.
	 */
	public void querySales(String printState, String queryMode, String billType, String status, String clientId, String branchCode, String queryType, String remark, String isSale, String getback, String warehouseId, String searchKey, String createStartDate, String createEndDate, String saleDateFrom, String saleDateTo, String createUserCode, String operatorUserCode, String isPrint, int pageIndex, int pageSize, String deliverFrom, String deliverTo, String sortField, String sortType, String remarkImage) throws JSONException {
		post(ACT_Sale_QuerySales, "PrintState", printState, "QueryMode", queryMode, "BillType", billType,
				"Status", status, "ClientId", clientId, "BranchCode", branchCode, "QueryType", queryType,
				"Remark", remark, "IsSale", isSale, "Getback", getback, "WarehouseId", warehouseId,
				"SearchKey", searchKey, "CreateStartDate", createStartDate, "CreateEndDate", createEndDate,
				"SaleDateFrom", saleDateFrom, "SaleDateTo", saleDateTo, "CreateUserCode", createUserCode,
				"OperatorUserCode", operatorUserCode, "IsPrint", isPrint, "PageIndex", pageIndex, "PageSize", pageSize,
				"DeliverFrom", deliverFrom, "DeliverTo", deliverTo, "SortField", sortField, "SortType", sortType,
				"RemarkImage", remarkImage);
	}

	public void querySnIsOpen() throws JSONException {
		post(ACT_Config_Sn);
	}

	/**
	 * Paged by pageIndex and pageSize. snState and every id filter are Strings passed as given.
	 */
	public void querySnList(String productId, String warehouseId, String billId, String branchId, String searchKey, String snState, int pageIndex, int pageSize) throws JSONException {
		post(ACT_Product_QuerySnList, "ProductId", productId, "WarehouseId", warehouseId, "BillId", billId,
				"BranchId", branchId, "SearchKey", searchKey, "SnState", snState, "PageIndex", pageIndex,
				"PageSize", pageSize);
	}

	/**
	 * This form sends no BranchId key at all, which differs from calling the other overload with a
	 * null branch.
	 */
	public void querySupplier() throws JSONException {
		post(ACT_QuerySupplier);
	}

	public void querySupplier(String branchId) throws JSONException {
		post(ACT_QuerySupplier, "BranchId", branchId);
	}

	/**
	 * Goes through postLenient, so no JSONException reaches the caller. The answer arrives under
	 * the SystemConfig-prefixed ACT_SysConfigValue.
	 */
	public void querySysConfigValue(String configKey) {
		postLenient(ACT_SysConfigValue, "ConfigKey", configKey);
	}

	/**
	 * Four methods send to ACT_querySystemAllDefault with different keys. This one sends BranchId;
	 * the others send SelectedBranchId with QueryType, BranchId with InBranchId and OutBranchId,
	 * and, for inventory, BranchId again.
	 */
	public void querySystemAllDefault(String branchId) throws JSONException {
		post(ACT_querySystemAllDefault, "BranchId", branchId);
	}

	public void querySystemAllDefault(String selectedBranchId, String queryType) throws JSONException {
		post(ACT_querySystemAllDefault, "SelectedBranchId", selectedBranchId, "QueryType", queryType);
	}

	public void querySystemAllDefault(String branchId, String inBranchId, String outBranchId) throws JSONException {
		post(ACT_querySystemAllDefault, "BranchId", branchId, "InBranchId", inBranchId, "OutBranchId", outBranchId);
	}

	/**
	 * Sends exactly what querySystemAllDefault(String) sends, so its answer is indistinguishable
	 * from that method's.
	 */
	public void querySystemAllDefaultForInventory(String branchId) throws JSONException {
		post(ACT_querySystemAllDefault, "BranchId", branchId);
	}

	/**
	 * The transfer list filters each side separately: OutBranchId and OutIOState for the outgoing
	 * side, InBranchId and InIOState for the incoming side. TranOut and TranIn are separate String
	 * flags.
	 */
	public void queryTransferList(String showTranCount, String writebackSearch, String outBranchId, String tranOut, String outIOState, String tranIn, String inBranchId, String inIOState, String searchKey, String createBeginDate, String createEndDate, String saleBeginDate, String saleEndDate, String createUser, String operateUser, int pageIndex, int pageSize) throws JSONException {
		post(ACT_Transfer_QueryTransferList, "ShowTranCount", showTranCount, "WritebackSearch", writebackSearch,
				"OutBranchId", outBranchId, "TranOut", tranOut, "OutIOState", outIOState, "TranIn", tranIn,
				"InBranchId", inBranchId, "InIOState", inIOState, "SearchKey", searchKey,
				"CreateBeginDate", createBeginDate, "CreateEndDate", createEndDate, "SaleBeginDate", saleBeginDate,
				"SaleEndDate", saleEndDate, "CreateUser", createUser, "OperateUser", operateUser,
				"PageIndex", pageIndex, "PageSize", pageSize);
	}

	/**
	 * The keys are SearchKeyword, ContactId and SOBId, and isStop is a String flag.
	 */
	public void queryUnit(String searchKeyword, String contactId, String sobId, int pageIndex, int pageSize, String isStop) throws JSONException {
		post(ACT_UnitSetting_QueryUnitList, "SearchKeyword", searchKeyword, "ContactId", contactId, "SOBId", sobId,
				"PageIndex", pageIndex, "PageSize", pageSize, "IsStop", isStop);
	}

	public void queryUnitById(String unitId) throws JSONException {
		post(ACT_UnitSetting_QueryUnitById, "UnitId", unitId);
	}

	/**
	 * No parameters go with this request.
	 */
	public void queryUnitDropDown() throws JSONException {
		post(ACT_UnitSetting_QueryUnitDropDownList);
	}

	/**
	 * The product id arrives as valueFromMap and is sent under ValueFromMap, not under ProductId.
	 */
	public void queryUnitListByProductId(String valueFromMap) throws JSONException {
		post(ACT_queryUnitListByProductId, "ValueFromMap", valueFromMap);
	}

	/**
	 * billType is a String here, unlike the int bill types of the barcode and code queries.
	 */
	public void queryUnitListForProductNearPrice(String billType, String productId, String contactName, String branchId) throws JSONException {
		post(ACT_queryUnitListForProductNearPrice, "BillType", billType, "ProductId", productId,
				"ContactName", contactName, "BranchId", branchId);
	}

	public void queryWareHouseById(String warehouseId) throws JSONException {
		post(ACT_WareHouse_QueryWareHouseById, "WarehouseId", warehouseId);
	}

	/**
	 * Both overloads have five parameters. This one has LockedOnly and no IsStop; the other has
	 * IsStop and no LockedOnly. Java tells them apart by the second parameter, a String here and
	 * an int there.
	 */
	public void queryWareHouseDropDownList(String lockedOnly, String branchId, int pageIndex, int pageSize, String userId) throws JSONException {
		post(ACT_WareHouse_QueryWareHouseDropDownList, "LockedOnly", lockedOnly, "BranchId", branchId,
				"PageIndex", pageIndex, "PageSize", pageSize, "UserId", userId);
	}

	public void queryWareHouseDropDownList(String branchId, int pageIndex, int pageSize, String userId, String isStop) throws JSONException {
		post(ACT_WareHouse_QueryWareHouseDropDownList, "BranchId", branchId, "PageIndex", pageIndex,
				"PageSize", pageSize, "UserId", userId, "IsStop", isStop);
	}

	/**
	 * Paged by pageIndex and pageSize, with searchKeyword as the only filter.
	 */
	public void queryWareHouseList(String searchKeyword, int pageIndex, int pageSize) throws JSONException {
		post(ACT_WareHouse_QueryWareHouseList, "SearchKeyword", searchKeyword, "PageIndex", pageIndex,
				"PageSize", pageSize);
	}

	/**
	 * No parameters go with this request.
	 */
	public void queryWarehouseCount() throws JSONException {
		post(ACT_WareHouse_QueryWareHouseCount);
	}

	/**
	 * selectedBranchId is sent under BranchId.
	 */
	public void removeBranchById(String selectedBranchId) throws JSONException {
		post(ACT_Branch_RemoveBranchById, "BranchId", selectedBranchId);
	}

	/**
	 * state is a String sent along with the id; the server action decides its meaning.
	 */
	public void removeMerchandise(String state, String productId) throws JSONException {
		post(ACT_RemoveMerchandise, "State", state, "ProductId", productId);
	}

	/**
	 * editingClassId is sent under ClassId.
	 */
	public void removeProductClass(String editingClassId) throws JSONException {
		post(ACT_ProductClassSetting_RemoveProductClass, "ClassId", editingClassId);
	}

	public void removeTransferById(String tranId) throws JSONException {
		post(ACT_Transfer_RemoveTransfer, "TranId", tranId);
	}

	public void removeUnit(String unitId) throws JSONException {
		post(ACT_UnitSetting_RemoveUnit, "UnitId", unitId);
	}

	public void removeWareHouseById(String warehouseid) throws JSONException {
		post(ACT_WareHouse_RemoveWareHouseById, "WarehouseId", warehouseid);
	}

	/**
	 * branchMail goes under BranchEmail and remark under BranchRemark. saveNewBranch sends to the
	 * same action with two JSONObjects instead.
	 */
	public void saveBranch(String branchId, String branchName, String branchCode, String branchLink, String branchTel, String branchZip, String branchMail, String branchAddress, String remark) throws JSONException {
		post(ACT_Branch_SaveBranch, "BranchId", branchId, "BranchName", branchName, "BranchCode", branchCode,
				"BranchLink", branchLink, "BranchTel", branchTel, "BranchZip", branchZip, "BranchEmail", branchMail,
				"BranchAddress", branchAddress, "BranchRemark", remark);
	}

	/**
	 * Delegates with branchId, filePath and fileName set to null, so those three keys are still
	 * passed, each with a null value.
	 */
	public void saveBuyBill(String orderId, String warehouseId, String accountId, String purchasedshouldPayAmt, String otherAmt, String billNo, String buyDate, String supplierId, String buyUser, String userId, String buyAmt, String realPayAmt, String buyRemark, String contactId, String sobId, List<Map<String,Object>> listData, String buyOrderNo, String isOpenIO, int isOpenPurchaseTaxRate, String rateAmt) throws JSONException {
		saveBuyBill(orderId, warehouseId, accountId, purchasedshouldPayAmt, otherAmt, billNo, buyDate, supplierId,
				buyUser, userId, buyAmt, realPayAmt, buyRemark, contactId, sobId, listData, buyOrderNo, isOpenIO,
				isOpenPurchaseTaxRate, rateAmt, null, null, null);
	}

	/**
	 * The amounts, such as buyAmt and realPayAmt, are Strings passed as given, and only
	 * isOpenPurchaseTaxRate is an int. listData is wrapped in a new JSONArray with each Map
	 * becoming an object, and a null list goes as null.
	 */
	public void saveBuyBill(String orderId, String warehouseId, String accountId, String purchasedshouldPayAmt, String otherAmt, String billNo, String buyDate, String supplierId, String buyUser, String userId, String buyAmt, String realPayAmt, String buyRemark, String contactId, String sobId, List<Map<String,Object>> listData, String buyOrderNo, String isOpenIO, int isOpenPurchaseTaxRate, String rateAmt, String branchId, String filePath, String fileName) throws JSONException {
		post(saveBuyBill, "OrderId", orderId, "WarehouseId", warehouseId, "AccountId", accountId,
				"PurchasedshouldPayAmt", purchasedshouldPayAmt, "OtherAmt", otherAmt, "BillNo", billNo,
				"BuyDate", buyDate, "SupplierId", supplierId, "BuyUser", buyUser, "UserId", userId, "BuyAmt", buyAmt,
				"RealPayAmt", realPayAmt, "BuyRemark", buyRemark, "ContactId", contactId, "SOBId", sobId,
				"ListData", listData == null ? null : new JSONArray(listData), "BuyOrderNo", buyOrderNo,
				"IsOpenIO", isOpenIO, "IsOpenPurchaseTaxRate", isOpenPurchaseTaxRate, "RateAmt", rateAmt,
				"BranchId", branchId, "FilePath", filePath, "FileName", fileName);
	}

	/**
	 * Delegates with returnImageUrl and returnImageName set to null, so both keys are still passed
	 * with null values.
	 */
	public void saveBuyReturn(String isOpenIO, String otherAmt, String warehouseId, String accountId, String billNo, String buyId, String returnDate, String supplierId, String buyUserId, String totalReturnAmt, String shouldReturnAmt, String realReceAmt, String returnRemark, List<Map<String,Object>> listData, int isOpenPurchaseTaxRate, String taxAmt) throws JSONException {
		saveBuyReturn(isOpenIO, otherAmt, warehouseId, accountId, billNo, buyId, returnDate, supplierId, buyUserId,
				totalReturnAmt, shouldReturnAmt, realReceAmt, returnRemark, listData, isOpenPurchaseTaxRate, taxAmt,
				null, null);
	}

	/**
	 * Handles the list as saveBuyBill does. The tax goes under TaxAmt here, where the buy bill
	 * uses RateAmt.
	 */
	public void saveBuyReturn(String isOpenIO, String otherAmt, String warehouseId, String accountId, String billNo, String buyId, String returnDate, String supplierId, String buyUserId, String totalReturnAmt, String shouldReturnAmt, String realReceAmt, String returnRemark, List<Map<String,Object>> listData, int isOpenPurchaseTaxRate, String taxAmt, String returnImageUrl, String returnImageName) throws JSONException {
		post(ACT_BuyReturn_SaveBuyReturn, "IsOpenIO", isOpenIO, "OtherAmt", otherAmt, "WarehouseId", warehouseId,
				"AccountId", accountId, "BillNo", billNo, "BuyId", buyId, "ReturnDate", returnDate,
				"SupplierId", supplierId, "BuyUserId", buyUserId, "TotalReturnAmt", totalReturnAmt,
				"ShouldReturnAmt", shouldReturnAmt, "RealReceAmt", realReceAmt, "ReturnRemark", returnRemark,
				"ListData", listData == null ? null : new JSONArray(listData),
				"IsOpenPurchaseTaxRate", isOpenPurchaseTaxRate, "TaxAmt", taxAmt, "ReturnImageUrl", returnImageUrl,
				"ReturnImageName", returnImageName);
	}

	/**
	 * Both objects are sent as the caller built them, under BranchObj and BranchWarehouseObj, to
	 * the same action saveBranch uses.
	 */
	public void saveNewBranch(JSONObject branchObj, JSONObject branchWarehouseObj) throws JSONException {
		post(ACT_Branch_SaveBranch, "BranchObj", branchObj, "BranchWarehouseObj", branchWarehouseObj);
	}

	/**
	 * selectedClassId goes under ClassId and userId under LastModifyUserId.
	 */
	public void saveProductClass(String selectedClassId, String parentClassId, String contactId, String sobId, String className, String userId) throws JSONException {
		post(ACT_ProductClassSetting_SaveProductClass, "ClassId", selectedClassId, "ParentClassId", parentClassId,
				"ContactId", contactId, "SOBId", sobId, "ClassName", className, "LastModifyUserId", userId);
	}

	/**
	 * saveMode is a String. listData goes as a JSONArray of objects, or as null when the list is
	 * null.
	 */
	public void saveReserve(String takeBillId, String takeBillNo, String takingDate, String saveMode, String operatorId, String remark, String warehouseId, List<Map<String,Object>> listData, String branchId) throws JSONException {
		post(ACT_StoreReserve_SaveReserve, "TakeBillId", takeBillId, "TakeBillNo", takeBillNo, "TakingDate", takingDate,
				"SaveMode", saveMode, "OperatorId", operatorId, "Remark", remark, "WarehouseId", warehouseId,
				"ListData", listData == null ? null : new JSONArray(listData), "BranchId", branchId);
	}

	/**
	 * Two overloads share ACT_Sale_SaveSale. This one has 32 parameters. Apart from the list, only
	 * the booleans isWholesale and isDiscountRate and the int isBill are not Strings, so every
	 * amount goes as text exactly as the caller formatted it.
	 */
	public void saveSale(String saleOrderId, String rateAmt, String branchId, String isOpenSaleTaxRate, String billNo, String client, String warehouseId, String isOpenIO, String saleDate, String saleAmt, String discountRate, String discountMoney, String discMony, String remark, String saleUser, boolean isWholesale, boolean isDiscountRate, String discountAmt, String otherAmt, String acId, String shouldPayAmt, List<Map<String,Object>> listData, String billDate, String logisticsCompany, String linkMan, String linkTel, String deliveryAddress, int isBill, String accountType, String deductDeposit, String isOpenMultiWarehouse, String feeAmtText) throws JSONException {
		post(ACT_Sale_SaveSale, "SaleOrderId", saleOrderId, "RateAmt", rateAmt, "BranchId", branchId,
				"IsOpenSaleTaxRate", isOpenSaleTaxRate, "BillNo", billNo, "Client", client, "WarehouseId", warehouseId,
				"IsOpenIO", isOpenIO, "SaleDate", saleDate, "SaleAmt", saleAmt, "DiscountRate", discountRate,
				"DiscountMoney", discountMoney, "DiscMony", discMony, "Remark", remark, "SaleUser", saleUser,
				"IsWholesale", isWholesale, "IsDiscountRate", isDiscountRate, "DiscountAmt", discountAmt,
				"OtherAmt", otherAmt, "AcId", acId, "ShouldPayAmt", shouldPayAmt,
				"ListData", listData == null ? null : new JSONArray(listData), "BillDate", billDate,
				"LogisticsCompany", logisticsCompany, "LinkMan", linkMan, "LinkTel", linkTel,
				"DeliveryAddress", deliveryAddress, "IsBill", isBill, "AccountType", accountType,
				"DeductDeposit", deductDeposit, "IsOpenMultiWarehouse", isOpenMultiWarehouse, "FeeAmtText", feeAmtText);
	}

	/**
	 * The 35-parameter overload sends a different key set, including ClientName, ActualAmt,
	 * SendDate, MemberCardNo and an attachment path and name. Its pendingPayment is a double, so
	 * that one amount goes as a number while the others stay Strings.
	 */
	public void saveSale(String orderId, String ra, String branchId, String isOpenSaleTaxRate, String billNo, String clientName, String warehouseId, String isOpenIO, String saleDate, String dataType, String discountRate, String discountAmt, String actualAmt, String busiDesc, String linkMan, boolean isRetail, boolean isDiscountByRate, String discountedPrice, String otherAmt, String fRecGid, String shouldAmt, List<Map<String,Object>> listData, String sendDate, String memberCardNo, String clientLink, String clientTel, String receAddress, int saleMode, String accountType, String deductDepositAmt, String isOpenMultiWarehouse, String fractionamt, String busiFilePath, String busiFileName, double pendingPayment) throws JSONException {
		post(ACT_Sale_SaveSale, "OrderId", orderId, "Ra", ra, "BranchId", branchId,
				"IsOpenSaleTaxRate", isOpenSaleTaxRate, "BillNo", billNo, "ClientName", clientName,
				"WarehouseId", warehouseId, "IsOpenIO", isOpenIO, "SaleDate", saleDate, "DataType", dataType,
				"DiscountRate", discountRate, "DiscountAmt", discountAmt, "ActualAmt", actualAmt, "BusiDesc", busiDesc,
				"LinkMan", linkMan, "IsRetail", isRetail, "IsDiscountByRate", isDiscountByRate,
				"DiscountedPrice", discountedPrice, "OtherAmt", otherAmt, "FRecGid", fRecGid, "ShouldAmt", shouldAmt,
				"ListData", listData == null ? null : new JSONArray(listData), "SendDate", sendDate,
				"MemberCardNo", memberCardNo, "ClientLink", clientLink, "ClientTel", clientTel,
				"ReceAddress", receAddress, "SaleMode", saleMode, "AccountType", accountType,
				"DeductDepositAmt", deductDepositAmt, "IsOpenMultiWarehouse", isOpenMultiWarehouse,
				"Fractionamt", fractionamt, "BusiFilePath", busiFilePath, "BusiFileName", busiFileName,
				"PendingPayment", pendingPayment);
	}

	/**
	 * The longer overload below adds ReceiptImageUrl, ReceiptImageName and DiscountTotal. This one
	 * is not a delegate, so it leaves those keys out rather than passing them as null.
	 */
	public void saveSaleReturn(String rateAmt, String isOpenSaleTaxRate, String saleType, String isOpenIO, String branchId, String otherAmt, String warehouseId, String accountId, String billNo, String saleId, String returnDate, String clientId, String saleUserId, String userId, String saleAmt, String shouldRetrunAmt, String realReceAmt, String remark, List<Map<String,Object>> listData, String isOpenMultiWarehouse, String onlineOrderId) throws JSONException {
		post(ACT_SaleReturn_SaveSaleReturn, "RateAmt", rateAmt, "IsOpenSaleTaxRate", isOpenSaleTaxRate,
				"SaleType", saleType, "IsOpenIO", isOpenIO, "BranchId", branchId, "OtherAmt", otherAmt,
				"WarehouseId", warehouseId, "AccountId", accountId, "BillNo", billNo, "SaleId", saleId,
				"ReturnDate", returnDate, "ClientId", clientId, "SaleUserId", saleUserId, "UserId", userId,
				"SaleAmt", saleAmt, "ShouldRetrunAmt", shouldRetrunAmt, "RealReceAmt", realReceAmt, "Remark", remark,
				"ListData", listData == null ? null : new JSONArray(listData),
				"IsOpenMultiWarehouse", isOpenMultiWarehouse, "OnlineOrderId", onlineOrderId);
	}

	/**
	 * discountTotal is a double and goes as a number. All other amounts are Strings, as in the
	 * shorter form.
	 */
	public void saveSaleReturn(String rateAmt, String isOpenSaleTaxRate, String saleType, String isOpenIO, String branchId, String otherAmt, String warehouseId, String accountId, String billNo, String saleId, String returnDate, String clientId, String saleUserId, String userId, String saleAmt, String shouldRetrunAmt, String realReceAmt, String remark, List<Map<String,Object>> listData, String isOpenMultiWarehouse, String onlineOrderId, String receiptImageUrl, String receiptImageName, double discountTotal) throws JSONException {
		post(ACT_SaleReturn_SaveSaleReturn, "RateAmt", rateAmt, "IsOpenSaleTaxRate", isOpenSaleTaxRate,
				"SaleType", saleType, "IsOpenIO", isOpenIO, "BranchId", branchId, "OtherAmt", otherAmt,
				"WarehouseId", warehouseId, "AccountId", accountId, "BillNo", billNo, "SaleId", saleId,
				"ReturnDate", returnDate, "ClientId", clientId, "SaleUserId", saleUserId, "UserId", userId,
				"SaleAmt", saleAmt, "ShouldRetrunAmt", shouldRetrunAmt, "RealReceAmt", realReceAmt, "Remark", remark,
				"ListData", listData == null ? null : new JSONArray(listData),
				"IsOpenMultiWarehouse", isOpenMultiWarehouse, "OnlineOrderId", onlineOrderId,
				"ReceiptImageUrl", receiptImageUrl, "ReceiptImageName", receiptImageName,
				"DiscountTotal", discountTotal);
	}

	/**
	 * The warehouse keys are spelled WarehosueOutId and WarehosueInId, as the parameters are. The
	 * int parameter goes under the key Is.
	 */
	public void saveTransfer(String warehosueOutId, String warehosueInId, String billNo, String tranDate, String operatorId, String userId, String remark, String branchId, List<Map<String,Object>> listData, String otherAmt, String accountId, int is) throws JSONException {
		post(ACT_Transfer_SaveTransfer, "WarehosueOutId", warehosueOutId, "WarehosueInId", warehosueInId,
				"BillNo", billNo, "TranDate", tranDate, "OperatorId", operatorId, "UserId", userId, "Remark", remark,
				"BranchId", branchId, "ListData", listData == null ? null : new JSONArray(listData),
				"OtherAmt", otherAmt, "AccountId", accountId, "Is", is);
	}

	/**
	 * Several keys differ from the parameter names: contactsId goes under ContactId, decimalState
	 * under IsDecimal and stopState under IsStop.
	 */
	public void saveUnit(String unitId, String contactsId, String sobId, String unitName, String decimalState, String unitRemark, String lastModifyUserId, String stopState) throws JSONException {
		post(ACT_UnitSetting_SaveUnit, "UnitId", unitId, "ContactId", contactsId, "SOBId", sobId, "UnitName", unitName,
				"IsDecimal", decimalState, "UnitRemark", unitRemark, "LastModifyUserId", lastModifyUserId,
				"IsStop", stopState);
	}

	/**
	 * defaultState goes under DefaultOption and stopState under IsStop, both as ints, while
	 * saveUnit sends IsStop as a String.
	 */
	public void saveWareHouse(String branchId, int defaultState, String warehouseId, String code, String name, String simpleName, String contact, String tel, String zipcode, String email, String address, String remark, String contactId, String sobId, String lastModifyUserId, int stopState) throws JSONException {
		post(ACT_WareHouse_SaveWareHouse, "BranchId", branchId, "DefaultOption", defaultState,
				"WarehouseId", warehouseId, "WarehouseCode", code, "WarehouseName", name,
				"WarehouseSimpleName", simpleName, "WarehouseLink", contact, "WarehouseTel", tel,
				"WarehouseZipCode", zipcode, "WarehouseEmail", email, "WarehouseAddress", address,
				"WarehouseRemark", remark, "ContactId", contactId, "SOBId", sobId, "LastModifyUserId", lastModifyUserId,
				"IsStop", stopState);
	}

	/**
	 * Like addMerchandise(Object), builds the body itself and sends it through request(). If
	 * jsonValue throws, the trace is printed and the request goes out without SaleDetail.
	 */
	public void takeOrder(Object saleDetail) {
		JSONObject json = new JSONObject();
		try {
			json.put("SaleDetail", jsonValue(saleDetail));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request(ACT_ORDER_TAKING, json);
	}

	/**
	 * Shares ACT_ORDER_TAKING with the other takeOrder, but sends OrderEntity and RedisUuid
	 * instead of SaleDetail.
	 */
	public void takeOrder(Object orderEntity, String redisUuid) {
		JSONObject json = new JSONObject();
		try {
			json.put("OrderEntity", jsonValue(orderEntity));
			// Runs only if converting orderEntity succeeded, so a failure there also leaves
			// RedisUuid out. A null redisUuid is dropped by put instead of being stored as null.
			json.put("RedisUuid", redisUuid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request(ACT_ORDER_TAKING, json);
	}

	/**
	 * Only the product id is sent; cancleTopMerchandise reverses this under its own action.
	 */
	public void topMerchandise(String productId) throws JSONException {
		post(ACT_TopMerchandise, "ProductId", productId);
	}

	/**
	 * Only the product id is sent; the action alone decides which state changes.
	 */
	public void updateProductState(String productId) throws JSONException {
		post(ACT_UpdateProductState, "ProductId", productId);
	}

	/**
	 * realAmt and deductDeposit arrive as CharSequence and go as their String text, with null kept
	 * as null. accountType is an int.
	 */
	public void updateSaleInfo(String saleId, String accountView, CharSequence realAmt, int accountType, CharSequence deductDeposit) throws JSONException {
		post(ACT_Sale_UpdateSaleInfo, "SaleId", saleId, "AccountView", accountView,
				"RealAmt", realAmt == null ? null : realAmt.toString(), "AccountType", accountType,
				"DeductDeposit", deductDeposit == null ? null : deductDeposit.toString());
	}

	/**
	 * tradeNo and tradeTime go as the caller gives them, with no format check.
	 */
	public void updateSalePayState(String saleId, String tradeNo, String tradeTime) throws JSONException {
		post(ACT_UpdateSalePayState, "SaleId", saleId, "TradeNo", tradeNo, "TradeTime", tradeTime);
	}

	/**
	 * Three overloads send to ACT_WareHouse_UpdateWarehouseLockState under different keys: Data,
	 * WarehouseArray, or WarehouseId with WarehouseName and IsLock. Here the list goes through
	 * jsonValue; a List is a Collection, so Gson's text becomes a JSONArray, and a list of two
	 * beans becomes an array of two objects.
	 */
	public void updateWarehouseLockState(List<?> data) throws JSONException {
		post(ACT_WareHouse_UpdateWarehouseLockState, "Data", jsonValue(data));
	}

	/**
	 * The array is sent as given under WarehouseArray, not under Data as in the List overload.
	 */
	public void updateWarehouseLockState(JSONArray warehouseArray) throws JSONException {
		post(ACT_WareHouse_UpdateWarehouseLockState, "WarehouseArray", warehouseArray);
	}

	public void updateWarehouseLockState(String warehouseId, String warehouseName, boolean isLock) throws JSONException {
		post(ACT_WareHouse_UpdateWarehouseLockState, "WarehouseId", warehouseId, "WarehouseName", warehouseName,
				"IsLock", isLock);
	}

	/**
	 * The image travels inline as Base64 text, which is about four characters for every three
	 * bytes of the raw image.
	 */
	public void uploadProductPhoto(String base64) throws JSONException {
		post(ACT_UploadProductPhotoLogo, "Base64", base64);
	}

	/**
	 * writeBack, writeBackBuy, writeBackSale and writeBackSaleReturn each send one id under their
	 * own key (BillId, BuyId, SaleId, ReturnId) and their own action.
	 */
	public void writeBack(String billId) throws JSONException {
		post(ACT_StoreReserve_WriteBack, "BillId", billId);
	}

	public void writeBackBuy(String buyId) throws JSONException {
		post(ACT_Buy_WriteBackBuy, "BuyId", buyId);
	}

	public void writeBackSale(String saleId) throws JSONException {
		post(ACT_Sale_WriteBackSale, "SaleId", saleId);
	}

	public void writeBackSaleReturn(String returnId) throws JSONException {
		post(ACT_SaleReturn_WriteBackSaleReturn, "ReturnId", returnId);
	}

	/** Body of an image insert request (APPUrl.URL_INSERT_UPLOADIMAGE) for a bill. */
	public static JSONObject insertImgJson(String busiId, String busiNo, String billType, String branchId,
			String createUserId, String longUrl, String shortUrl) {
		// Only builds the body and sends nothing itself. Being static, it needs no screen or
		// instance.
		JSONObject json = new JSONObject();
		try {
			// JSONObject.put drops a key whose value is null, so a null argument leaves its key
			// out instead of storing null. For example, a null shortUrl gives a body of six keys.
			json.put("BusiId", busiId);
			json.put("BusiNo", busiNo);
			json.put("BillType", billType);
			json.put("BranchId", branchId);
			json.put("CreateUserId", createUserId);
			json.put("LongUrl", longUrl);
			json.put("ShortUrl", shortUrl);
		} catch (JSONException e) {
			// With String keys and String or null values, put has no case that throws, so the
			// object normally comes back with every non-null value set.
			e.printStackTrace();
		}
		return json;
	}

	/** A JSON value for v: JSON types, strings, numbers and booleans as they are, other objects through Gson. */
	private static Object jsonValue(Object v) throws JSONException {
		// Values org.json can hold directly are returned unchanged: a JSONObject argument is
		// neither copied nor reserialized, and null stays null.
		if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean
				|| v instanceof JSONObject || v instanceof JSONArray)
			return v;
		// Anything else is serialized by a new Gson instance with default settings on each call,
		// then parsed back with org.json.
		String text = new Gson().toJson(v);
		// Collections and Java arrays serialize to JSON arrays and become a JSONArray, so a List
		// of two items gives two elements. Any other object, maps and beans included, must
		// serialize to a JSON object. If Gson's text is something else, such as a quoted string
		// for an enum, the JSONObject constructor throws JSONException to the caller.
		return v instanceof Collection || v.getClass().isArray() ? new JSONArray(text) : new JSONObject(text);
	}
}
