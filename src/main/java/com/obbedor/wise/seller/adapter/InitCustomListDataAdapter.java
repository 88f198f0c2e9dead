/*
 * Binds each customer map of the opening-receivables list to a row of init_contact_list_item,
 * setting one TextView per shown field. The opening amount goes through
 * StringUtil.parseMoneySplitView with BaseActivity.MoneyDecimalDigits decimals. The PARAM_
 * constants are the map keys used both by the screen that fills the list and by getView, so
 * renaming a value changes which entry is looked up.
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
 * 期初应收欠款：客户行（名称、编号、联系人、电话、分类、期初应收）
 */
public class InitCustomListDataAdapter extends ArrayAdapter<Map<String, Object>> {
	/**
	 * getView never shows the id; it stays in the map for callers that read the clicked item.
	 */
	public static String PARAM_CustomId = "CustomId";
	public static String PARAM_CustomName = "CustomName";
	public static String PARAM_ClientCode = "ClientCode";
	public static String PARAM_ClientLink = "ClientLink";
	public static String PARAM_ClassName = "ClassName";
	public static String PARAM_InitReceAmt = "InitReceAmt";	//期初应收
	public static String PARAM_ClientTel = "ClientTel";
	public static String PARAM_ClientEmail = "ClientEmail";
	public static String PARAM_AreaName = "AreaName";

	public InitCustomListDataAdapter(Activity activity, List<Map<String, Object>> list) {
		// Resource id 0 is passed because getView inflates its own layout and never falls back to
		// ArrayAdapter's default view.
		super(activity, 0, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.init_contact_list_item, null);
		Map<String, Object> item = getItem(position);
		((TextView) view.findViewById(R.id.contact_name)).setText(BusiUtil.getValueFromMap(item, PARAM_CustomName));
		((TextView) view.findViewById(R.id.contact_code)).setText(BusiUtil.getValueFromMap(item, PARAM_ClientCode));
		((TextView) view.findViewById(R.id.contact_link)).setText(BusiUtil.getValueFromMap(item, PARAM_ClientLink));
		((TextView) view.findViewById(R.id.contact_tel)).setText(BusiUtil.getValueFromMap(item, PARAM_ClientTel));
		((TextView) view.findViewById(R.id.class_name)).setText(BusiUtil.getValueFromMap(item, PARAM_ClassName));
		((TextView) view.findViewById(R.id.init_amt)).setText(StringUtil.parseMoneySplitView(
				BusiUtil.getValueFromMap(item, PARAM_InitReceAmt), BaseActivity.MoneyDecimalDigits));
		return view;
	}
}
