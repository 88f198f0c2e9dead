/*
 * Holds only string keys for sale bill maps or JSON objects and their product rows; each value is
 * the exact, case-sensitive entry name. The fields are public static and not final, so they are
 * not compile-time constants, and an assignment anywhere would change the key for every class that
 * reads it; nothing here assigns them. Several values are shared with other key classes, so code
 * that mixes them reads the same entry whichever class it names.
 */
package com.obbedor.wise.seller.adapter;

/**
 * Field names of a sale bill and its product rows, shared by the sale, sale order, sale return
 * and other bill screens that build and read those maps/JSON objects.
 */
public class SaleModifyDataAdapter {
	public static String PARAM_AccountId = "AccountId";
	public static String PARAM_AccountName = "AccountName";
	public static String PARAM_AccountType = "AccountType";
	public static String PARAM_AfterTaxAmt = "AfterTaxAmt";
	public static String PARAM_BillState = "BillState";
	public static String PARAM_BillType = "BillType";
	public static String PARAM_BranchName = "BranchName";
	public static String PARAM_BusiUserId = "BusiUserId";
	public static String PARAM_ClientId = "ClientId";
	/**
	 * Same value as SupplierListDataAdapter.PARAM_CustomId, so both fields read one map entry.
	 */
	public static String PARAM_ClientName = "ClientName";
	public static String PARAM_CreateDate = "CreateDate";
	public static String PARAM_CreateUserId = "CreateUserId";
	public static String PARAM_CreateUserName = "CreateUserName";
	public static String PARAM_DeductAmt = "DeductAmt";
	public static String PARAM_Deposit = "Deposit";
	public static String PARAM_DisAmt = "DisAmt";
	public static String PARAM_DiscountRate = "DiscountRate";
	public static String PARAM_DiscountType = "DiscountType";
	public static String PARAM_FAReceAmt = "FAReceAmt";
	public static String PARAM_Freight = "Freight";
	public static String PARAM_HasWOAmt = "HasWOAmt";
	public static String PARAM_IONCount = "IONCount";
	public static String PARAM_Id = "Id";
	public static String PARAM_IsDecimal = "IsDecimal";
	/**
	 * The field name is upper-case PARAM_LENDNO, but the key is LendNo. Lookups use only the
	 * value, so the field's spelling has no effect on the data.
	 */
	public static String PARAM_LENDNO = "LendNo";
	public static String PARAM_LogisticAccountId = "LogisticAccountId";
	public static String PARAM_LogisticAccountName = "LogisticAccountName";
	public static String PARAM_LogisticCompany = "LogisticCompany";
	public static String PARAM_LogisticNo = "LogisticNo";
	public static String PARAM_NeedReturnCount = "NeedReturnCount";
	public static String PARAM_NoReturnCount = "NoReturnCount";
	public static String PARAM_OtherAmt = "OtherAmt";
	public static String PARAM_ProductForm = "ProductForm";
	public static String PARAM_ProductId = "ProductId";
	public static String PARAM_ProductImg = "ProductImg";
	public static String PARAM_ProductName = "ProductName";
	public static String PARAM_ProductNameOld = "ProductNameOld";
	public static String PARAM_ProductUnit = "ProductUnit";
	public static String PARAM_ProductUnitName = "ProductUnitName";
	public static String PARAM_PropertyList = "PropertyList";
	public static String PARAM_ReceAmt = "ReceAmt";
	public static String PARAM_ReturnCount = "ReturnCount";
	public static String PARAM_ReturnList = "ReturnList";
	public static String PARAM_ReturnPrice = "ReturnPrice";
	/**
	 * PARAM_SNMANAGE and PARAM_SNManage both hold SNManage, so either field reads the same entry.
	 * Since neither is final, they stay equal only while neither is reassigned.
	 */
	public static String PARAM_SNMANAGE = "SNManage";
	public static String PARAM_SNManage = "SNManage";
	public static String PARAM_SaleAmt = "SaleAmt";
	public static String PARAM_SaleCount = "SaleCount";
	public static String PARAM_SaleDate = "SaleDate";
	public static String PARAM_SaleDetails = "SaleDetails";
	public static String PARAM_SaleId = "SaleId";
	public static String PARAM_SaleNo = "SaleNo";
	public static String PARAM_SaleOrderNo = "SaleOrderNo";
	public static String PARAM_SalePrice = "SalePrice";
	public static String PARAM_SaleRemark = "SaleRemark";
	public static String PARAM_SaleUser = "SaleUser";
	public static String PARAM_SaleUserName = "SaleUserName";
	public static String PARAM_StockCount = "StockCount";
	public static String PARAM_SurplusDeposit = "SurplusDeposit";
	public static String PARAM_TaxAmt = "TaxAmt";
	public static String PARAM_TaxRate = "TaxRate";
	public static String PARAM_TotalReceiveAmt = "TotalReceiveAmt";
	public static String PARAM_UnitName = "UnitName";
	/**
	 * WarehouseId here differs in case from PurchasedModifyDataAdapter's WareHouseId, so a map
	 * built with one class's key is not found with the other's.
	 */
	public static String PARAM_WarehouseId = "WarehouseId";
	public static String PARAM_WarehouseName = "WarehouseName";
	public static String PARAM_WriteBack = "WriteBack";
}
