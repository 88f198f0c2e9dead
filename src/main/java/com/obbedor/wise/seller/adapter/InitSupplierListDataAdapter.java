/*
 * Binds supplier maps of the opening-payables list to rows of the same init_contact_list_item
 * layout the customer adapter uses. Supplier name, code, contact, phone and class go into the
 * contact_* and class_name views. The opening payable goes into init_amt through
 * StringUtil.parseMoneySplitView with BaseActivity.MoneyDecimalDigits decimals. The PARAM_ fields
 * are static, non-final keys shared with the screens that fill and read the maps.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

/**
 * 期初应付欠款：供应商行（名称、编号、联系人、电话、分类、期初应付）
 */
public class InitSupplierListDataAdapter extends ArrayAdapter<Map<String, Object>> {
	public static String PARAM_SupplierId = "SupplierId";
	public static String PARAM_SupplierName = "SupplierName";
	public static String PARAM_SupplierCode = "SupplierCode";
	public static String PARAM_ClassName = "ClassName";
	public static String PARAM_SupplierLink = "SupplierLink";
	public static String PARAM_SupplierTel = "SupplierTel";
	public static String PARAM_SupplierFax = "SupplierFax";
	public static String PARAM_SupplierEmail = "SupplierEmail";
	public static String PARAM_InitPayAmt = "InitPayAmt";	//期初应付
	/**
	 * Like the id, fax and email keys, PayablesStr is not displayed here; only InitPayAmt feeds
	 * the amount column.
	 */
	public static String PARAM_PayablesStr = "PayablesStr";	//当前应付

	public InitSupplierListDataAdapter(Activity activity, List<Map<String, Object>> list) {
		super(activity, 0, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.init_contact_list_item, null);
		Map<String, Object> item = getItem(position);
		((TextView) view.findViewById(R.id.contact_name)).setText(BusiUtil.getValueFromMap(item, PARAM_SupplierName));
		((TextView) view.findViewById(R.id.contact_code)).setText(BusiUtil.getValueFromMap(item, PARAM_SupplierCode));
		((TextView) view.findViewById(R.id.contact_link)).setText(BusiUtil.getValueFromMap(item, PARAM_SupplierLink));
		((TextView) view.findViewById(R.id.contact_tel)).setText(BusiUtil.getValueFromMap(item, PARAM_SupplierTel));
		((TextView) view.findViewById(R.id.class_name)).setText(BusiUtil.getValueFromMap(item, PARAM_ClassName));
		((TextView) view.findViewById(R.id.init_amt)).setText(StringUtil.parseMoneySplitView(
				BusiUtil.getValueFromMap(item, PARAM_InitPayAmt), BaseActivity.MoneyDecimalDigits));
		return view;
	}
}
