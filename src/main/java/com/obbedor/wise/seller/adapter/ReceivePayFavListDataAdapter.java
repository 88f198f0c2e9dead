/*
 * Renders date-header rows and discount rows from a list of maps, using the same
 * receive_pay_added_list_item layout as the general added-list adapter. getView inflates a fresh
 * view on each call. A map carrying the BusinessData.PARAM_ShowHead key becomes a header showing
 * its formatted BusinessDate. Any other map shows its type name, document number and discount
 * amount under a fixed label, with no write-back greying.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

public class ReceivePayFavListDataAdapter extends ArrayAdapter<Map<String, Object>> {
	public static String PARAM_BusinessDate = "BusinessDate";	//交易日期
	public static String PARAM_BusinessId = "BusinessId";		//交易单Id
	public static String PARAM_BusinessType = "BusinessType";	//交易单类型
	public static String PARAM_BusinessName = "BusinessName";	//交易单类型名称
	public static String PARAM_BusinessCode = "BusinessCode";	//交易单单号
	public static String PARAM_Receivables = "Receivables";		//应收欠款
	public static String PARAM_WriteBack = "WriteBack";			//反写标记
	public static String PARAM_FavAmt = "FavAmt";			//优惠金额
	public static String PARAM_Payment = "Payment";		//收付款金额

	

	Activity activity = null;

	public ReceivePayFavListDataAdapter(Activity activity,
		List<Map<String, Object>> objects) {
		super(activity, 0, objects);
		this.activity = activity;
	}

	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {
		View ret = null;
		try {
			Map<String, Object> curMap = getItem(position);
			// This is evaluated for every row, so each map needs a BusinessDate value; a missing
			// one throws, and the catch below prints it.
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
				
				// The label is set unconditionally here, unlike the added-list adapter, which
				// chooses it from the activity's static type.
				added_amt_label.setText("优惠金额：");
				// The amount under the discount label is read from FavAmt.
				String amt = BusiUtil.getValueFromMap(curMap, PARAM_FavAmt);
				
				TextView added_amt = (TextView) ret.findViewById(R.id.added_amt);
				// The amount text is formatted by parseMoneySplitView with
				// BaseActivity.MoneyDecimalDigits as the decimal-digit setting.
				added_amt.setText(StringUtil.parseMoneySplitView(amt,BaseActivity.MoneyDecimalDigits));
				
				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}
}
