/*
 * Builds each row of a sale-order list from a map keyed by the PARAM_ constants. Rows carrying the
 * show-head key become a date header, and the rest become an order row with client, order number,
 * amount and product names. Text colours, a status icon, an audit label and an outstanding-count
 * line are chosen from WriteBack, AuditState, BillState and NoTurnCount. The decision splits first
 * on BusiUtil.getProductType(). Each call inflates a fresh view, and any exception during binding
 * is printed, not thrown.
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
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.sale.order.SaleOrderList;

import java.util.List;
import java.util.Map;

public class SaleOrderListDataAdapter  extends ArrayAdapter<Map<String,Object>> {

	
	/**
	 * Keys under which each row map's fields are read; getView reads only some of them.
	 */
	public static String PARAM_SaleId = "SaleId";
	public static String PARAM_ContactId = "ContactId";
	public static String PARAM_SOBId = "SOBId";
	public static String PARAM_SaleNo = "SaleNo";
	public static String PARAM_ClientId  = "ClientId";
	public static String PARAM_ClientName  = "ClientName";
	public static String PARAM_ClientLink = "ClientLink";
	public static String PARAM_SaleAmt = "SaleAmt";
	public static String PARAM_StrSaleDate = "StrSaleDate";
	public static String PARAM_StrCreateDate = "StrCreateDate";
	public static String PARAM_SaleDate = "SaleDate";
	public static String PARAM_WriteBack = "WriteBack";
	public static String PARAM_StrSaleAmt = "StrSaleAmt";
	public static String PARAM_StrDiscountRate = "StrDiscountRate";
	public static String PARAM_StrDiscountAmt = "StrDiscountAmt";
	public static String PARAM_ReceAmt = "ReceAmt";
	public static String PARAM_StrReceAmt = "StrReceAmt";
	public static String PARAM_SaleUserName = "SaleUserName";
	public static String PARAM_SaleUser = "SaleUser";
	public static String PARAM_StrProductName = "StrProductName";
	public static String PARAM_BillState = "BillState";
	public static String PARAM_UserName ="UserName";
	public static String PARAM_FAReceAmt = "FAReceAmt";
	public static String PARAM_AuditState = "AuditState";
	public static String PARAM_NoTurnCount = "NoTurnCount";
	
	/**
	 * Used only for colour lookups; inflation goes through getContext() cast to Activity instead.
	 */
	Activity activity = null;

	public SaleOrderListDataAdapter(Activity activity,
			List<Map<String, Object>> objects) {
		// Resource id 0 is passed because getView inflates its own layouts, so ArrayAdapter's
		// default row creation is never used.
		super(activity, 0, objects);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View retView = null;

		try {
			final Map<String, Object> item = getItem(position);
			
			// Read before the header check, so every row, header or not, must carry StrSaleDate or
			// binding stops with an exception.
			String strsaleDate = item.get(PARAM_StrSaleDate).toString();
			
			// Header rows are recognised only by the presence of the key; its value is never read.
			if(item.containsKey(BusinessData.PARAM_ShowHead)){
				retView = 
		        		((Activity)getContext()).getLayoutInflater().inflate(R.layout.common_header, null);
				TextView Head_Name = (TextView) retView.findViewById(R.id.Head_Name);
				Head_Name.setText(strsaleDate); 
			}else{
				// convertView is ignored, so every order row starts from the layout's default
				// colours, icon and visibility, and nothing set for an earlier row carries over.
				retView =  ((Activity)getContext()).getLayoutInflater().inflate(R.layout.purchased_list_item, null);	
				

				TextView clientName = (TextView) retView.findViewById(R.id.clientName);
				// With SaleOrderList.SaleType 2 and a non-empty ClientLink, the link text is
				// shown; with SaleType 1, ClientName is shown even if ClientLink is set.
				clientName.setText(StringUtil.replaceNullStr(String.valueOf((StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(item, PARAM_ClientLink)) && SaleOrderList.SaleType == 2) ? String.valueOf(item.get(PARAM_ClientLink)):String.valueOf(item.get(PARAM_ClientName)))));
				
				TextView saleNo = (TextView) retView.findViewById(R.id.saleNo);
				saleNo.setText(StringUtil.replaceNullStr(String.valueOf(item.get(PARAM_SaleNo))));
				
				
				String faReceAmt = String.valueOf(item.get(PARAM_FAReceAmt));
				TextView total = (TextView) retView.findViewById(R.id.total_amt);
				
				// The displayed total comes from FAReceAmt, not SaleAmt, formatted by
				// parseMoneySplitView with BaseActivity.MoneyDecimalDigits.
				total.setText(StringUtil.parseMoneySplitView(faReceAmt, BaseActivity.MoneyDecimalDigits));
				
				TextView productName = (TextView) retView.findViewById(R.id.saleProduct);
				productName.setText(String.valueOf(item.get(PARAM_StrProductName)));
				
				ImageView list_icon = (ImageView) retView.findViewById(R.id.list_icon);
				String writeBack = String.valueOf(item.get(PARAM_WriteBack));
				// Product types other than 0 and 51 grey a row out only when WriteBack is "1".
				// Types 0 and 51 keep a row active only when WriteBack is "0" and NoTurnCount is
				// nonzero.
				if(BusiUtil.getProductType() != 0 && BusiUtil.getProductType() != 51) {
					// In the greyed-out case the NoTurnCount line is never set, so it keeps
					// whatever the layout declares.
					if("1".equals(writeBack)){
						list_icon.setImageResource(R.drawable.disable_icon);
						list_icon.setVisibility(View.VISIBLE);
						
						clientName.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
						saleNo.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
						total.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
						productName.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
						
						retView.findViewById(R.id.io_state).setVisibility(View.GONE);
					}else{
						clientName.setTextColor(activity.getResources().getColor(R.color.text_color_two));
						saleNo.setTextColor(activity.getResources().getColor(R.color.text_color_two));
						total.setTextColor(activity.getResources().getColor(R.color.text_color_six));
						productName.setTextColor(activity.getResources().getColor(R.color.text_color_one));
						
						String AuditState = BusiUtil.getValueFromMap(item,PARAM_AuditState);
						String BillState = BusiUtil.getValueFromMap(item,PARAM_BillState);
						// AuditState "0" wins over BillState: the io_state label reads unaudited
						// and list_icon is left at its layout default.
						if("0".equals(AuditState)){
							retView.findViewById(R.id.io_state).setVisibility(View.VISIBLE);
							((TextView) retView.findViewById(R.id.io_state)).setText("未审核");
						}else{
							retView.findViewById(R.id.io_state).setVisibility(View.GONE);
							// BillState "0" shows the no_sale icon plus a green audited label, "1"
							// shows has_sale with the label hidden, and any other value shows
							// all_turn_sale.
							if("0".equals(BillState)) {
								list_icon.setImageResource(R.drawable.no_sale_icon);
								list_icon.setVisibility(View.VISIBLE);
								
								retView.findViewById(R.id.io_state).setVisibility(View.VISIBLE);
								TextView io_state = ((TextView) retView.findViewById(R.id.io_state));
								io_state.setBackgroundResource(R.drawable.green_bg);
								io_state.setText("已审核");
							} else if("1".equals(BillState)) {
								list_icon.setImageResource(R.drawable.has_sale);
								list_icon.setVisibility(View.VISIBLE);
							} else {
								list_icon.setImageResource(R.drawable.all_turn_sale);
								list_icon.setVisibility(View.VISIBLE);
							}
						}
						
						// The count is formatted with the user's count digits before both display
						// and the test below. For example, a formatted "2" with AuditState "1"
						// shows ll_noReturnCount, while "0", or any value with AuditState "0",
						// hides it.
						String NoReturnCount = StringUtil.formatCount(item.get(PARAM_NoTurnCount).toString(), UserLoginInfo.getInstances().getCountDecimalDigits());
						((TextView) retView.findViewById(R.id.tv_noReturnCount)).setText(NoReturnCount);
						
						if(StringUtil.strToDouble(NoReturnCount) > 0 && !AuditState.equals("0"))
							retView.findViewById(R.id.ll_noReturnCount).setVisibility(View.VISIBLE);
						else 
							retView.findViewById(R.id.ll_noReturnCount).setVisibility(View.GONE);
					}
				}else {
					// Tested on the raw NoTurnCount, unlike the formatted value used below.
					// WriteBack "0" with NoTurnCount "3" stays active, and WriteBack "0" with "0"
					// falls to the closed branch.
					if ("0".equals(writeBack) && StringUtil.strToDouble(item.get(PARAM_NoTurnCount).toString()) != 0) {
						clientName.setTextColor(activity.getResources().getColor(R.color.text_color_two));
						saleNo.setTextColor(activity.getResources().getColor(R.color.text_color_two));
						total.setTextColor(activity.getResources().getColor(R.color.text_color_six));
						productName.setTextColor(activity.getResources().getColor(R.color.text_color_one));
						
						String AuditState = BusiUtil.getValueFromMap(item,PARAM_AuditState);
						String BillState = BusiUtil.getValueFromMap(item,PARAM_BillState);
						if("0".equals(AuditState)){
							retView.findViewById(R.id.io_state).setVisibility(View.VISIBLE);
							((TextView) retView.findViewById(R.id.io_state)).setText("未审核");
						}else{
							retView.findViewById(R.id.io_state).setVisibility(View.GONE);
							if("0".equals(BillState)) {
								list_icon.setImageResource(R.drawable.no_sale_icon);
								list_icon.setVisibility(View.VISIBLE);
								
								retView.findViewById(R.id.io_state).setVisibility(View.VISIBLE);
								TextView io_state = ((TextView) retView.findViewById(R.id.io_state));
								io_state.setBackgroundResource(R.drawable.green_bg);
								io_state.setText("已审核");
							} else if("1".equals(BillState)) {
								list_icon.setImageResource(R.drawable.has_sale);
								list_icon.setVisibility(View.VISIBLE);
							} else {
								// Unlike the other product-type branch, a BillState outside "0"
								// and "1" hides the icon instead of showing all_turn_sale.
								list_icon.setVisibility(View.GONE);
							}
						}
						
						String NoReturnCount = StringUtil.formatCount(item.get(PARAM_NoTurnCount).toString(), UserLoginInfo.getInstances().getCountDecimalDigits());
						((TextView) retView.findViewById(R.id.tv_noReturnCount)).setText(NoReturnCount);
						
						if(StringUtil.strToDouble(NoReturnCount) > 0 && !AuditState.equals("0"))
							retView.findViewById(R.id.ll_noReturnCount).setVisibility(View.VISIBLE);
						else 
							retView.findViewById(R.id.ll_noReturnCount).setVisibility(View.GONE);
						
					} else {
						// Closed rows get the close icon, grey text and no status label.
						list_icon.setImageResource(R.drawable.close_icon);
						list_icon.setVisibility(View.VISIBLE);
						
						clientName.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
						saleNo.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
						total.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
						productName.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
						
						retView.findViewById(R.id.io_state).setVisibility(View.GONE);
					}
				}

			}
		} catch (Exception e) {
			// After an exception the method returns the view inflated so far, or null if the
			// failure came before inflation.
			e.printStackTrace();
		}

		return retView;
	}

}
