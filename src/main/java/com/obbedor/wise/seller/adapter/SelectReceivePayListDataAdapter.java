/*
 * Binds rows of a selectable list of business documents. Header rows show a date, and other rows
 * show the document number or type text, product names, the outstanding amount titled by
 * receivePayMode, and a check mark from the ischeck flag. Tapping a row's detail area calls back
 * into the owning SelectReceivePayListActivity with the row position. Exceptions during binding
 * are printed, not thrown.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.clearance.SelectReceivePayListActivity;

import java.util.List;
import java.util.Map;

public class SelectReceivePayListDataAdapter extends ArrayAdapter<Map<String,Object>> {
	public static String PARAM_BusiId = "busiid";
	public static String PARAM_BusiNo = "busino";
	public static String PARAM_BusiType = "busitype";
	public static String PARAM_NoWOAmt = "nowoamt";
	public static String PARAM_HasWOAmt = "haswoamt";
	public static String PARAM_WOAmt = "woamt";
	public static String PARAM_BusiDateStr = "busidatestr";
	public static String PARAM_BusiDate = "busidate";
	public static String PARAM_ProductNameStr = "productnames";
	public static String PARAM_BusiUserId = "busiuserid";
	public static String PARAM_CreateUserId = "createuserid";
	public static String PARAM_ThisWoAmt = "thiswoamt";
	public static String PARAM_DetailType = "detailtype";
	public static String PARAM_Ext1 = "ext1";
	/**
	 * Same object as activity, cast once in the constructor, so the adapter can only be built with
	 * a SelectReceivePayListActivity.
	 */
	private SelectReceivePayListActivity receivePayActivity;
	public static String PARAM_IsCheck = "ischeck";
	public static String PARAM_BusiTypeStr = "busitypestr";
	public static String PARAM_BranchId = "branchid";
	
	Activity activity = null;
	/**
	 * Picks the amount title: "1", "2" and "3" each select their own label, and any other value
	 * gets the fourth.
	 */
	private String receivePayMode = "1";

	public SelectReceivePayListDataAdapter(Activity activity,
			List<Map<String, Object>> objects,String receivePayMode) {
		super(activity, 0, objects);
		this.activity = activity;
		this.receivePayMode = receivePayMode;
		this.receivePayActivity=(SelectReceivePayListActivity) activity;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View retView = null;

		try {
			final Map<String, Object> item = getItem(position);

			// Read before the header check, so every row must carry busidatestr.
			String BusiDate = item.get(PARAM_BusiDateStr).toString();

			if (item.containsKey(BusinessData.PARAM_ShowHead)) {
				retView = ((Activity) getContext()).getLayoutInflater()
						.inflate(R.layout.common_header, null);
				TextView Head_Name = (TextView) retView
						.findViewById(R.id.Head_Name);
				Head_Name.setText(BusiDate);
			} else {
				retView = ((Activity) getContext()).getLayoutInflater()
						.inflate(R.layout.select_receive_pay_list_item, null);

				// The description block appears only when productnames is present and non-empty;
				// otherwise it is hidden.
				if (item.containsKey(PARAM_ProductNameStr) && StringUtil.isStringNotEmpty(item.get(PARAM_ProductNameStr).toString()) ){
					TextView productName = (TextView) retView.findViewById(R.id.busiDesc);
					productName.setText(StringUtil.replaceNullStr(String.valueOf(item.get(PARAM_ProductNameStr))));
					retView.findViewById(R.id.ll_busi_desc).setVisibility(View.VISIBLE);
				} else {
					retView.findViewById(R.id.ll_busi_desc).setVisibility(View.GONE);
				}
				if("1".equals(receivePayMode)){
					((TextView) retView.findViewById(R.id.tv_nowoAmt_title)).setText("应收：");
				}else if("2".equals(receivePayMode)){
					((TextView) retView.findViewById(R.id.tv_nowoAmt_title)).setText("应付：");
				}else if("3".equals(receivePayMode)){
					((TextView) retView.findViewById(R.id.tv_nowoAmt_title)).setText("预收：");
				}else{
					((TextView) retView.findViewById(R.id.tv_nowoAmt_title)).setText("预付：");
				}
				
				TextView busiNo = (TextView) retView.findViewById(R.id.busiNo);
				// Falls back to the busitypestr text when the document number is empty.
				if(StringUtil.isStringEmpty(String.valueOf(item.get(PARAM_BusiNo))))
					busiNo.setText(String.valueOf(item.get(PARAM_BusiTypeStr)));
				else
					busiNo.setText(String.valueOf(item.get(PARAM_BusiNo)));

				String NoWOAmt = String.valueOf(item.get(PARAM_NoWOAmt));
				((TextView) retView.findViewById(R.id.tv_nowoAmt)).setText(StringUtil.parseMoneySplitView(NoWOAmt, BaseActivity.MoneyDecimalDigits));

				// fails for items without a business id
				item.get(PARAM_BusiId).toString();

				final ImageView check_icon = ((ImageView) retView
						.findViewById(R.id.check_icon));
				
				// Defaults to unchecked when the key is absent; parseBoolean gives true only for
				// "true", ignoring case.
				boolean isCheck = false;
				if(item.containsKey(PARAM_IsCheck)){
					isCheck = Boolean.parseBoolean(item.get(PARAM_IsCheck).toString());
				}
				
				// Only the checked state sets an image, so unchecked rows show the layout's
				// default icon on each freshly inflated view.
				if(isCheck)
					check_icon.setImageResource(R.drawable.class_check);
				
				// position is final so the listener reports the index this row was bound for, and
				// goToBillDetail resolves it.
				retView.findViewById(R.id.ll_to_detail).setOnClickListener(new View.OnClickListener(){

					@Override
					@Instrumented
					public void onClick(View v) {
						// Passes the click to the GrowingIO agent before the detail callback.
						VdsAgent.onClick(this, v);
						receivePayActivity.goToBillDetail(position);
					}});
				
				// busitype must be stored as an Integer for the cast; a value of 0 hides the
				// detail area, so those rows cannot be opened.
				if (item.containsKey(PARAM_BusiType) && ((int)item.get(PARAM_BusiType)) == 0) {
					retView.findViewById(R.id.ll_to_detail).setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			// After an exception the partly bound view is returned, or null if the failure came
			// before inflation.
			e.printStackTrace();
		}

		return retView;
	}

}
