/*
 * Renders bank transfer records as list rows, each record a map keyed by the PARAM_ names. A map
 * holding BusinessData.PARAM_ShowHead becomes a month header showing its formatted OutDate. Any
 * other map becomes a transfer row with the out and in account names, the amount, and colours and
 * icons chosen by WriteBack. Rows are inflated fresh on each call and convertView is not reused.
 * Any exception while building a row is caught and gives a blank transfer row.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

public class BankAccountTranListAdapter extends ArrayAdapter<Map<String,Object>>{

	/**
	 * Map keys read by getView; they are static but not final, so any code can reassign them.
	 */
	public static String PARAM_OutAccountName = "OutAccountName";
	public static String PARAM_InAccountName = "InAccountName";
	public static String PARAM_OutAccountBranchName = "OutAccountBranchName";
	public static String PARAM_InAccountBranchName = "InAccountBranchName";
	public static String PARAM_TranRemark = "TranRemark";
	public static String PARAM_BranchName = "BranchName";
	public static String PARAM_FeeType = "FeeType";
	public static String PARAM_OutDate = "OutDate";
	public static String PARAM_Id = "Id";
	public static String PARAM_TranAmt = "TranAmt";
	public static String PARAM_InDate = "InDate";
	public static String PARAM_InAccountId = "InAccountId";
	public static String PARAM_CreateDate = "CreateDate";
	public static String PARAM_WriteBack = "WriteBack";
	public static String PARAM_FeeAmt = "FeeAmt";
	public static String PARAM_CreateUserId = "CreateUserId";
	public static String PARAM_BusiUSerId = "BusiUserId";
	public static String PARAM_OutAccountId = "OutAccountId";
	
	/**
	 * The same Activity as getContext(), used here to reach resources for the text colours.
	 */
	Activity activity = null;
	
	public BankAccountTranListAdapter(Activity context,
			List<Map<String, Object>> objects) {
		super(context, 0, objects);
		activity = context;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View rowView = null;
		
		try
		{	
			Map<String,Object> item = getItem(position);
			// OutDate is read before the header check, so every row, headers included, needs it. A
			// missing key throws, the exception is caught below, and a blank row is returned.
			String month = StringUtil.formatDateTimeStr(item.get(PARAM_OutDate).toString());
			
			// Header rows return here, so none of the transfer fields below need to be present in
			// them.
			if(item.containsKey(BusinessData.PARAM_ShowHead))
			{
				//按月展示
				rowView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.common_header, null);
				TextView Head_Name = (TextView)rowView.findViewById(R.id.Head_Name);
				Head_Name.setText(month);
				return rowView;
			}
			else
			rowView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.bank_account_tran_list_item, null);
			
			// Branch names go through getValueFromMap, but the account names, amount and WriteBack
			// use item.get(...).toString(), so a missing one of those throws and the catch returns
			// a blank row.
			String OutBranchName =BusiUtil.getValueFromMap(item,PARAM_OutAccountBranchName);
			String InBranchName =BusiUtil.getValueFromMap(item,PARAM_InAccountBranchName);
			String OutAccountName = BusiUtil.getNowVersionStr(OutBranchName,item.get(PARAM_OutAccountName).toString());
			String InAccountName = BusiUtil.getNowVersionStr(InBranchName,item.get(PARAM_InAccountName).toString());
			TextView OutAccountName_= (TextView)rowView.findViewById(R.id.outAccountName);
			OutAccountName_.setText(OutAccountName);
			TextView InAccountName_= (TextView)rowView.findViewById(R.id.inAccountName);
			InAccountName_.setText(InAccountName);
			TextView TranAmt= (TextView)rowView.findViewById(R.id.tranAmt);
			TranAmt.setText(StringUtil.parseMoneySplitView(item.get(PARAM_TranAmt).toString(), BaseActivity.MoneyDecimalDigits));
			
			String WriteBack = item.get(PARAM_WriteBack).toString();
			ImageView list_icon= (ImageView)rowView.findViewById(R.id.list_icon);
			ImageView transfer_arrow= (ImageView)rowView.findViewById(R.id.transfer_arrow);
			
			// WriteBack "0" gives the normal colours, no icon and the plain transfer arrow. Any
			// other value shows the disable icon, greys all texts with text_color_eight and uses
			// the write-back arrow.
			if("0".equals(WriteBack))
			{
				list_icon.setVisibility(View.GONE);
				
				OutAccountName_.setTextColor(activity.getResources().getColor(R.color.text_color_two));
				InAccountName_.setTextColor(activity.getResources().getColor(R.color.text_color_two));
				TranAmt.setTextColor(activity.getResources().getColor(R.color.text_color_six));
				((TextView)rowView.findViewById(R.id.label1)).setTextColor(activity.getResources().getColor(R.color.text_color_one));

				transfer_arrow.setImageResource(R.drawable.transfer);
			}
			else
			{
				list_icon.setImageResource(R.drawable.disable_icon);
				list_icon.setVisibility(View.VISIBLE);
				
				OutAccountName_.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				InAccountName_.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				TranAmt.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				((TextView)rowView.findViewById(R.id.label1)).setTextColor(activity.getResources().getColor(R.color.text_color_eight));

				transfer_arrow.setImageResource(R.drawable.transfer_write_back);
			}

		}
		catch(Exception ex)
		{
			// All failures are swallowed. A fresh, blank row is returned in place of the failed one.
			ex.printStackTrace();
			rowView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.bank_account_tran_list_item, null);
		}
		
		// This is either the header row, a filled transfer row or the blank row from the catch.
		return rowView;
	}
	
}
