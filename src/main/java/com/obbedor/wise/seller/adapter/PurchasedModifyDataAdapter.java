/*
 * Holds only string keys and no behaviour. Each field names an entry of a purchase bill or
 * product-row map or JSON object, and its value is the exact, case-sensitive name used in that
 * data. The fields are public static but not final, so they are not compile-time constants, and an
 * assignment anywhere would change the key for every reader; nothing in this class assigns them.
 * Keys are listed alphabetically, except Param_WarehouseBranchName, the one field with that prefix
 * spelling, which comes last.
 */
package com.obbedor.wise.seller.adapter;

/**
 * Field names of a purchase bill (purchase, purchase order, purchase return) and its product rows,
 * shared by the screens that build and read those maps/JSON objects.
 */
public class PurchasedModifyDataAdapter {
	public static String PARAM_AccountId = "AccountId";
	public static String PARAM_AccountName = "AccountName";
	public static String PARAM_AfterTaxAmt = "AfterTaxAmt";
	public static String PARAM_AlreadyIOCount = "AlreadyIOCount";
	public static String PARAM_BillNo = "BillNo";
	public static String PARAM_BillState = "BillState";
	public static String PARAM_BranchId = "BranchId";
	public static String PARAM_BranchName = "BranchName";
	public static String PARAM_BuyAmt = "BuyAmt";
	public static String PARAM_BuyCount = "BuyCount";
	public static String PARAM_BuyDate = "BuyDate";
	public static String PARAM_BuyDetails = "BuyDetails";
	public static String PARAM_BuyId = "BuyId";
	public static String PARAM_BuyNo = "BuyNo";
	public static String PARAM_BuyPrice = "BuyPrice";
	public static String PARAM_BuyRemark = "BuyRemark";
	public static String PARAM_BuyUser = "BuyUser";
	public static String PARAM_BuyUserName = "BuyUserName";
	public static String PARAM_CreateDate = "CreateDate";
	public static String PARAM_CreateUserName = "CreateUserName";
	public static String PARAM_FAReceAmt = "FAReceAmt";
	public static String PARAM_Id = "Id";
	public static String PARAM_IsDecimal = "IsDecimal";
	public static String PARAM_MainUnitName = "MainUnitName";
	public static String PARAM_NoReturnCount = "NoReturnCount";
	public static String PARAM_OtherFee = "OtherFee";
	public static String PARAM_ProductCostPrice = "ProductCostPrice";
	public static String PARAM_ProductForm = "ProductForm";
	public static String PARAM_ProductImg = "ProductImg";
	public static String PARAM_ProductName = "ProductName";
	public static String PARAM_ProductUnit = "ProductUnit";
	public static String PARAM_ProductUnitName = "ProductUnitName";
	/**
	 * SaleModifyDataAdapter and ShelfProductAdapter hold the same PropertyList value, so code
	 * mixing these classes reads one entry under either name.
	 */
	public static String PARAM_PropertyList = "PropertyList";
	public static String PARAM_RealPayAmt = "RealPayAmt";
	public static String PARAM_ReceAmt = "ReceAmt";
	public static String PARAM_ReturnAmt = "ReturnAmt";
	public static String PARAM_ReturnCount = "ReturnCount";
	public static String PARAM_ReturnDate = "ReturnDate";
	public static String PARAM_ReturnNo = "ReturnNo";
	public static String PARAM_ReturnPrice = "ReturnPrice";
	public static String PARAM_ReturnRemark = "ReturnRemark";
	public static String PARAM_ReturnUserName = "ReturnUserName";
	public static String PARAM_SNManage = "SNManage";
	public static String PARAM_StockCount = "StockCount";
	public static String PARAM_SupplierId = "SupplierId";
	public static String PARAM_SupplierName = "SupplierName";
	public static String PARAM_TaxAmt = "TaxAmt";
	public static String PARAM_TaxRate = "TaxRate";
	/**
	 * The value is spelled WareHouseId with a capital H. Map and JSON lookups are case-sensitive,
	 * so this key does not match SaleModifyDataAdapter's WarehouseId entry.
	 */
	public static String PARAM_WareHouseId = "WareHouseId";
	public static String PARAM_WarehouseName = "WarehouseName";
	public static String PARAM_WriteBack = "WriteBack";
	/**
	 * This field is spelled Param_ rather than PARAM_, so a search for the PARAM_ prefix does not
	 * find it.
	 */
	public static String Param_WarehouseBranchName = "WarehouseBranchName";
}
