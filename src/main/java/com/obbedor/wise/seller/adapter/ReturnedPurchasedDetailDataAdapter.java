package com.obbedor.wise.seller.adapter;

/**
 * Field names of the product rows of a return bill (purchase return, sale return).
 */
public class ReturnedPurchasedDetailDataAdapter {
	public static String PARAM_AfterTaxAmt = "AfterTaxAmt";
	public static String PARAM_AlreadyIOCount = "AlreadyIOCount";
	public static String PARAM_Id = "Id";
	public static String PARAM_IsDecimal = "IsDecimal";
	public static String PARAM_NoReturnCount = "NoReturnCount";
	public static String PARAM_ReturnAmt = "ReturnAmt";
	public static String PARAM_ReturnCount = "ReturnCount";
	public static String PARAM_ReturnPrice = "ReturnPrice";
	public static String PARAM_TaxAmt = "TaxAmt";
	public static String PARAM_TaxRate = "TaxRate";
}
