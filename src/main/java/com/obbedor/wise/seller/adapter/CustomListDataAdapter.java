/*
 * Customer list rows built on ContactListRowAdapter. The constructor passes the customer layout
 * and keys, with SupplierId as the relate key and receivables as the amount. The subclass adds the
 * title, which carries the customer level when levels are on, and ties the amount's view
 * permission to the receive menu.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

/**
 * 客户列表行：名称（开启客户等级时加等级）、联系人、电话、应收欠款；停用行置灰，默认客户打标记，
 * 关联了供应商的客户显示关联图标。
 */
public class CustomListDataAdapter extends ContactListRowAdapter {

	/**
	 * These are the map keys of a customer row.
	 */
	public static String PARAM_CustomName = "ClientName";
	public static String PARAM_CustomId = "ClientId";
	public static String PARAM_SupplierId = "SupplierId";
	public static String PARAM_CustomCode = "ClientCode";
	public static String PARAM_ClientLink = "ClientLink";
	public static String PARAM_ClassName = "ClassName";
	public static String PARAM_InitReceAmt = "InitReceAmt"; // 客户期初余额
	public static String PARAM_ReceivablesStr = "receivables"; // 应收欠款
	public static String PARAM_ClientTel = "ClientTel";
	public static String PARAM_ClientEmail = "ClientEmail";
	public static String PARAM_AreaName = "AreaName";
	public static String PARAM_DefaultOption = "DefaultOption";
	public static String PARAM_IsShared = "IsShared";
	public static String PARAM_BranchId = "BranchId";
	public static String PARAM_BranchName = "BranchName";
	public static String PARAM_CustomState = "IsStop"; // 客户状态 0 正常 1 停用
	public static String PARAM_CustomRank = "ClientRank";
	public static String PARAM_TemporaryClient = "TemporaryClient";

	public CustomListDataAdapter(Activity context, List<Map<String, Object>> objects) {
		// With SupplierId as the relate key, a customer linked to a supplier shows the relate
		// icon; the amount shown is the receivables.
		super(context, objects, R.layout.custom_list_item, PARAM_SupplierId, PARAM_CustomCode, PARAM_ClientLink,
				R.id.clientLink, PARAM_ClientTel, R.id.clientTel, PARAM_ReceivablesStr, R.id.receAmt);
	}

	/** 等级 0~3 的名称，其他为空 */
	public static String getRankName(String rank) {
		// An empty rank or "0" gives 普通客户, and "1" to "3" give their level names. Any other value
		// gives "", so rank "5" yields a title of "name/".
		if (StringUtil.isStringEmpty(rank) || "0".equals(rank))
			return "普通客户";
		if ("1".equals(rank))
			return "一级客户";
		if ("2".equals(rank))
			return "二级客户";
		if ("3".equals(rank))
			return "三级客户";
		return "";
	}

	/** 名称；开启客户等级时加“/等级” */
	@Override
	String title(Map<String, Object> map) {
		String name = BusiUtil.getValueFromMap(map, PARAM_CustomName);
		// When customer levels are on, the title is the name, then "/", then the level name.
		if (UserLoginInfo.getInstances().getIsOpenCustomLevel())
			return name + "/" + getRankName(BusiUtil.getValueFromMap(map, PARAM_CustomRank));
		return name;
	}

	@Override
	String amountMenuId() {
		// The receivables column needs view permission on the receive menu, otherwise it shows
		// "-".
		return BaseActivity.receiveMenuId;
	}
}
