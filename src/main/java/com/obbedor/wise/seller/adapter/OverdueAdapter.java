/*
 * Turns each map in the list into one row of an overdue-balance list, in one of three kinds: a
 * header row, an offset-amount row, or a bill row. getView decides the kind from each map's keys
 * and values. For a bill row, it first fills in the generic amounts and then changes the fields
 * based on the business type. A fresh layout is inflated on every call, so no view is reused
 * between positions. The static keys name the map entries that are read here.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

public class OverdueAdapter extends ArrayAdapter<Map<String, Object>>{

	private Activity activity = null;
	private List<Map<String, Object>> items = null;

	/**
	 * Keys used to look up values in each row map. The business type is compared as a string, and
	 * "1", "4" and "7" are the values that change a row's display.
	 */
	public static String PARAM_Date = "businessdatestring";
	public static String PARAM_BusinessType = "businesstype";
	public static String PARAM_BusinessCode = "businesscode";
	public static String PARAM_BusinessId = "businessid";
	public static String PARAM_BusinessUserId = "businessuserid";
	public static String PARAM_Receivables = "receivables";
	public static String PARAM_WriteBack = "writeback";
	public static String PARAM_CurrentaArrears = "currentarrears";

	public static String PARAM_BranchId = "branchid";
	public static String PARAM_FavAmt = "favamt";
	public static String PARAM_ThisWoAmt = "thiswoamt";
	public static String PARAM_PayMent = "payment";


	public OverdueAdapter(Activity activity, List<Map<String, Object>> items) 
	{
		super(activity, 0, items);
		this.activity = activity;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never used, so every call inflates a new view. Any exception in the body
		// is printed, and the method then returns whatever view_entity holds at that moment. That
		// is null if the failure happens before any layout is inflated.
		View view_entity = null;
		try
		{
			Map<String, Object> common = getItem(position);
			// The date is read before the row kind is checked, so every map needs this key, header
			// rows included. A header row uses the date as its title.
			String value = common.get(PARAM_Date).toString();

			// Only the presence of the ShowHead key is checked here, not its value.
			if(common.containsKey(BusinessData.PARAM_ShowHead))
			{
				String showValue = value;
				view_entity = ((Activity) this.getContext()).getLayoutInflater().inflate(R.layout.common_has_default_header, null);
				// A header whose business type is "1" shows a fixed label instead of the date.
				if( common.get(PARAM_BusinessType).toString().equals("1"))
				{
					showValue = "期初";
				}
				TextView title = (TextView)view_entity.findViewById(R.id.Head_Name);
				title.setText(showValue);
				return view_entity;
			}
			// list rows carry every list key (empty when the answer lacks it): only the offset row has a value
			else if(StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(common, "OffsetAmt")))
			{
				view_entity = ((Activity) this.getContext()).getLayoutInflater().inflate(R.layout.overdue_list_item_offset, null);
				TextView amt_view = (TextView)view_entity.findViewById(R.id.tv_amt);
				// The offset amount is shown as its raw string, without the money formatting that
				// bill rows use.
				amt_view.setText(BusiUtil.getValueFromMap(common, "OffsetAmt"));
				return view_entity;
			}
			view_entity = ((Activity) this.getContext()).getLayoutInflater().inflate(R.layout.overdue_list_item, null);

			TextView bill_no_view = (TextView)view_entity.findViewById(R.id.tv_bill_no);
			bill_no_view.setText(BusiUtil.getValueFromMap(common,PARAM_BusinessCode));

			TextView ysqk_view = (TextView)view_entity.findViewById(R.id.tv_ysqk);
			// Bill-row amounts go through parseMoneySplitView using
			// BaseActivity.MoneyDecimalDigits decimal places.
			ysqk_view.setText(StringUtil.parseMoneySplitView(BusiUtil.getValueFromMap(common,PARAM_CurrentaArrears), BaseActivity.MoneyDecimalDigits));

			TextView ydqk_view = (TextView)view_entity.findViewById(R.id.tv_ydqk);
			ydqk_view.setText(StringUtil.parseMoneySplitView(BusiUtil.getValueFromMap(common,PARAM_Receivables), BaseActivity.MoneyDecimalDigits));

			TextView yiHeXiao = (TextView)view_entity.findViewById(R.id.tv_yhx);
			yiHeXiao.setText(StringUtil.parseMoneySplitView(BusiUtil.getValueFromMap(common,PARAM_ThisWoAmt), BaseActivity.MoneyDecimalDigits));

			TextView favView = (TextView)view_entity.findViewById(R.id.tv_fav);
			favView.setText(StringUtil.parseMoneySplitView(BusiUtil.getValueFromMap(common,PARAM_FavAmt), BaseActivity.MoneyDecimalDigits));

			// The write-off line is hidden unless the logged-in user's info reports write-off as
			// switched on.
			if(!UserLoginInfo.getInstances().getIsOpenWriteOff()){
				view_entity.findViewById(R.id.ll_yhx).setVisibility(View.GONE);
			}

			// These type branches run after the generic binding and overwrite parts of it. Type
			// "1" replaces the bill number with a fixed label and hides the arrow. Type "7" shows
			// the fav line. Type "4" relabels tv_ydqk, puts the payment amount in place of
			// receivables, and also shows the fav line.
			if(common.get(PARAM_BusinessType).toString().equals("1"))
			{
				TextView info = (TextView)view_entity.findViewById(R.id.tv_bill_no);
				info.setText("期初欠款");
				view_entity.findViewById(R.id.iv_right_arrow).setVisibility(View.GONE);
			}else if(common.get(PARAM_BusinessType).toString().equals("7")){
				view_entity.findViewById(R.id.ll_fav).setVisibility(View.VISIBLE);
			}else if(common.get(PARAM_BusinessType).toString().equals("4")){
				TextView ydqkLabelView = (TextView)view_entity.findViewById(R.id.tv_ydqk_label);
				ydqkLabelView.setText("收款：");

				TextView ydqkViewOfPayMent = (TextView)view_entity.findViewById(R.id.tv_ydqk);
				ydqkViewOfPayMent.setText(StringUtil.parseMoneySplitView(BusiUtil.getValueFromMap(common,PARAM_PayMent),BaseActivity.MoneyDecimalDigits));

				view_entity.findViewById(R.id.ll_fav).setVisibility(View.VISIBLE);
			}

		}catch (Exception e) {
			e.printStackTrace();
		}
		return view_entity;
	}




}
