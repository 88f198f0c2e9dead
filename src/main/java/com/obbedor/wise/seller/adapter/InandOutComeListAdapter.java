/*
 * Builds rows for an income and expense list from maps, where a map carrying the ShowHead key
 * becomes a date header showing its BusiDate. Every call inflates a new view, so nothing from
 * earlier rows carries over and no holder is needed. Regular rows show the project name and the
 * CapitalAmt amount, formatted by StringUtil.parseMoneySplitView with the digit count from
 * BaseActivity.MoneyDecimalDigits. WriteBack decides between the normal colours and the disabled
 * look.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

/**
 * 收支数据适配器
 * */
public class InandOutComeListAdapter extends ArrayAdapter<Map<String,Object>>{
	public static String PARAM_ProjectName = "ProjectName";
	public static String PARAM_CapitalAmt = "CapitalAmt";
	public static String PARAM_CapitalId = "Id";
	/**
	 * The capital record id is stored under the generic "Id" key.
	 */
	public static String PARAM_CapitalNo = "CapitalNo";
	public static String PARAM_Remark = "Remark";
	public static String PARAM_BusiDate = "BusiDate";
	public static String PARAM_BusiTime = "BusiTime";
	public static String PARAM_WriteBack = "WriteBack";
	public static String PARAM_ProjectType = "ProjectType";
	public static String PARAM_ProjectId = "ProjectId";
	public static String PARAM_OperatorId = "OperatorId";
	public static String PARAM_OperatorName = "OperatorName";
	public static String PARAM_CreateUserId = "CreateUserId";
	public static String PARAM_ProjectTypeName = "ProjectTypeName";
	Activity activity = null;
	public InandOutComeListAdapter (Activity activity, List<Map<String, Object>> objects) {
		super(activity, 0, objects);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Starts as null and convertView is never used. If an exception occurs before inflation,
		// that null is what the method returns.
		View listItem = null;
		try {
			Map<String, Object> dataMap = getItem(position);
			// BusiDate is read for every row, not only headers, so a missing key ends the call in
			// the catch block.
			String date = dataMap.get(PARAM_BusiDate).toString();
			// 取得ListItem容器
			LayoutInflater _LayoutInflater = ((Activity) getContext())
					.getLayoutInflater();
			if(dataMap.containsKey(BusinessData.PARAM_ShowHead))
			{
				listItem = _LayoutInflater.inflate(R.layout.common_header, null);
				TextView tipText = (TextView)listItem.findViewById(R.id.Head_Name);
				tipText.setText(date);
				return listItem;
			}
			listItem = _LayoutInflater.inflate(R.layout.runningaccount_list_item, null);
			// Both values use toString, so ProjectName and CapitalAmt must be present and
			// non-null. replaceNullStr only sees the name after that conversion.
			String projectName = dataMap.get(PARAM_ProjectName).toString();
			String amt = dataMap.get(PARAM_CapitalAmt).toString();

			TextView projectNameText = (TextView)listItem.findViewById(R.id.projectName);
			projectNameText.setText(StringUtil.replaceNullStr(projectName));

			TextView incomePayAmtText = (TextView)listItem.findViewById(R.id.income_pay_amt);
			incomePayAmtText.setText(StringUtil.parseMoneySplitView(amt,BaseActivity.MoneyDecimalDigits));

			String write_back = dataMap.get(PARAM_WriteBack).toString();
			ImageView listIcon = (ImageView)listItem.findViewById(R.id.list_icon);
			// The comparison is not trimmed. Only the exact text "0" keeps text_color_two, and
			// anything else shows the disable icon with text_color_eight.
			if(!"0".equals(write_back))
			{
				//禁用了
				listIcon.setImageResource(R.drawable.disable_icon);
				listIcon.setVisibility(View.VISIBLE);
				projectNameText.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				incomePayAmtText.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
			}else{
				listIcon.setVisibility(View.GONE);
				projectNameText.setTextColor(activity.getResources().getColor(R.color.text_color_two));
				incomePayAmtText.setTextColor(activity.getResources().getColor(R.color.text_color_two));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return listItem;
	}
}
