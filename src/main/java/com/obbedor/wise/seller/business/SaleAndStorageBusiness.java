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
	public static final String QueryBuyIdByBuyNo = "SaleAndStorageBusiness.QueryBuyIdByBuyNo";
	public static final String QueryProductByProductIdAndBuyId = "SaleAndStorageBusiness.QueryProductByProductIdAndBuyId";
	public static final String QuerySaleIdBySaleNo = "SaleAndStorageBusiness.QuerySaleIdBySaleNo";
	public static final String queryBuyById = "SaleAndStorageBusiness.queryBuyById";
	public static final String queryBuyList = "SaleAndStorageBusiness.queryBuyList";
	public static final String saveBuyBill = "SaleAndStorageBusiness.saveBuyBill";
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
	public static final String URL_QueryNearSaleTypeByClientId = "URL_QueryNearSaleTypeByClientId";

	public SaleAndStorageBusiness(BaseActivity act) {
		super(act);
	}

	/** Query tak by bill id no product (ACT_StoreReserve_QueryTakByBillIdNoProduct). */
	public void QueryTakByBillIdNoProduct(String billId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BillId", billId);
		request(ACT_StoreReserve_QueryTakByBillIdNoProduct, json);
	}

	/** Query tak product by bill id (ACT_StoreReserve_QueryTakProductByBillId). */
	public void QueryTakProductByBillId(String billId, int queryType, int pageIndex, int pageSize) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BillId", billId);
		json.put("QueryType", queryType);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		request(ACT_StoreReserve_QueryTakProductByBillId, json);
	}

	/** Update bar code hot (ACT_UpdateBarCodeHot). */
	public void UpdateBarCodeHot(String barcodeId, String barcodeHotFlag) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BarcodeId", barcodeId);
		json.put("BarcodeHotFlag", barcodeHotFlag);
		request(ACT_UpdateBarCodeHot, json);
	}

	/** Write back buy return (ACT_BuyReturn_WriteBackBuyReturn). */
	public void WriteBackBuyReturn(String strReturnId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("StrReturnId", strReturnId);
		request(ACT_BuyReturn_WriteBackBuyReturn, json);
	}

	/** Add many product relation (ACT_AddProductRelation). */
	public void addManyProductRelation(String selectProductIds, String productIds) {
		JSONObject json = new JSONObject();
		try {
			json.put("SelectProductIds", selectProductIds);
			json.put("ProductIds", productIds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request(ACT_AddProductRelation, json);
	}

	/** Add merchandise (ACT_SaveMerchandise). */
	public void addMerchandise(Object commodityInfo) {
		JSONObject json = new JSONObject();
		try {
			json.put("CommodityInfo", jsonValue(commodityInfo));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request(ACT_SaveMerchandise, json);
	}

	/** Add merchandise (ACT_SaveMerchandise). */
	public void addMerchandise(String productId, int state, String code, String name, String classId, String spec, String remark, int productState, int snManageState, String firstSelectedId, String productAttr2, String productAttr3, String fourthSelectedId, String fifthSelectedId, String imagePath, JSONArray unitJSONArray, JSONArray snJSONArray, JSONArray warehouseInitStockArray, JSONArray warehouseStockWarnArray) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ProductId", productId);
		json.put("State", state);
		json.put("Code", code);
		json.put("Name", name);
		json.put("ClassId", classId);
		json.put("Spec", spec);
		json.put("Remark", remark);
		json.put("ProductState", productState);
		json.put("SnManageState", snManageState);
		json.put("FirstSelectedId", firstSelectedId);
		json.put("ProductAttr2", productAttr2);
		json.put("ProductAttr3", productAttr3);
		json.put("FourthSelectedId", fourthSelectedId);
		json.put("FifthSelectedId", fifthSelectedId);
		json.put("ImagePath", imagePath);
		json.put("UnitJSONArray", unitJSONArray);
		json.put("SnJSONArray", snJSONArray);
		json.put("WarehouseInitStockArray", warehouseInitStockArray);
		json.put("WarehouseStockWarnArray", warehouseStockWarnArray);
		request(ACT_SaveMerchandise, json);
	}

	/** Add product relation (ACT_AddProductRelation). */
	public void addProductRelation(String productId, String itemCodes) {
		JSONObject json = new JSONObject();
		try {
			json.put("ProductId", productId);
			json.put("ItemCodes", itemCodes);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request(ACT_AddProductRelation, json);
	}

	/** Batch remove product label (ACT_BatchRemoveProductLabel). */
	public void batchRemoveProductLabel(String productId) {
		JSONObject json = new JSONObject();
		try {
			json.put("ProductId", productId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request(ACT_BatchRemoveProductLabel, json);
	}

	/** Batch update product label (ACT_BatchUpdateProductLabel). */
	public void batchUpdateProductLabel(String label, String productIds) {
		JSONObject json = new JSONObject();
		try {
			json.put("Label", label);
			json.put("ProductIds", productIds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request(ACT_BatchUpdateProductLabel, json);
	}

	/** Cancle top merchandise (ACT_CancleTopMerchandise). */
	public void cancleTopMerchandise(String productId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ProductId", productId);
		request(ACT_CancleTopMerchandise, json);
	}

	/** Change price (ACT_CHANGE_PRICE). */
	public void changePrice(String orderNo, String saleId, JSONArray productCollection, double otherAmt, double saleAmt, double payableAmt) {
		JSONObject json = new JSONObject();
		try {
			json.put("OrderNo", orderNo);
			json.put("SaleId", saleId);
			json.put("ProductCollection", productCollection);
			json.put("OtherAmt", otherAmt);
			json.put("SaleAmt", saleAmt);
			json.put("PayableAmt", payableAmt);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request(ACT_CHANGE_PRICE, json);
	}

	/** Change SOB state (ACT_ChangeSOBState). */
	public void changeSOBState(String sobId, boolean isLock) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SOBId", sobId);
		json.put("IsLock", isLock);
		request(ACT_ChangeSOBState, json);
	}

	/** Check sale can pay (ACT_CheckSaleCanPay). */
	public void checkSaleCanPay(String saleId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SaleId", saleId);
		request(ACT_CheckSaleCanPay, json);
	}

	/** Check sale can share (ACT_CheckSaleCanShare). */
	public void checkSaleCanShare(String saleId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SaleId", saleId);
		request(ACT_CheckSaleCanShare, json);
	}

	/** Check syc data (ACT_CheckSycData). */
	public void checkSycData() {
		JSONObject json = new JSONObject();
		request(ACT_CheckSycData, json);
	}

	/** Clear many product relation (ACT_ClearProductRelation). */
	public void clearManyProductRelation(String productIds) {
		JSONObject json = new JSONObject();
		try {
			json.put("ProductIds", productIds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request(ACT_ClearProductRelation, json);
	}

	/** Clear product relation (ACT_ClearProductRelation). */
	public void clearProductRelation(String reletedId) {
		JSONObject json = new JSONObject();
		try {
			json.put("ReletedId", reletedId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request(ACT_ClearProductRelation, json);
	}

	/** Close sale (ACT_Sale_CloseSale). */
	public void closeSale(String saleId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SaleId", saleId);
		request(ACT_Sale_CloseSale, json);
	}

	/** Detail product init stock (ACT_SaleAndStorage_DetailProductInitStock). */
	public void detailProductInitStock(String productId, String currentBranchId, String viewWarehousePerm) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ProductId", productId);
		json.put("CurrentBranchId", currentBranchId);
		json.put("ViewWarehousePerm", viewWarehousePerm);
		request(ACT_SaleAndStorage_DetailProductInitStock, json);
	}

	/** Detail product inv warning (ACT_SaleAndStorage_DetailProductInvWarning). */
	public void detailProductInvWarning(String productId, String branchId, String showInvInAllWarehouse) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ProductId", productId);
		json.put("BranchId", branchId);
		json.put("ShowInvInAllWarehouse", showInvInAllWarehouse);
		request(ACT_SaleAndStorage_DetailProductInvWarning, json);
	}

	/** Detail product sn (ACT_SaleAndStorage_DetailProductSnList). */
	public void detailProductSn(String productId, String branchId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ProductId", productId);
		json.put("BranchId", branchId);
		request(ACT_SaleAndStorage_DetailProductSnList, json);
	}

	/** Get all reserve (ACT_GetAllReserve). */
	public void getAllReserve(String isInclude, String warehouseId, String busiStartDate, String busiEndDate, String createStartDate, String createEndDate, String operatorUserId, String createUserId, String branchId, String searchKeyword, String takingState, int pageIndex, int pageSize) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("IsInclude", isInclude);
		json.put("WarehouseId", warehouseId);
		json.put("BusiStartDate", busiStartDate);
		json.put("BusiEndDate", busiEndDate);
		json.put("CreateStartDate", createStartDate);
		json.put("CreateEndDate", createEndDate);
		json.put("OperatorUserId", operatorUserId);
		json.put("CreateUserId", createUserId);
		json.put("BranchId", branchId);
		json.put("SearchKeyword", searchKeyword);
		json.put("TakingState", takingState);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		request(ACT_GetAllReserve, json);
	}

	/** Get default print device by user id (ACT_getDefaultPrintDeviceByUserId). */
	public void getDefaultPrintDeviceByUserId() throws JSONException {
		JSONObject json = new JSONObject();
		request(ACT_getDefaultPrintDeviceByUserId, json);
	}

	/** Get last money record (ACT_Main_QueryLastMoneyRecord). */
	public void getLastMoneyRecord(String userId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("UserId", userId);
		request(ACT_Main_QueryLastMoneyRecord, json);
	}

	/** Get product count by warehouse id product id (ACT_getProductCountByWarehouseIdProductId). */
	public void getProductCountByWarehouseIdProductId(String productId, String warehouseId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ProductId", productId);
		json.put("WarehouseId", warehouseId);
		request(ACT_getProductCountByWarehouseIdProductId, json);
	}

	/** Get product count in every warehouse by product id (ACT_getProductCountInEveryWarehouseByProductId). */
	public void getProductCountInEveryWarehouseByProductId(String productId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ProductId", productId);
		request(ACT_getProductCountInEveryWarehouseByProductId, json);
	}

	/** Get SOB state (ACT_StoreReserve_GetSOBState). */
	public void getSOBState(String sobId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SOBId", sobId);
		request(ACT_StoreReserve_GetSOBState, json);
	}

	/** Get setting by user id and type (ACT_getSettingByUserIdAndType). */
	public void getSettingByUserIdAndType(String type) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Type", type);
		request(ACT_getSettingByUserIdAndType, json);
	}

	/** If product as product package member (ACT_ifProductAsProductPackageMember). */
	public void ifProductAsProductPackageMember(String productId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ProductId", productId);
		request(ACT_ifProductAsProductPackageMember, json);
	}

	/** Is buy return all (ACT_isBuyReturnAll). */
	public void isBuyReturnAll(String tempBuyId) {
		JSONObject json = new JSONObject();
		try {
			json.put("TempBuyId", tempBuyId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request(ACT_isBuyReturnAll, json);
	}

	/** Is product in wait IO bill (ACT_isProductInWaitIOBill). */
	public void isProductInWaitIOBill(String productId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ProductId", productId);
		request(ACT_isProductInWaitIOBill, json);
	}

	/** Is ref by bills (ACT_isRefByBills). */
	public void isRefByBills(String productId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ProductId", productId);
		request(ACT_isRefByBills, json);
	}

	/** Is sale return all (ACT_isSaleReturnAll). */
	public void isSaleReturnAll(String objId) {
		JSONObject json = new JSONObject();
		try {
			json.put("ObjId", objId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request(ACT_isSaleReturnAll, json);
	}

	/** Online batch out (ACT_BATCH_ORDER_ONLINE_BATCH_OPERATE). */
	public void onlineBatchOut(String batchList, int batchType, String batchOutId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BatchList", batchList);
		json.put("BatchType", batchType);
		json.put("BatchOutId", batchOutId);
		request(ACT_BATCH_ORDER_ONLINE_BATCH_OPERATE, json);
	}

	/** Online out batch state (ACT_BATCH_ORDER_ONLINE_BATCH_STATE). */
	public void onlineOutBatchState(String batchOutId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BatchOutId", batchOutId);
		request(ACT_BATCH_ORDER_ONLINE_BATCH_STATE, json);
	}

	/** Product batch shelf (ACT_PRODUCT_BATCH_SHELF). */
	public void productBatchShelf(String productCode, String productName, String productId, String isShelf) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ProductCode", productCode);
		json.put("ProductName", productName);
		json.put("ProductId", productId);
		json.put("IsShelf", isShelf);
		request(ACT_PRODUCT_BATCH_SHELF, json);
	}

	/** Quer barcode exist (ACT_SaleAndStorage_QueryBarCodeExist). */
	public void querBarcodeExist(JSONArray codesJsonArray, String unitId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("CodesJsonArray", codesJsonArray);
		json.put("UnitId", unitId);
		request(ACT_SaleAndStorage_QueryBarCodeExist, json);
	}

	/** Query bill no by type (ACT_QueryBillNoByType). */
	public void queryBillNoByType(String setTypeAddMerchandise, String contactId, String sobId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SetTypeAddMerchandise", setTypeAddMerchandise);
		json.put("ContactId", contactId);
		json.put("SOBId", sobId);
		request(ACT_QueryBillNoByType, json);
	}

	/** Query branch by id (ACT_Branch_QueryBranchById). */
	public void queryBranchById(String branchId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BranchId", branchId);
		request(ACT_Branch_QueryBranchById, json);
	}

	/** Query branch exist (ACT_Branch_queryBranchExist). */
	public void queryBranchExist(String branchName) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BranchName", branchName);
		request(ACT_Branch_queryBranchExist, json);
	}

	/** Query branch list (ACT_Branch_QueryBranchList). */
	public void queryBranchList(String searchValue, int pageIndex, int pageSize) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SearchValue", searchValue);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		request(ACT_Branch_QueryBranchList, json);
	}

	/** Query buy by id (queryBuyById). */
	public void queryBuyById(String buyId, String queryType) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BuyId", buyId);
		json.put("QueryType", queryType);
		request(queryBuyById, json);
	}

	/** Query buy by id has cur store count (queryBuyById). */
	public void queryBuyByIdHasCurStoreCount(String buyId, String queryType) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BuyId", buyId);
		json.put("QueryType", queryType);
		request(queryBuyById, json);
	}

	/** Query buy id by buy no (QueryBuyIdByBuyNo). */
	public void queryBuyIdByBuyNo(String scannedBuyNo) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ScannedBuyNo", scannedBuyNo);
		request(QueryBuyIdByBuyNo, json);
	}

	/** Query buy list (queryBuyList). */
	public void queryBuyList(String isReturn, String ioState, String billType, String branchId, boolean isOrder, String writeBack, String warehouseId, String searchKey, String createStartDate, String createEndDate, String saleStartDate, String saleEndDate, String createUser, String operatorUser, String remark, int pageIndex, int pageSize, String rankField, String rankValue) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("IsReturn", isReturn);
		json.put("IoState", ioState);
		json.put("BillType", billType);
		json.put("BranchId", branchId);
		json.put("IsOrder", isOrder);
		json.put("WriteBack", writeBack);
		json.put("WarehouseId", warehouseId);
		json.put("SearchKey", searchKey);
		json.put("CreateStartDate", createStartDate);
		json.put("CreateEndDate", createEndDate);
		json.put("SaleStartDate", saleStartDate);
		json.put("SaleEndDate", saleEndDate);
		json.put("CreateUser", createUser);
		json.put("OperatorUser", operatorUser);
		json.put("Remark", remark);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("RankField", rankField);
		json.put("RankValue", rankValue);
		request(queryBuyList, json);
	}

	/** Query buy list (queryBuyList). */
	public void queryBuyList(String isReturn, String stateSearch, String writeBack, String branchId, boolean isOrder, String writeBackSearch, String warehouseSearch, String searchKey, String startDate1, String endDate1, String startDate, String endDate, String createUserSearch, String operatorUserSearch, String remark, int pageIndex, int pageSize, String sortName, String sortType, String imgRemarkSearch) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("IsReturn", isReturn);
		json.put("StateSearch", stateSearch);
		json.put("WriteBack", writeBack);
		json.put("BranchId", branchId);
		json.put("IsOrder", isOrder);
		json.put("WriteBackSearch", writeBackSearch);
		json.put("WarehouseSearch", warehouseSearch);
		json.put("SearchKey", searchKey);
		json.put("StartDate1", startDate1);
		json.put("EndDate1", endDate1);
		json.put("StartDate", startDate);
		json.put("EndDate", endDate);
		json.put("CreateUserSearch", createUserSearch);
		json.put("OperatorUserSearch", operatorUserSearch);
		json.put("Remark", remark);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("SortName", sortName);
		json.put("SortType", sortType);
		json.put("ImgRemarkSearch", imgRemarkSearch);
		request(queryBuyList, json);
	}

	/** Query buy return by id (ACT_BuyReturn_QueryBuyReturnById). */
	public void queryBuyReturnById(String billId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BillId", billId);
		request(ACT_BuyReturn_QueryBuyReturnById, json);
	}

	/** Query buy return list (ACT_BuyReturn_QueryBuyReturnList). */
	public void queryBuyReturnList(String strIOStateId, String branchId, String writeBackSearch, String warehouseSearchId, String keyWord, String createStartDate, String createEndDate, String strBusiStartDate, String strBusiEndDate, String createuserId, String handSearchId, int pageIndex, int pageSize, String sortKey, String sortValue, String strImageRemark) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("StrIOStateId", strIOStateId);
		json.put("BranchId", branchId);
		json.put("WriteBackSearch", writeBackSearch);
		json.put("WarehouseSearchId", warehouseSearchId);
		json.put("KeyWord", keyWord);
		json.put("CreateStartDate", createStartDate);
		json.put("CreateEndDate", createEndDate);
		json.put("StrBusiStartDate", strBusiStartDate);
		json.put("StrBusiEndDate", strBusiEndDate);
		json.put("CreateuserId", createuserId);
		json.put("HandSearchId", handSearchId);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("SortKey", sortKey);
		json.put("SortValue", sortValue);
		json.put("StrImageRemark", strImageRemark);
		request(ACT_BuyReturn_QueryBuyReturnList, json);
	}

	/** Query buy tax rate is open and value (ACT_Config_TaxRate_Buy). */
	public void queryBuyTaxRateIsOpenAndValue() throws JSONException {
		JSONObject json = new JSONObject();
		request(ACT_Config_TaxRate_Buy, json);
	}

	/** Query commodity desc (ACT_QUERY_COMMODITY_DESCRIPTION). */
	public void queryCommodityDesc(String productId) {
		JSONObject json = new JSONObject();
		try {
			json.put("ProductId", productId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request(ACT_QUERY_COMMODITY_DESCRIPTION, json);
	}

	/** Query commodity relate (ACT_QUERY_COMMODITY_RELATE). */
	public void queryCommodityRelate(String commodityId) {
		JSONObject json = new JSONObject();
		try {
			json.put("CommodityId", commodityId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request(ACT_QUERY_COMMODITY_RELATE, json);
	}

	/** Query current product activity count (ACT_QueryCurrentActivityCount). */
	public void queryCurrentProductActivityCount(String productId, String startDate, String endDate) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ProductId", productId);
		json.put("StartDate", startDate);
		json.put("EndDate", endDate);
		request(ACT_QueryCurrentActivityCount, json);
	}

	/** Query customer list (ACT_QueryCustomerList). */
	public void queryCustomerList(String branchId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BranchId", branchId);
		request(ACT_QueryCustomerList, json);
	}

	/** Query customer list (ACT_QueryCustomerList). */
	public void queryCustomerList(String branchId, String searchKey) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BranchId", branchId);
		json.put("SearchKey", searchKey);
		request(ACT_QueryCustomerList, json);
	}

	/** Query decimal num (ACT_SysConfig_PriceDecimalDigits). */
	public void queryDecimalNum() throws JSONException {
		JSONObject json = new JSONObject();
		request(ACT_SysConfig_PriceDecimalDigits, json);
	}

	/** Query employee (ACT_QueryEmployee). */
	public void queryEmployee(String warehouseId, String searchKey, int pageIndex, int pageSize, String branchId, String isStop, boolean verifyWarehousePerm, String userType) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("WarehouseId", warehouseId);
		json.put("SearchKey", searchKey);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("BranchId", branchId);
		json.put("IsStop", isStop);
		json.put("VerifyWarehousePerm", verifyWarehousePerm);
		json.put("UserType", userType);
		request(ACT_QueryEmployee, json);
	}

	/** Query employee (ACT_QueryEmployee). */
	public void queryEmployee(String warehouseId, String searchKey, int pageIndex, int pageSize, String branchId, String isStop, boolean verifyWarehousePerm, String userType, String lookOtherBill) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("WarehouseId", warehouseId);
		json.put("SearchKey", searchKey);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("BranchId", branchId);
		json.put("IsStop", isStop);
		json.put("VerifyWarehousePerm", verifyWarehousePerm);
		json.put("UserType", userType);
		json.put("LookOtherBill", lookOtherBill);
		request(ACT_QueryEmployee, json);
	}

	/** Query init merchandise list (ACT_QueryInitMerchandiseList). */
	public void queryInitMerchandiseList(String searchKey, int pageIndex, int pageSize) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SearchKey", searchKey);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		request(ACT_QueryInitMerchandiseList, json);
	}

	/** Query inventory (ACT_QueryInventory). */
	public void queryInventory(String stateCode, String branchId, String showNum, String remark, String warehouseCode, String searchKey, String classCode, int pageIndex, int pageSize, String showZeroKc, String orderFiled, String orderType, String viewOnly) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("StateCode", stateCode);
		json.put("BranchId", branchId);
		json.put("ShowNum", showNum);
		json.put("Remark", remark);
		json.put("WarehouseCode", warehouseCode);
		json.put("SearchKey", searchKey);
		json.put("ClassCode", classCode);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("ShowZeroKc", showZeroKc);
		json.put("OrderFiled", orderFiled);
		json.put("OrderType", orderType);
		json.put("ViewOnly", viewOnly);
		request(ACT_QueryInventory, json);
	}

	/** Query inventory all sn exist (ACT_queryInventoryAllSnExist). */
	public void queryInventoryAllSnExist(List<Map<String,Object>> listData) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ListData", listData == null ? null : new JSONArray(listData));
		request(ACT_queryInventoryAllSnExist, json);
	}

	/** Query inventory draft detail (ACT_StoreReserve_queryInventoryDraftDetail). */
	public void queryInventoryDraftDetail(String takeBillId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("TakeBillId", takeBillId);
		request(ACT_StoreReserve_queryInventoryDraftDetail, json);
	}

	/** Query is has gift (ACT_QueryIsHasGift). */
	public void queryIsHasGift(String isHasgifturl) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("IsHasgifturl", isHasgifturl);
		request(ACT_QueryIsHasGift, json);
	}

	/** Query merchandise by bar code (ACT_QueryMerchandiseByBarCode). */
	public void queryMerchandiseByBarCode(String lastBarCode, String warehouseId, String isSale, String contactName, String isStop, String queryType) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("LastBarCode", lastBarCode);
		json.put("WarehouseId", warehouseId);
		json.put("IsSale", isSale);
		json.put("ContactName", contactName);
		json.put("IsStop", isStop);
		json.put("QueryType", queryType);
		request(ACT_QueryMerchandiseByBarCode, json);
	}

	/** Query merchandise by bar code (ACT_QueryMerchandiseByBarCode). */
	public void queryMerchandiseByBarCode(String lastBarCode, String warehouseId, String isSale, String contactName, String isStop, String queryType, String billType) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("LastBarCode", lastBarCode);
		json.put("WarehouseId", warehouseId);
		json.put("IsSale", isSale);
		json.put("ContactName", contactName);
		json.put("IsStop", isStop);
		json.put("QueryType", queryType);
		json.put("BillType", billType);
		request(ACT_QueryMerchandiseByBarCode, json);
	}

	/** Query merchandise by bar code (ACT_QueryMerchandiseByBarCode). */
	public void queryMerchandiseByBarCode(String lastBarCode, String warehouseId, String isSale, String contactName, String isStop, String queryType, int billType, int intExtra, CharSequence contactName2, String branchId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("LastBarCode", lastBarCode);
		json.put("WarehouseId", warehouseId);
		json.put("IsSale", isSale);
		json.put("ContactName", contactName);
		json.put("IsStop", isStop);
		json.put("QueryType", queryType);
		json.put("BillType", billType);
		json.put("IntExtra", intExtra);
		json.put("ContactName2", contactName2 == null ? null : contactName2.toString());
		json.put("BranchId", branchId);
		request(ACT_QueryMerchandiseByBarCode, json);
	}

	/** Query merchandise by id (ACT_QueryMerchandiseById). */
	public void queryMerchandiseById(String warehouseId, String productId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("WarehouseId", warehouseId);
		json.put("ProductId", productId);
		request(ACT_QueryMerchandiseById, json);
	}

	/** Query merchandise list for label (ACT_QueryMerchandiseList). */
	public void queryMerchandiseListForLabel(String queryType, String isStop, String serialState, String searchKey, String classId, int pageIndex, int pageSize, String orderField, String orderValue, String shelfFilter, String productType) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("QueryType", queryType);
		json.put("IsStop", isStop);
		json.put("SerialState", serialState);
		json.put("SearchKey", searchKey);
		json.put("ClassId", classId);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("OrderField", orderField);
		json.put("OrderValue", orderValue);
		json.put("ShelfFilter", shelfFilter);
		json.put("ProductType", productType);
		request(ACT_QueryMerchandiseList, json);
	}

	/** Query merchandise list for relate (ACT_QueryMerchandiseList). */
	public void queryMerchandiseListForRelate(String queryType, CharSequence stopSearchView, String serialStateView, String searchKey, String classId, int pageIndex, int pageSize, String sortBy, String sortType, String productStateView, String labelFilter, String unsalableState, String hotState, String relateCountView) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("QueryType", queryType);
		json.put("StopSearchView", stopSearchView == null ? null : stopSearchView.toString());
		json.put("SerialStateView", serialStateView);
		json.put("SearchKey", searchKey);
		json.put("ClassId", classId);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("SortBy", sortBy);
		json.put("SortType", sortType);
		json.put("ProductStateView", productStateView);
		json.put("LabelFilter", labelFilter);
		json.put("UnsalableState", unsalableState);
		json.put("HotState", hotState);
		json.put("RelateCountView", relateCountView);
		request(ACT_QueryMerchandiseList, json);
	}

	/** Query merchandise list to label print (ACT_QueryMerchandiseList). */
	public void queryMerchandiseListToLabelPrint(String queryType, String shelfFlag, String serialstate, String searchKey, String classId, int pageIndex, int pageSize, String tempSortField, String tempSortOrder, String shelfFlag2, String labelFilter) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("QueryType", queryType);
		json.put("IsStop", shelfFlag);
		json.put("SerialState", serialstate);
		json.put("SearchKey", searchKey);
		json.put("ClassId", classId);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("SortField", tempSortField);
		json.put("SortOrder", tempSortOrder);
		json.put("ShelfState", shelfFlag2);
		json.put("LabelFilter", labelFilter);
		request(ACT_QueryMerchandiseList, json);
	}

	/** Query merchandise stock detail (SalesProfitBusiness.ACT_InventoryStockDetail). */
	public void queryMerchandiseStockDetail(String branchId, String warehouseId, String productId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BranchId", branchId);
		json.put("WarehouseId", warehouseId);
		json.put("ProductId", productId);
		request(SalesProfitBusiness.ACT_InventoryStockDetail, json);
	}

	/** Query near special price by product id (ACT_QueryNearSpecialPriceByProductId). */
	public void queryNearSpecialPriceByProductId(String productId, int position) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ProductId", productId);
		json.put("Position", position);
		request(ACT_QueryNearSpecialPriceByProductId, json);
	}

	/** Query order online sale list (ACT_QUERY_ORDER_ONLINE_SALE_LIST). */
	public void queryOrderOnlineSaleList(int pageSize, int pageIndex, String clientId, String filterFlag, String searchKey, int qryType, String createDates, String createDatee, String debit, String type, String payType, String receDates, String receDatee) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("PageSize", pageSize);
		json.put("PageIndex", pageIndex);
		json.put("ClientId", clientId);
		json.put("FilterFlag", filterFlag);
		json.put("SearchKey", searchKey);
		json.put("QryType", qryType);
		json.put("CreateDates", createDates);
		json.put("CreateDatee", createDatee);
		json.put("Debit", debit);
		json.put("Type", type);
		json.put("PayType", payType);
		json.put("ReceDates", receDates);
		json.put("ReceDatee", receDatee);
		request(ACT_QUERY_ORDER_ONLINE_SALE_LIST, json);
	}

	/** Query product (ACT_QueryProduct). */
	public void queryProduct(boolean isAddPt, String searchKey, String classId, String productstate, String opratorId, String sobId, int pageIndex, int pageSize, String warehouseId, String sortField, String sortType, String clientName, String haveRate) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("IsAddPt", isAddPt);
		json.put("SearchKey", searchKey);
		json.put("ClassId", classId);
		json.put("Productstate", productstate);
		json.put("OpratorId", opratorId);
		json.put("SOBId", sobId);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("WarehouseId", warehouseId);
		json.put("SortField", sortField);
		json.put("SortType", sortType);
		json.put("ClientName", clientName);
		json.put("HaveRate", haveRate);
		request(ACT_QueryProduct, json);
	}

	/** Query product (ACT_QueryProduct). */
	public void queryProduct(String searchKey, String classId, String productstate, String contactId, String sobId, int pageIndex, int pageSize, String warehouseId, String showZero, String sortName, String sort, String contactName, String isIntelligent) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SearchKey", searchKey);
		json.put("ClassId", classId);
		json.put("Productstate", productstate);
		json.put("ContactId", contactId);
		json.put("SOBId", sobId);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("WarehouseId", warehouseId);
		json.put("ShowZero", showZero);
		json.put("SortName", sortName);
		json.put("Sort", sort);
		json.put("ContactName", contactName);
		json.put("IsIntelligent", isIntelligent);
		request(ACT_QueryProduct, json);
	}

	/** Query product by barcode (ACT_QueryProductByBarcode). */
	public void queryProductByBarcode(String barCode) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BarCode", barCode);
		request(ACT_QueryProductByBarcode, json);
	}

	/** Query product by code (ACT_Sn_QueryProductByCode). */
	public void queryProductByCode(String barcode, String warehouseId, int billType, int saleType, String contactName, String branchId, String isOpenMultiWarehouse) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Barcode", barcode);
		json.put("WarehouseId", warehouseId);
		json.put("BillType", billType);
		json.put("SaleType", saleType);
		json.put("ContactName", contactName);
		json.put("BranchId", branchId);
		json.put("IsOpenMultiWarehouse", isOpenMultiWarehouse);
		request(ACT_Sn_QueryProductByCode, json);
	}

	/** Query product by product id and buy id (QueryProductByProductIdAndBuyId). */
	public void queryProductByProductIdAndBuyId(String billId, String busiDetailId, String productId, String type) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BillId", billId);
		json.put("BusiDetailId", busiDetailId);
		json.put("ProductId", productId);
		json.put("Type", type);
		request(QueryProductByProductIdAndBuyId, json);
	}

	/** Query product class (ACT_ProductClassSetting_QueryProductClassList). */
	public void queryProductClass(String parentClassId, int pageIndex, int pageSize) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ParentClassId", parentClassId);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		request(ACT_ProductClassSetting_QueryProductClassList, json);
	}

	/** Query product count (ACT_Bill_QueryProductCount). */
	public void queryProductCount() throws JSONException {
		JSONObject json = new JSONObject();
		request(ACT_Bill_QueryProductCount, json);
	}

	/** Query product for inventory (ACT_QueryMerchandiseList). */
	public void queryProductForInventory(String searchKey, String classId, String productstate, String contactId, String sobId, int pageIndex, int pageSize, String warehouseId, String showZero, String sortName, String sortOrder) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SearchKey", searchKey);
		json.put("ClassId", classId);
		json.put("Productstate", productstate);
		json.put("ContactId", contactId);
		json.put("SOBId", sobId);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("WarehouseId", warehouseId);
		json.put("ShowZero", showZero);
		json.put("SortName", sortName);
		json.put("SortOrder", sortOrder);
		request(ACT_QueryMerchandiseList, json);
	}

	/** Query product for not inventory (ACT_QueryMerchandiseList). */
	public void queryProductForNotInventory(String supplierName, String business, String productstate, String clientId, String sobId, int pageIndex, int pageSize, String warehouseId, String showZeroFlag, String sortName, String sortOrder, String startDate, String endDate) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SupplierName", supplierName);
		json.put("Business", business);
		json.put("Productstate", productstate);
		json.put("ClientId", clientId);
		json.put("SOBId", sobId);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("WarehouseId", warehouseId);
		json.put("ShowZeroFlag", showZeroFlag);
		json.put("SortName", sortName);
		json.put("SortOrder", sortOrder);
		json.put("StartDate", startDate);
		json.put("EndDate", endDate);
		request(ACT_QueryMerchandiseList, json);
	}

	/** Query product IO list (ACT_queryProductIOList). */
	public void queryProductIOList(String warehouseId, String branchId, String productId, String searchValue, int pageIndex, int pageSize) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("WarehouseId", warehouseId);
		json.put("BranchId", branchId);
		json.put("ProductId", productId);
		json.put("SearchValue", searchValue);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		request(ACT_queryProductIOList, json);
	}

	/** Query product IO list (ACT_queryProductIOList). */
	public void queryProductIOList(String warehouseId, String branchId, String productId, String searchValue, int pageIndex, int pageSize, String type, String startDate, String endDate) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("WarehouseId", warehouseId);
		json.put("BranchId", branchId);
		json.put("ProductId", productId);
		json.put("SearchValue", searchValue);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("Type", type);
		json.put("StartDate", startDate);
		json.put("EndDate", endDate);
		request(ACT_queryProductIOList, json);
	}

	/** Query product list stock (ACT_queryProductStock). */
	public void queryProductListStock(JSONArray stockCheckArray) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("StockCheckArray", stockCheckArray);
		request(ACT_queryProductStock, json);
	}

	/** Query product near price and unit by client (ACT_queryProductNearPriceAndUnitByClient). */
	public void queryProductNearPriceAndUnitByClient(String param1, int position, String valueFromMap, String contactName, String isSaleType, String branchId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Param1", param1);
		json.put("Position", position);
		json.put("ValueFromMap", valueFromMap);
		json.put("ContactName", contactName);
		json.put("IsSaleType", isSaleType);
		json.put("BranchId", branchId);
		request(ACT_queryProductNearPriceAndUnitByClient, json);
	}

	/** Query product near price buy supplier (ACT_queryProductNearPriceAndUnitBySupplier). */
	public void queryProductNearPriceBuySupplier(String param1, int position, String valueFromMap, String contactName, String param5, String branchId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Param1", param1);
		json.put("Position", position);
		json.put("ValueFromMap", valueFromMap);
		json.put("ContactName", contactName);
		json.put("Param5", param5);
		json.put("BranchId", branchId);
		request(ACT_queryProductNearPriceAndUnitBySupplier, json);
	}

	/** Query the unit a product was last transferred in, for the picker row at position (ACT_queryProductTranNearUnit). */
	public void queryProductgetTranNearUnit(String productId, int position) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ProductId", productId);
		json.put("Position", position);
		request(ACT_queryProductTranNearUnit, json);
	}

	/** Query product package (ACT_QueryProductPackage). */
	public void queryProductPackage(String searchKey, String warehouseId, String productType, int pageIndex, int pageSize) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SearchKey", searchKey);
		json.put("WarehouseId", warehouseId);
		json.put("ProductType", productType);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		request(ACT_QueryProductPackage, json);
	}

	/** Query product stock by warehouse id (ACT_queryProductStockByWarehouseId). */
	public void queryProductStockByWarehouseId(JSONObject extraJson) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ExtraJson", extraJson);
		request(ACT_queryProductStockByWarehouseId, json);
	}

	/** Query property list (ACT_Product_QueryPropertyNameList). */
	public void queryPropertyList() throws JSONException {
		JSONObject json = new JSONObject();
		request(ACT_Product_QueryPropertyNameList, json);
	}

	/** Query real time IO (ACT_RealTime_IO). */
	public void queryRealTimeIO() throws JSONException {
		JSONObject json = new JSONObject();
		request(ACT_RealTime_IO, json);
	}

	/** Query sale by id (ACT_Sale_QuerySaleById). */
	public void querySaleById(String saleId, String saleNo, String queryType) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SaleId", saleId);
		json.put("SaleNo", saleNo);
		json.put("QueryType", queryType);
		request(ACT_Sale_QuerySaleById, json);
	}

	/** Query sale by id for sale return (ACT_Sale_QuerySaleById). */
	public void querySaleByIdForSaleReturn(String saleId, String forReturn, String saleNo, int isOnlineOrder) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SaleId", saleId);
		json.put("ForReturn", forReturn);
		json.put("SaleNo", saleNo);
		json.put("IsOnlineOrder", isOnlineOrder);
		request(ACT_Sale_QuerySaleById, json);
	}

	/** Query sale for main (ACT_Main_QuerySaleForMain). */
	public void querySaleForMain() throws JSONException {
		JSONObject json = new JSONObject();
		request(ACT_Main_QuerySaleForMain, json);
	}

	/** Query sale id by sale no (QuerySaleIdBySaleNo). */
	public void querySaleIdBySaleNo(String scanSaleNo, boolean isScan) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ScanSaleNo", scanSaleNo);
		json.put("IsScan", isScan);
		request(QuerySaleIdBySaleNo, json);
	}

	/** Query sale price by product id (ACT_querySalePriceByProductIds). */
	public void querySalePriceByProductId(JSONArray prodouctIds) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ProdouctIds", prodouctIds);
		request(ACT_querySalePriceByProductIds, json);
	}

	/** Query sale product by product id and bill id (ACT_querySaleProductByProductIdAndBillId). */
	public void querySaleProductByProductIdAndBillId(String type, String billId, String productId, String busiDetailId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Type", type);
		json.put("BillId", billId);
		json.put("ProductId", productId);
		json.put("BusiDetailId", busiDetailId);
		request(ACT_querySaleProductByProductIdAndBillId, json);
	}

	/** Query sale return by id (ACT_SaleReturn_QuerySaleReturnById). */
	public void querySaleReturnById(String returnId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ReturnId", returnId);
		request(ACT_SaleReturn_QuerySaleReturnById, json);
	}

	/** Query sale return list (ACT_SaleReturn_QuerySaleReturnList). */
	public void querySaleReturnList(String ioState, String relateId, String branchId, String searchType, String remark, String writeOff, String warehouseId, String searchKeyword, String createStartDate, String createEndDate, String saleStartDate, String saleEndDate, String createUserId, String busiUserId, int pageIndex, int pageSize, String orderBy, String order) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("IoState", ioState);
		json.put("RelateId", relateId);
		json.put("BranchId", branchId);
		json.put("SearchType", searchType);
		json.put("Remark", remark);
		json.put("WriteOff", writeOff);
		json.put("WarehouseId", warehouseId);
		json.put("SearchKeyword", searchKeyword);
		json.put("CreateStartDate", createStartDate);
		json.put("CreateEndDate", createEndDate);
		json.put("SaleStartDate", saleStartDate);
		json.put("SaleEndDate", saleEndDate);
		json.put("CreateUserId", createUserId);
		json.put("BusiUserId", busiUserId);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("OrderBy", orderBy);
		json.put("Order", order);
		request(ACT_SaleReturn_QuerySaleReturnList, json);
	}

	/** Query sale return list (ACT_SaleReturn_QuerySaleReturnList). */
	public void querySaleReturnList(String printstate, String iostate, String contactssearch, String branchsearch, String searchType, String remark, String writebacksearch, String warehousesearch, String searchKey, String createStartDate, String createEndDate, String saleStartDate, String saleEndDate, String createUser, String operatorUser, int pageIndex, int pageSize, String sortBy, String sortValue, String hasImage) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Printstate", printstate);
		json.put("Iostate", iostate);
		json.put("Contactssearch", contactssearch);
		json.put("Branchsearch", branchsearch);
		json.put("SearchType", searchType);
		json.put("Remark", remark);
		json.put("Writebacksearch", writebacksearch);
		json.put("Warehousesearch", warehousesearch);
		json.put("SearchKey", searchKey);
		json.put("CreateStartDate", createStartDate);
		json.put("CreateEndDate", createEndDate);
		json.put("SaleStartDate", saleStartDate);
		json.put("SaleEndDate", saleEndDate);
		json.put("CreateUser", createUser);
		json.put("OperatorUser", operatorUser);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("SortBy", sortBy);
		json.put("SortValue", sortValue);
		json.put("HasImage", hasImage);
		request(ACT_SaleReturn_QuerySaleReturnList, json);
	}

	/** Query sale tax rate is open and value (ACT_Config_TaxRate_Sale). */
	public void querySaleTaxRateIsOpenAndValue() throws JSONException {
		JSONObject json = new JSONObject();
		request(ACT_Config_TaxRate_Sale, json);
	}

	/** Query sale type by client (URL_QueryNearSaleTypeByClientId). */
	public void querySaleTypeByClient(String selectedId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SelectedId", selectedId);
		request(URL_QueryNearSaleTypeByClientId, json);
	}

	/** Query sales (ACT_Sale_QuerySales). */
	public void querySales(String queryMode, String billType, String ioState, String clientIds, String branchId, String queryType, String remark, String isSale, String writeBack, String warehouse, String searchKey, String createStartDate, String createEndDate, String saleStartDate, String saleEndDate, String createUser, String operatorUser, String isPrint, int pageIndex, int pageSize, String deliverStartDate, String deliverEndDate, String sortParam, String sortType) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("QueryMode", queryMode);
		json.put("BillType", billType);
		json.put("IOState", ioState);
		json.put("ClientIds", clientIds);
		json.put("BranchId", branchId);
		json.put("QueryType", queryType);
		json.put("Remark", remark);
		json.put("IsSale", isSale);
		json.put("WriteBack", writeBack);
		json.put("Warehouse", warehouse);
		json.put("SearchKey", searchKey);
		json.put("CreateStartDate", createStartDate);
		json.put("CreateEndDate", createEndDate);
		json.put("SaleStartDate", saleStartDate);
		json.put("SaleEndDate", saleEndDate);
		json.put("CreateUser", createUser);
		json.put("OperatorUser", operatorUser);
		json.put("IsPrint", isPrint);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("DeliverStartDate", deliverStartDate);
		json.put("DeliverEndDate", deliverEndDate);
		json.put("SortParam", sortParam);
		json.put("SortType", sortType);
		request(ACT_Sale_QuerySales, json);
	}

	/** Query sales (ACT_Sale_QuerySales). */
	public void querySales(String printState, String queryMode, String billType, String status, String clientId, String branchCode, String queryType, String remark, String isSale, String getback, String warehouseId, String searchKey, String createStartDate, String createEndDate, String saleDateFrom, String saleDateTo, String createUserCode, String operatorUserCode, String isPrint, int pageIndex, int pageSize, String deliverFrom, String deliverTo, String sortField, String sortType, String remarkImage) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("PrintState", printState);
		json.put("QueryMode", queryMode);
		json.put("BillType", billType);
		json.put("Status", status);
		json.put("ClientId", clientId);
		json.put("BranchCode", branchCode);
		json.put("QueryType", queryType);
		json.put("Remark", remark);
		json.put("IsSale", isSale);
		json.put("Getback", getback);
		json.put("WarehouseId", warehouseId);
		json.put("SearchKey", searchKey);
		json.put("CreateStartDate", createStartDate);
		json.put("CreateEndDate", createEndDate);
		json.put("SaleDateFrom", saleDateFrom);
		json.put("SaleDateTo", saleDateTo);
		json.put("CreateUserCode", createUserCode);
		json.put("OperatorUserCode", operatorUserCode);
		json.put("IsPrint", isPrint);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("DeliverFrom", deliverFrom);
		json.put("DeliverTo", deliverTo);
		json.put("SortField", sortField);
		json.put("SortType", sortType);
		json.put("RemarkImage", remarkImage);
		request(ACT_Sale_QuerySales, json);
	}

	/** Query sn is open (ACT_Config_Sn). */
	public void querySnIsOpen() throws JSONException {
		JSONObject json = new JSONObject();
		request(ACT_Config_Sn, json);
	}

	/** Query sn list (ACT_Product_QuerySnList). */
	public void querySnList(String productId, String warehouseId, String billId, String branchId, String searchKey, String snState, int pageIndex, int pageSize) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ProductId", productId);
		json.put("WarehouseId", warehouseId);
		json.put("BillId", billId);
		json.put("BranchId", branchId);
		json.put("SearchKey", searchKey);
		json.put("SnState", snState);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		request(ACT_Product_QuerySnList, json);
	}

	/** Query supplier (ACT_QuerySupplier). */
	public void querySupplier() throws JSONException {
		JSONObject json = new JSONObject();
		request(ACT_QuerySupplier, json);
	}

	/** Query supplier (ACT_QuerySupplier). */
	public void querySupplier(String branchId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BranchId", branchId);
		request(ACT_QuerySupplier, json);
	}

	/** Query sys config value (ACT_SysConfigValue). */
	public void querySysConfigValue(String configKey) {
		JSONObject json = new JSONObject();
		try {
			json.put("ConfigKey", configKey);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request(ACT_SysConfigValue, json);
	}

	/** Query system all default (ACT_querySystemAllDefault). */
	public void querySystemAllDefault(String branchId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BranchId", branchId);
		request(ACT_querySystemAllDefault, json);
	}

	/** Query system all default (ACT_querySystemAllDefault). */
	public void querySystemAllDefault(String selectedBranchId, String queryType) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SelectedBranchId", selectedBranchId);
		json.put("QueryType", queryType);
		request(ACT_querySystemAllDefault, json);
	}

	/** Query system all default (ACT_querySystemAllDefault). */
	public void querySystemAllDefault(String branchId, String inBranchId, String outBranchId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BranchId", branchId);
		json.put("InBranchId", inBranchId);
		json.put("OutBranchId", outBranchId);
		request(ACT_querySystemAllDefault, json);
	}

	/** Query system all default for inventory (ACT_querySystemAllDefault). */
	public void querySystemAllDefaultForInventory(String branchId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BranchId", branchId);
		request(ACT_querySystemAllDefault, json);
	}

	/** Query transfer list (ACT_Transfer_QueryTransferList). */
	public void queryTransferList(String showTranCount, String writebackSearch, String outBranchId, String tranOut, String outIOState, String tranIn, String inBranchId, String inIOState, String searchKey, String createBeginDate, String createEndDate, String saleBeginDate, String saleEndDate, String createUser, String operateUser, int pageIndex, int pageSize) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ShowTranCount", showTranCount);
		json.put("WritebackSearch", writebackSearch);
		json.put("OutBranchId", outBranchId);
		json.put("TranOut", tranOut);
		json.put("OutIOState", outIOState);
		json.put("TranIn", tranIn);
		json.put("InBranchId", inBranchId);
		json.put("InIOState", inIOState);
		json.put("SearchKey", searchKey);
		json.put("CreateBeginDate", createBeginDate);
		json.put("CreateEndDate", createEndDate);
		json.put("SaleBeginDate", saleBeginDate);
		json.put("SaleEndDate", saleEndDate);
		json.put("CreateUser", createUser);
		json.put("OperateUser", operateUser);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		request(ACT_Transfer_QueryTransferList, json);
	}

	/** Query unit (ACT_UnitSetting_QueryUnitList). */
	public void queryUnit(String searchKeyword, String contactId, String sobId, int pageIndex, int pageSize, String isStop) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SearchKeyword", searchKeyword);
		json.put("ContactId", contactId);
		json.put("SOBId", sobId);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("IsStop", isStop);
		request(ACT_UnitSetting_QueryUnitList, json);
	}

	/** Query unit by id (ACT_UnitSetting_QueryUnitById). */
	public void queryUnitById(String unitId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("UnitId", unitId);
		request(ACT_UnitSetting_QueryUnitById, json);
	}

	/** Query unit drop down (ACT_UnitSetting_QueryUnitDropDownList). */
	public void queryUnitDropDown() throws JSONException {
		JSONObject json = new JSONObject();
		request(ACT_UnitSetting_QueryUnitDropDownList, json);
	}

	/** Query unit list by product id (ACT_queryUnitListByProductId). */
	public void queryUnitListByProductId(String valueFromMap) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ValueFromMap", valueFromMap);
		request(ACT_queryUnitListByProductId, json);
	}

	/** Query unit list for product near price (ACT_queryUnitListForProductNearPrice). */
	public void queryUnitListForProductNearPrice(String billType, String productId, String contactName, String branchId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BillType", billType);
		json.put("ProductId", productId);
		json.put("ContactName", contactName);
		json.put("BranchId", branchId);
		request(ACT_queryUnitListForProductNearPrice, json);
	}

	/** Query ware house by id (ACT_WareHouse_QueryWareHouseById). */
	public void queryWareHouseById(String warehouseId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("WarehouseId", warehouseId);
		request(ACT_WareHouse_QueryWareHouseById, json);
	}

	/** Query ware house drop down list (ACT_WareHouse_QueryWareHouseDropDownList). */
	public void queryWareHouseDropDownList(String lockedOnly, String branchId, int pageIndex, int pageSize, String userId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("LockedOnly", lockedOnly);
		json.put("BranchId", branchId);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("UserId", userId);
		request(ACT_WareHouse_QueryWareHouseDropDownList, json);
	}

	/** Query ware house drop down list (ACT_WareHouse_QueryWareHouseDropDownList). */
	public void queryWareHouseDropDownList(String branchId, int pageIndex, int pageSize, String userId, String isStop) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BranchId", branchId);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("UserId", userId);
		json.put("IsStop", isStop);
		request(ACT_WareHouse_QueryWareHouseDropDownList, json);
	}

	/** Query ware house list (ACT_WareHouse_QueryWareHouseList). */
	public void queryWareHouseList(String searchKeyword, int pageIndex, int pageSize) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SearchKeyword", searchKeyword);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		request(ACT_WareHouse_QueryWareHouseList, json);
	}

	/** Query warehouse count (ACT_WareHouse_QueryWareHouseCount). */
	public void queryWarehouseCount() throws JSONException {
		JSONObject json = new JSONObject();
		request(ACT_WareHouse_QueryWareHouseCount, json);
	}

	/** Remove branch by id (ACT_Branch_RemoveBranchById). */
	public void removeBranchById(String selectedBranchId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BranchId", selectedBranchId);
		request(ACT_Branch_RemoveBranchById, json);
	}

	/** Remove merchandise (ACT_RemoveMerchandise). */
	public void removeMerchandise(String state, String productId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("State", state);
		json.put("ProductId", productId);
		request(ACT_RemoveMerchandise, json);
	}

	/** Remove product class (ACT_ProductClassSetting_RemoveProductClass). */
	public void removeProductClass(String editingClassId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ClassId", editingClassId);
		request(ACT_ProductClassSetting_RemoveProductClass, json);
	}

	/** Remove transfer by id (ACT_Transfer_RemoveTransfer). */
	public void removeTransferById(String tranId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("TranId", tranId);
		request(ACT_Transfer_RemoveTransfer, json);
	}

	/** Remove unit (ACT_UnitSetting_RemoveUnit). */
	public void removeUnit(String unitId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("UnitId", unitId);
		request(ACT_UnitSetting_RemoveUnit, json);
	}

	/** Remove ware house by id (ACT_WareHouse_RemoveWareHouseById). */
	public void removeWareHouseById(String warehouseid) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("WarehouseId", warehouseid);
		request(ACT_WareHouse_RemoveWareHouseById, json);
	}

	/** Save branch (ACT_Branch_SaveBranch). */
	public void saveBranch(String branchId, String branchName, String branchCode, String branchLink, String branchTel, String branchZip, String branchMail, String branchAddress, String remark) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BranchId", branchId);
		json.put("BranchName", branchName);
		json.put("BranchCode", branchCode);
		json.put("BranchLink", branchLink);
		json.put("BranchTel", branchTel);
		json.put("BranchZip", branchZip);
		json.put("BranchEmail", branchMail);
		json.put("BranchAddress", branchAddress);
		json.put("BranchRemark", remark);
		request(ACT_Branch_SaveBranch, json);
	}

	/** Save buy bill (saveBuyBill). */
	public void saveBuyBill(String orderId, String warehouseId, String accountId, String purchasedshouldPayAmt, String otherAmt, String billNo, String buyDate, String supplierId, String buyUser, String userId, String buyAmt, String realPayAmt, String buyRemark, String contactId, String sobId, List<Map<String,Object>> listData, String buyOrderNo, String isOpenIO, int isOpenPurchaseTaxRate, String rateAmt) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("OrderId", orderId);
		json.put("WarehouseId", warehouseId);
		json.put("AccountId", accountId);
		json.put("PurchasedshouldPayAmt", purchasedshouldPayAmt);
		json.put("OtherAmt", otherAmt);
		json.put("BillNo", billNo);
		json.put("BuyDate", buyDate);
		json.put("SupplierId", supplierId);
		json.put("BuyUser", buyUser);
		json.put("UserId", userId);
		json.put("BuyAmt", buyAmt);
		json.put("RealPayAmt", realPayAmt);
		json.put("BuyRemark", buyRemark);
		json.put("ContactId", contactId);
		json.put("SOBId", sobId);
		json.put("ListData", listData == null ? null : new JSONArray(listData));
		json.put("BuyOrderNo", buyOrderNo);
		json.put("IsOpenIO", isOpenIO);
		json.put("IsOpenPurchaseTaxRate", isOpenPurchaseTaxRate);
		json.put("RateAmt", rateAmt);
		request(saveBuyBill, json);
	}

	/** Save buy bill (saveBuyBill). */
	public void saveBuyBill(String orderId, String warehouseId, String accountId, String purchasedshouldPayAmt, String otherAmt, String billNo, String buyDate, String supplierId, String buyUser, String userId, String buyAmt, String realPayAmt, String buyRemark, String contactId, String sobId, List<Map<String,Object>> listData, String buyOrderNo, String isOpenIO, int isOpenPurchaseTaxRate, String rateAmt, String branchId, String filePath, String fileName) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("OrderId", orderId);
		json.put("WarehouseId", warehouseId);
		json.put("AccountId", accountId);
		json.put("PurchasedshouldPayAmt", purchasedshouldPayAmt);
		json.put("OtherAmt", otherAmt);
		json.put("BillNo", billNo);
		json.put("BuyDate", buyDate);
		json.put("SupplierId", supplierId);
		json.put("BuyUser", buyUser);
		json.put("UserId", userId);
		json.put("BuyAmt", buyAmt);
		json.put("RealPayAmt", realPayAmt);
		json.put("BuyRemark", buyRemark);
		json.put("ContactId", contactId);
		json.put("SOBId", sobId);
		json.put("ListData", listData == null ? null : new JSONArray(listData));
		json.put("BuyOrderNo", buyOrderNo);
		json.put("IsOpenIO", isOpenIO);
		json.put("IsOpenPurchaseTaxRate", isOpenPurchaseTaxRate);
		json.put("RateAmt", rateAmt);
		json.put("BranchId", branchId);
		json.put("FilePath", filePath);
		json.put("FileName", fileName);
		request(saveBuyBill, json);
	}

	/** Save buy return (ACT_BuyReturn_SaveBuyReturn). */
	public void saveBuyReturn(String isOpenIO, String otherAmt, String warehouseId, String accountId, String billNo, String buyId, String returnDate, String supplierId, String buyUserId, String totalReturnAmt, String shouldReturnAmt, String realReceAmt, String returnRemark, List<Map<String,Object>> listData, int isOpenPurchaseTaxRate, String taxAmt) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("IsOpenIO", isOpenIO);
		json.put("OtherAmt", otherAmt);
		json.put("WarehouseId", warehouseId);
		json.put("AccountId", accountId);
		json.put("BillNo", billNo);
		json.put("BuyId", buyId);
		json.put("ReturnDate", returnDate);
		json.put("SupplierId", supplierId);
		json.put("BuyUserId", buyUserId);
		json.put("TotalReturnAmt", totalReturnAmt);
		json.put("ShouldReturnAmt", shouldReturnAmt);
		json.put("RealReceAmt", realReceAmt);
		json.put("ReturnRemark", returnRemark);
		json.put("ListData", listData == null ? null : new JSONArray(listData));
		json.put("IsOpenPurchaseTaxRate", isOpenPurchaseTaxRate);
		json.put("TaxAmt", taxAmt);
		request(ACT_BuyReturn_SaveBuyReturn, json);
	}

	/** Save buy return (ACT_BuyReturn_SaveBuyReturn). */
	public void saveBuyReturn(String isOpenIO, String otherAmt, String warehouseId, String accountId, String billNo, String buyId, String returnDate, String supplierId, String buyUserId, String totalReturnAmt, String shouldReturnAmt, String realReceAmt, String returnRemark, List<Map<String,Object>> listData, int isOpenPurchaseTaxRate, String taxAmt, String returnImageUrl, String returnImageName) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("IsOpenIO", isOpenIO);
		json.put("OtherAmt", otherAmt);
		json.put("WarehouseId", warehouseId);
		json.put("AccountId", accountId);
		json.put("BillNo", billNo);
		json.put("BuyId", buyId);
		json.put("ReturnDate", returnDate);
		json.put("SupplierId", supplierId);
		json.put("BuyUserId", buyUserId);
		json.put("TotalReturnAmt", totalReturnAmt);
		json.put("ShouldReturnAmt", shouldReturnAmt);
		json.put("RealReceAmt", realReceAmt);
		json.put("ReturnRemark", returnRemark);
		json.put("ListData", listData == null ? null : new JSONArray(listData));
		json.put("IsOpenPurchaseTaxRate", isOpenPurchaseTaxRate);
		json.put("TaxAmt", taxAmt);
		json.put("ReturnImageUrl", returnImageUrl);
		json.put("ReturnImageName", returnImageName);
		request(ACT_BuyReturn_SaveBuyReturn, json);
	}

	/** Save new branch (ACT_Branch_SaveBranch). */
	public void saveNewBranch(JSONObject branchObj, JSONObject branchWarehouseObj) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BranchObj", branchObj);
		json.put("BranchWarehouseObj", branchWarehouseObj);
		request(ACT_Branch_SaveBranch, json);
	}

	/** Save product class (ACT_ProductClassSetting_SaveProductClass). */
	public void saveProductClass(String selectedClassId, String parentClassId, String loginBillNo, String sobId, String className, String userId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ClassId", selectedClassId);
		json.put("ParentClassId", parentClassId);
		json.put("ContactId", loginBillNo);
		json.put("SOBId", sobId);
		json.put("ClassName", className);
		json.put("LastModifyUserId", userId);
		request(ACT_ProductClassSetting_SaveProductClass, json);
	}

	/** Save reserve (ACT_StoreReserve_SaveReserve). */
	public void saveReserve(String takeBillId, String takeBillNo, String takingDate, String saveMode, String operatorId, String remark, String warehouseId, List<Map<String,Object>> listData, String branchId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("TakeBillId", takeBillId);
		json.put("TakeBillNo", takeBillNo);
		json.put("TakingDate", takingDate);
		json.put("SaveMode", saveMode);
		json.put("OperatorId", operatorId);
		json.put("Remark", remark);
		json.put("WarehouseId", warehouseId);
		json.put("ListData", listData == null ? null : new JSONArray(listData));
		json.put("BranchId", branchId);
		request(ACT_StoreReserve_SaveReserve, json);
	}

	/** Save sale (ACT_Sale_SaveSale). */
	public void saveSale(String saleOrderId, String rateAmt, String branchId, String isOpenSaleTaxRate, String billNo, String client, String warehouseId, String isOpenIO, String saleDate, String saleAmt, String discountRate, String discountMoney, String discMony, String remark, String saleUser, boolean isWholesale, boolean isDiscountRate, String discountAmt, String otherAmt, String acId, String shouldPayAmt, List<Map<String,Object>> listData, String billDate, String logisticsCompany, String linkMan, String linkTel, String deliveryAddress, int isBill, String accountType, String deductDeposit, String isOpenMultiWarehouse, String feeAmtText) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SaleOrderId", saleOrderId);
		json.put("RateAmt", rateAmt);
		json.put("BranchId", branchId);
		json.put("IsOpenSaleTaxRate", isOpenSaleTaxRate);
		json.put("BillNo", billNo);
		json.put("Client", client);
		json.put("WarehouseId", warehouseId);
		json.put("IsOpenIO", isOpenIO);
		json.put("SaleDate", saleDate);
		json.put("SaleAmt", saleAmt);
		json.put("DiscountRate", discountRate);
		json.put("DiscountMoney", discountMoney);
		json.put("DiscMony", discMony);
		json.put("Remark", remark);
		json.put("SaleUser", saleUser);
		json.put("IsWholesale", isWholesale);
		json.put("IsDiscountRate", isDiscountRate);
		json.put("DiscountAmt", discountAmt);
		json.put("OtherAmt", otherAmt);
		json.put("AcId", acId);
		json.put("ShouldPayAmt", shouldPayAmt);
		json.put("ListData", listData == null ? null : new JSONArray(listData));
		json.put("BillDate", billDate);
		json.put("LogisticsCompany", logisticsCompany);
		json.put("LinkMan", linkMan);
		json.put("LinkTel", linkTel);
		json.put("DeliveryAddress", deliveryAddress);
		json.put("IsBill", isBill);
		json.put("AccountType", accountType);
		json.put("DeductDeposit", deductDeposit);
		json.put("IsOpenMultiWarehouse", isOpenMultiWarehouse);
		json.put("FeeAmtText", feeAmtText);
		request(ACT_Sale_SaveSale, json);
	}

	/** Save sale (ACT_Sale_SaveSale). */
	public void saveSale(String orderId, String ra, String branchId, String isOpenSaleTaxRate, String billNo, String clientName, String warehouseId, String isOpenIO, String saleDate, String dataType, String discountRate, String discountAmt, String actualAmt, String busiDesc, String linkMan, boolean isRetail, boolean isDiscountByRate, String discountedPrice, String otherAmt, String fRecGid, String shouldAmt, List<Map<String,Object>> listData, String sendDate, String memberCardNo, String clientLink, String clientTel, String receAddress, int saleMode, String accountType, String deductDepositAmt, String isOpenMultiWarehouse, String fractionamt, String busiFilePath, String busiFileName, double pendingPayment) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("OrderId", orderId);
		json.put("Ra", ra);
		json.put("BranchId", branchId);
		json.put("IsOpenSaleTaxRate", isOpenSaleTaxRate);
		json.put("BillNo", billNo);
		json.put("ClientName", clientName);
		json.put("WarehouseId", warehouseId);
		json.put("IsOpenIO", isOpenIO);
		json.put("SaleDate", saleDate);
		json.put("DataType", dataType);
		json.put("DiscountRate", discountRate);
		json.put("DiscountAmt", discountAmt);
		json.put("ActualAmt", actualAmt);
		json.put("BusiDesc", busiDesc);
		json.put("LinkMan", linkMan);
		json.put("IsRetail", isRetail);
		json.put("IsDiscountByRate", isDiscountByRate);
		json.put("DiscountedPrice", discountedPrice);
		json.put("OtherAmt", otherAmt);
		json.put("FRecGid", fRecGid);
		json.put("ShouldAmt", shouldAmt);
		json.put("ListData", listData == null ? null : new JSONArray(listData));
		json.put("SendDate", sendDate);
		json.put("MemberCardNo", memberCardNo);
		json.put("ClientLink", clientLink);
		json.put("ClientTel", clientTel);
		json.put("ReceAddress", receAddress);
		json.put("SaleMode", saleMode);
		json.put("AccountType", accountType);
		json.put("DeductDepositAmt", deductDepositAmt);
		json.put("IsOpenMultiWarehouse", isOpenMultiWarehouse);
		json.put("Fractionamt", fractionamt);
		json.put("BusiFilePath", busiFilePath);
		json.put("BusiFileName", busiFileName);
		json.put("PendingPayment", pendingPayment);
		request(ACT_Sale_SaveSale, json);
	}

	/** Save sale return (ACT_SaleReturn_SaveSaleReturn). */
	public void saveSaleReturn(String rateAmt, String isOpenSaleTaxRate, String saleType, String isOpenIO, String branchId, String otherAmt, String warehouseId, String accountId, String billNo, String saleId, String returnDate, String clientId, String saleUserId, String userId, String saleAmt, String shouldRetrunAmt, String realReceAmt, String remark, List<Map<String,Object>> listData, String isOpenMultiWarehouse, String onlineOrderId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("RateAmt", rateAmt);
		json.put("IsOpenSaleTaxRate", isOpenSaleTaxRate);
		json.put("SaleType", saleType);
		json.put("IsOpenIO", isOpenIO);
		json.put("BranchId", branchId);
		json.put("OtherAmt", otherAmt);
		json.put("WarehouseId", warehouseId);
		json.put("AccountId", accountId);
		json.put("BillNo", billNo);
		json.put("SaleId", saleId);
		json.put("ReturnDate", returnDate);
		json.put("ClientId", clientId);
		json.put("SaleUserId", saleUserId);
		json.put("UserId", userId);
		json.put("SaleAmt", saleAmt);
		json.put("ShouldRetrunAmt", shouldRetrunAmt);
		json.put("RealReceAmt", realReceAmt);
		json.put("Remark", remark);
		json.put("ListData", listData == null ? null : new JSONArray(listData));
		json.put("IsOpenMultiWarehouse", isOpenMultiWarehouse);
		json.put("OnlineOrderId", onlineOrderId);
		request(ACT_SaleReturn_SaveSaleReturn, json);
	}

	/** Save sale return (ACT_SaleReturn_SaveSaleReturn). */
	public void saveSaleReturn(String rateAmt, String isOpenSaleTaxRate, String saleType, String isOpenIO, String branchId, String otherAmt, String warehouseId, String accountId, String billNo, String saleId, String returnDate, String clientId, String saleUserId, String userId, String saleAmt, String shouldRetrunAmt, String realReceAmt, String remark, List<Map<String,Object>> listData, String isOpenMultiWarehouse, String onlineOrderId, String receiptImageUrl, String receiptImageName, double discountTotal) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("RateAmt", rateAmt);
		json.put("IsOpenSaleTaxRate", isOpenSaleTaxRate);
		json.put("SaleType", saleType);
		json.put("IsOpenIO", isOpenIO);
		json.put("BranchId", branchId);
		json.put("OtherAmt", otherAmt);
		json.put("WarehouseId", warehouseId);
		json.put("AccountId", accountId);
		json.put("BillNo", billNo);
		json.put("SaleId", saleId);
		json.put("ReturnDate", returnDate);
		json.put("ClientId", clientId);
		json.put("SaleUserId", saleUserId);
		json.put("UserId", userId);
		json.put("SaleAmt", saleAmt);
		json.put("ShouldRetrunAmt", shouldRetrunAmt);
		json.put("RealReceAmt", realReceAmt);
		json.put("Remark", remark);
		json.put("ListData", listData == null ? null : new JSONArray(listData));
		json.put("IsOpenMultiWarehouse", isOpenMultiWarehouse);
		json.put("OnlineOrderId", onlineOrderId);
		json.put("ReceiptImageUrl", receiptImageUrl);
		json.put("ReceiptImageName", receiptImageName);
		json.put("DiscountTotal", discountTotal);
		request(ACT_SaleReturn_SaveSaleReturn, json);
	}

	/** Save transfer (ACT_Transfer_SaveTransfer). */
	public void saveTransfer(String warehosueOutId, String warehosueInId, String billNo, String tranDate, String operatorId, String userId, String remark, String branchId, List<Map<String,Object>> listData, String otherAmt, String accountId, int is) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("WarehosueOutId", warehosueOutId);
		json.put("WarehosueInId", warehosueInId);
		json.put("BillNo", billNo);
		json.put("TranDate", tranDate);
		json.put("OperatorId", operatorId);
		json.put("UserId", userId);
		json.put("Remark", remark);
		json.put("BranchId", branchId);
		json.put("ListData", listData == null ? null : new JSONArray(listData));
		json.put("OtherAmt", otherAmt);
		json.put("AccountId", accountId);
		json.put("Is", is);
		request(ACT_Transfer_SaveTransfer, json);
	}

	/** Save unit (ACT_UnitSetting_SaveUnit). */
	public void saveUnit(String unitId, String contactsId, String sobId, String unitName, String decimalState, String unitRemark, String lastModifyUserId, String stopState) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("UnitId", unitId);
		json.put("ContactId", contactsId);
		json.put("SOBId", sobId);
		json.put("UnitName", unitName);
		json.put("IsDecimal", decimalState);
		json.put("UnitRemark", unitRemark);
		json.put("LastModifyUserId", lastModifyUserId);
		json.put("IsStop", stopState);
		request(ACT_UnitSetting_SaveUnit, json);
	}

	/** Save ware house (ACT_WareHouse_SaveWareHouse). */
	public void saveWareHouse(String branchId, int defaultState, String warehouseId, String code, String shortName, String address, String contact, String tel, String zipcode, String email, String mobile, String remark, String userId, String sobId, String opear, int stopState) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BranchId", branchId);
		json.put("DefaultOption", defaultState);
		json.put("WarehouseId", warehouseId);
		json.put("WarehouseCode", code);
		json.put("WarehouseName", shortName);
		json.put("WarehouseSimpleName", address);
		json.put("WarehouseLink", contact);
		json.put("WarehouseTel", tel);
		json.put("WarehouseZipCode", zipcode);
		json.put("WarehouseEmail", email);
		json.put("WarehouseAddress", mobile);
		json.put("WarehouseRemark", remark);
		json.put("ContactId", userId);
		json.put("SOBId", sobId);
		json.put("LastModifyUserId", opear);
		json.put("IsStop", stopState);
		request(ACT_WareHouse_SaveWareHouse, json);
	}

	/** Take order (ACT_ORDER_TAKING). */
	public void takeOrder(Object saleDetail) {
		JSONObject json = new JSONObject();
		try {
			json.put("SaleDetail", jsonValue(saleDetail));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request(ACT_ORDER_TAKING, json);
	}

	/** Take order (ACT_ORDER_TAKING). */
	public void takeOrder(Object orderEntity, String redisUuid) {
		JSONObject json = new JSONObject();
		try {
			json.put("OrderEntity", jsonValue(orderEntity));
			json.put("RedisUuid", redisUuid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request(ACT_ORDER_TAKING, json);
	}

	/** Top merchandise (ACT_TopMerchandise). */
	public void topMerchandise(String productId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ProductId", productId);
		request(ACT_TopMerchandise, json);
	}

	/** Update product state (ACT_UpdateProductState). */
	public void updateProductState(String productId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ProductId", productId);
		request(ACT_UpdateProductState, json);
	}

	/** Update sale info (ACT_Sale_UpdateSaleInfo). */
	public void updateSaleInfo(String saleId, String accountView, CharSequence realAmt, int accountType, CharSequence deductDeposit) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SaleId", saleId);
		json.put("AccountView", accountView);
		json.put("RealAmt", realAmt == null ? null : realAmt.toString());
		json.put("AccountType", accountType);
		json.put("DeductDeposit", deductDeposit == null ? null : deductDeposit.toString());
		request(ACT_Sale_UpdateSaleInfo, json);
	}

	/** Update sale pay state (ACT_UpdateSalePayState). */
	public void updateSalePayState(String saleId, String tradeNo, String tradeTime) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SaleId", saleId);
		json.put("TradeNo", tradeNo);
		json.put("TradeTime", tradeTime);
		request(ACT_UpdateSalePayState, json);
	}

	/** Update warehouse lock state (ACT_WareHouse_UpdateWarehouseLockState). */
	public void updateWarehouseLockState(List<?> data) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Data", jsonValue(data));
		request(ACT_WareHouse_UpdateWarehouseLockState, json);
	}

	/** Update warehouse lock state (ACT_WareHouse_UpdateWarehouseLockState). */
	public void updateWarehouseLockState(JSONArray warehouseArray) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("WarehouseArray", warehouseArray);
		request(ACT_WareHouse_UpdateWarehouseLockState, json);
	}

	/** Update warehouse lock state (ACT_WareHouse_UpdateWarehouseLockState). */
	public void updateWarehouseLockState(String warehouseId, String warehouseName, boolean isLock) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("WarehouseId", warehouseId);
		json.put("WarehouseName", warehouseName);
		json.put("IsLock", isLock);
		request(ACT_WareHouse_UpdateWarehouseLockState, json);
	}

	/** Upload product photo (ACT_UploadProductPhotoLogo). */
	public void uploadProductPhoto(String base64) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Base64", base64);
		request(ACT_UploadProductPhotoLogo, json);
	}

	/** Write back (ACT_StoreReserve_WriteBack). */
	public void writeBack(String billId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BillId", billId);
		request(ACT_StoreReserve_WriteBack, json);
	}

	/** Write back buy (ACT_Buy_WriteBackBuy). */
	public void writeBackBuy(String buyId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BuyId", buyId);
		request(ACT_Buy_WriteBackBuy, json);
	}

	/** Write back sale (ACT_Sale_WriteBackSale). */
	public void writeBackSale(String saleId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SaleId", saleId);
		request(ACT_Sale_WriteBackSale, json);
	}

	/** Write back sale return (ACT_SaleReturn_WriteBackSaleReturn). */
	public void writeBackSaleReturn(String returnId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ReturnId", returnId);
		request(ACT_SaleReturn_WriteBackSaleReturn, json);
	}

	/** Body of an image insert request (APPUrl.URL_INSERT_UPLOADIMAGE) for a bill. */
	public static JSONObject insertImgJson(String busiId, String busiNo, String billType, String branchId,
			String createUserId, String longUrl, String shortUrl) {
		JSONObject json = new JSONObject();
		try {
			json.put("BusiId", busiId);
			json.put("BusiNo", busiNo);
			json.put("BillType", billType);
			json.put("BranchId", branchId);
			json.put("CreateUserId", createUserId);
			json.put("LongUrl", longUrl);
			json.put("ShortUrl", shortUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/** A JSON value for v: JSON types, strings, numbers and booleans as they are, other objects through Gson. */
	private static Object jsonValue(Object v) throws JSONException {
		if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean
				|| v instanceof JSONObject || v instanceof JSONArray)
			return v;
		String text = new Gson().toJson(v);
		return v instanceof Collection || v.getClass().isArray() ? new JSONArray(text) : new JSONObject(text);
	}
}
