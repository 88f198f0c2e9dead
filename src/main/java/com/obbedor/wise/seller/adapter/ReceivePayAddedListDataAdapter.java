/*
 * Renders a list of transaction rows in which each map is either a date header or a transaction
 * line. getView inflates a fresh layout on every call and ignores convertView. It picks the header
 * layout when the map holds the BusinessData.PARAM_ShowHead key, and otherwise fills in the name,
 * number and amount. Which amount and label appear depends on the static type and isPay fields of
 * ReceivePayAddedListActivity, so those must be set before the list is drawn. Rows whose WriteBack
 * flag is not "0" are greyed out and get a disable icon.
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
import com.obbedor.wise.seller.activity.financialmanagement.ReceivePayAddedListActivity;

import java.util.List;
import java.util.Map;

public class ReceivePayAddedListDataAdapter extends ArrayAdapter<Map<String, Object>> {
	public static String PARAM_BusinessDate = "BusinessDate";	//交易日期
	public static String PARAM_BusinessId = "BusinessId";		//交易单Id
	public static String PARAM_BusinessType = "BusinessType";	//交易单类型
	public static String PARAM_BusinessName = "BusinessName";	//交易单类型名称
	public static String PARAM_BusinessCode = "BusinessCode";	//交易单单号
	public static String PARAM_Receivables = "Receivables";		//应收欠款
	public static String PARAM_WriteBack = "WriteBack";			//反写标记
	public static String PARAM_FavAmt = "FavAmt";			//优惠金额
	public static String PARAM_Payment = "Payment";		//收付款金额
	public static String PARAM_HasPerm = "HasPerm";  //是否有权限
	public static String PARAM_BusinessUserId = "BusinessUserId";  //成员Id
	public static String PARAM_CreateUserId = "CreateUserId";  //操作人Id
	public static String PARAM_BranchId = "BranchId";  //商铺Id
	

	/**
	 * Used for resource lookups; it is the same activity that was handed to super, so getContext()
	 * returns it too.
	 */
	Activity activity = null;

	public ReceivePayAddedListDataAdapter(Activity activity,
		List<Map<String, Object>> objects) {
		// Resource id 0 is passed because getView inflates its own layouts instead of using
		// ArrayAdapter's default view.
		super(activity, 0, objects);
		this.activity = activity;
	}

	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {
		View ret = null;
		try {
			Map<String, Object> curMap = getItem(position);
			// This is read before the branch, so every row, header or not, needs a BusinessDate
			// entry; a missing one makes toString throw, and the catch below handles it.
			String curDate = curMap.get(PARAM_BusinessDate).toString();
			if (curMap.containsKey(BusinessData.PARAM_ShowHead)) {
				ret = ((Activity) getContext()).getLayoutInflater().inflate(
						R.layout.common_header, null);
				TextView head = (TextView) ret.findViewById(R.id.Head_Name);
				head.setText(StringUtil.formatDateTimeStr(curDate));
			} else {
				ret = ((Activity) getContext()).getLayoutInflater().inflate(
						R.layout.receive_pay_added_list_item, null);
				TextView busi_name = (TextView) ret.findViewById(R.id.busi_name);
				busi_name.setText(StringUtil.replaceNullStr(BusiUtil.getValueFromMap(curMap, PARAM_BusinessName)) + "：");
				TextView added_amt_label = (TextView) ret.findViewById(R.id.added_amt_label);
				TextView busi_no = (TextView) ret.findViewById(R.id.busi_no);
				busi_no.setText(StringUtil.replaceNullStr(BusiUtil.getValueFromMap(curMap, PARAM_BusinessCode)));
				TextView added_amt = (TextView) ret.findViewById(R.id.added_amt);
				
				String WriteBack = BusiUtil.getValueFromMap(curMap, PARAM_WriteBack);
				// The amount stays empty when type is none of "1", "2" or "3". For type "1" the
				// Receivables value is shown under the layout's own label, because neither later
				// branch matches "1".
				String amt = "";
				if("1".equals(ReceivePayAddedListActivity.type)){
					amt = BusiUtil.getValueFromMap(curMap, PARAM_Receivables);
				}
				if("2".equals(ReceivePayAddedListActivity.type)){
					if(ReceivePayAddedListActivity.isPay){
						added_amt_label.setText("付款金额：");
					}else{
						added_amt_label.setText("收款金额：");
					}
					amt = BusiUtil.getValueFromMap(curMap, PARAM_Payment);
				}else if("3".equals(ReceivePayAddedListActivity.type)){
					added_amt_label.setText("优惠金额：");
					amt = BusiUtil.getValueFromMap(curMap, PARAM_FavAmt);				
				}
				
				// Any value other than the exact string "0" counts as written back, so "1" and "2"
				// both grey the row.
				if(!"0".equals(WriteBack)){
					ImageView list_icon = (ImageView)ret.findViewById(R.id.list_icon);
					list_icon.setImageResource(R.drawable.disable_icon);
					list_icon.setVisibility(View.VISIBLE);
					busi_name.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					busi_no.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					added_amt_label.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					added_amt.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
					
				}
				added_amt.setText(StringUtil.parseMoneySplitView(amt,BaseActivity.MoneyDecimalDigits));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}
}
