/*
 * Configures ContactListRowAdapter for suppliers. The constructor passes it the supplier_list_item
 * layout, plus the key names and view ids for the linked-customer id, code, contact, phone and
 * payable amount. The two overrides supply the row title from SupplierName and
 * BaseActivity.payMenuId as the amount menu id.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

/**
 * 供应商列表行：名称、联系人、电话、应付欠款；停用行置灰，默认供应商打标记，关联了客户的供应商显示关联图标。
 */
public class SupplierListDataAdapter extends ContactListRowAdapter {

	public static String PARAM_SupplierName = "SupplierName";
	public static String PARAM_SupplierId = "SupplierId";
	/**
	 * The value ClientId matches SaleModifyDataAdapter.PARAM_ClientId; this key is the first one
	 * passed to the base constructor.
	 */
	public static String PARAM_CustomId = "ClientId";
	public static String PARAM_SupplierCode = "SupplierCode";
	public static String PARAM_ClassName = "ClassName";
	public static String PARAM_InitPayAmt = "InitPayAmt"; // 供应商期初余额
	/**
	 * The value is lower-case payables, unlike InitSupplierListDataAdapter.PARAM_PayablesStr,
	 * whose value is PayablesStr, so the two read different map entries.
	 */
	public static String PARAM_PayablesStr = "payables"; // 应付欠款
	public static String PARAM_SupplierLink = "SupplierLink";
	public static String PARAM_SupplierTel = "SupplierTel";
	public static String PARAM_SupplierFax = "SupplierFax";
	public static String PARAM_SupplierEmail = "SupplierEmail";
	public static String PARAM_DefaultOption = "DefaultOption";
	public static String PARAM_IsShared = "IsShared";
	public static String PARAM_BranchId = "BranchId";
	public static String PARAM_BranchName = "BranchName";
	public static String PARAM_SupplierState = "IsStop"; // 0 正常 1 停用

	public SupplierListDataAdapter(Activity context, List<Map<String, Object>> objects) {
		// For contact, phone and payable, the arguments alternate key name then view id. The order
		// must match the base constructor's parameters, because the compiler cannot tell one
		// string key or int id from another.
		super(context, objects, R.layout.supplier_list_item, PARAM_CustomId, PARAM_SupplierCode, PARAM_SupplierLink,
				R.id.supplierLink, PARAM_SupplierTel, R.id.supplierTel, PARAM_PayablesStr, R.id.payAmt);
	}

	@Override
	String title(Map<String, Object> map) {
		return BusiUtil.getValueFromMap(map, PARAM_SupplierName);
	}

	@Override
	String amountMenuId() {
		return BaseActivity.payMenuId;
	}
}
