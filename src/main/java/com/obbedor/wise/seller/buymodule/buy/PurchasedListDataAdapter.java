/*
 * Binds a list of purchase bill rows, each a map from string keys to values, to list item views. A
 * row that carries the BusinessData show-head key becomes a freshly inflated date header. Any
 * other row reuses or inflates an item view whose child views are cached in a ViewHolder stored as
 * the view's tag. Item rows show the supplier, bill number, amount and product names, and their
 * icon, colours and stock-in label follow the write-back flag, the bill state and the product
 * type.
 */
package com.obbedor.wise.seller.buymodule.buy;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.labelprint.MultiLabelPrintActivity;

import java.util.List;
import java.util.Map;

public class PurchasedListDataAdapter extends ArrayAdapter<Map<String, Object>> {
	/**
	 * Kept alongside the context for colour lookups and for the instanceof check that hides
	 * amounts on the label print screen.
	 */
	Activity activity = null;
	
	/**
	 * Keys used to read values out of each row map.
	 */
	public static String PARAM_BuyId = "BuyId";
	public static String PARAM_BuyNo = "BuyNo";
	public static String PARAM_BuyUser = "BuyUser";
	public static String PARAM_BuyDate = "BuyDate";
	public static String PARAM_TotalAmt = "TotalAmt";
	public static String PARAM_ContactId = "ContactId";
	public static String PARAM_SupplierId = "SupplierId";
	public static String PARAM_SupplierName = "SupplierName";
	public static String PARAM_SOBId = "SOBId";
	public static String PARAM_BillState = "BillState";
	public static String PARAM_CreateUserName = "CreateUserName";
	public static String PARAM_BuyUserName = "BuyUserName";
	public static String PARAM_BuyAmtStr = "BuyAmtStr";
	public static String PARAM_RealPayAmtStr = "RealPayAmtStr";
	public static String PARAM_WriteBack = "WriteBack";
	public static String PARAM_StrProductName = "StrProductName";
	public static String PARAM_BuyAmt = "BuyAmt";
	public static String PARAM_OtherFee = "OtherFee";
	public static String PARAM_DiscountRateStr = "DiscountRateStr";
	public static String PARAM_DisCountAmtStr = "DisCountAmtStr";
	public static String PARAM_StrBuyDate = "StrBuyDate";
	public static String PARAM_StrStatrDate = "StrStatrDate";
	public static String PARAM_SupplierIsStop = "SupplierIsStop";
	public static String PARAM_IOState = "IOState";
	public static String PARAM_FAReceAmt = "FAReceAmt";

	public static String PARAM_BUSIFILEPATH = "BusiFilePath";
	/**
	 * Caches findViewById results once per inflated item view, so a recycled view needs no new
	 * lookups.
	 */
	static class ViewHolder {
		ViewHolder(View v) {
			this.rootView = v;
			payState = (TextView) v.findViewById(R.id.tv_pay_state);
			clientName = (TextView) v.findViewById(R.id.clientName);
			saleNo = (TextView) v.findViewById(R.id.saleNo);
			insertImage = (ImageView) v.findViewById(R.id.insert_img);
			internetShopImage = (ImageView) v.findViewById(R.id.internet_shop);
			ioState = (TextView) v.findViewById(R.id.io_state);
			printState = (TextView) v.findViewById(R.id.print_state);
			totalAmt = (TextView) v.findViewById(R.id.total_amt);
			saleProduct = (TextView) v.findViewById(R.id.saleProduct);
			productCount =  (TextView) v.findViewById(R.id.tv_productCount);
			productCountLayout = (LinearLayout)v.findViewById(R.id.ll_productCount);
			noReturnCountLabel =  (TextView) v.findViewById(R.id.tv_noReturnCount_tx);
			noReturnCount =  (TextView) v.findViewById(R.id.tv_noReturnCount);
			noReturnCountLayout = (LinearLayout)v.findViewById(R.id.ll_noReturnCount);
			selectIcon = (ImageView) v.findViewById(R.id.select_icon);
			listIcon = (ImageView) v.findViewById(R.id.list_icon);
			listInfo =  (RelativeLayout) v.findViewById(R.id.list_info);
		}
		View rootView;
		TextView payState;
		TextView clientName;
		TextView saleNo;
		ImageView insertImage;
		ImageView internetShopImage;
		TextView ioState;
		TextView printState;
		TextView totalAmt;
		TextView saleProduct;
		TextView productCount;
		LinearLayout productCountLayout;
		TextView noReturnCountLabel;
		TextView noReturnCount;
		LinearLayout noReturnCountLayout;
		ImageView selectIcon;
		ImageView listIcon;
		RelativeLayout listInfo;
	}

	public PurchasedListDataAdapter(Activity activity, List<Map<String, Object>> objects) {
		// Passes 0 as the layout resource because getView is overridden and inflates its own
		// layouts.
		super(activity, 0,objects);
		this.activity = activity;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try
		{
			Map<String, Object> data = this.getItem(position);
			// Read before the header check, so every row, header or not, needs this key; an absent
			// key throws a NullPointerException that the catch below absorbs, and the convertView
			// passed in is returned unchanged.
			String date  = data.get(PARAM_StrBuyDate).toString();
			if(data.containsKey(BusinessData.PARAM_ShowHead)){
				LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
				// Header views are inflated on every call and never tagged, so they are never
				// reused as item views.
				View headerView = inflater.inflate(R.layout.common_header, null);
				TextView header = (TextView) headerView.findViewById(R.id.Head_Name);
				header.setText(date);
				
				return headerView;
			}
			
			ViewHolder holder = null;
			// A null tag means the recycled view is a header view rather than an item view, so a
			// new item layout is inflated instead of casting the tag.
			if (convertView == null || convertView.getTag() == null)
			{
				LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
				convertView = inflater.inflate(R.layout.purchased_list_item, null);

				holder = new ViewHolder(convertView);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.clientName.setText(StringUtil.replaceNullStr(String.valueOf(data.get(PARAM_SupplierName))));
			holder.saleNo.setText(StringUtil.replaceNullStr(String.valueOf(data.get(PARAM_BuyNo))));
			String saleAmt = String.valueOf(data.get(PARAM_FAReceAmt));
			holder.totalAmt.setText(StringUtil.parseMoneySplitView(saleAmt,BaseActivity.MoneyDecimalDigits));
			holder.saleProduct.setText(String.valueOf(data.get(PARAM_StrProductName)));
			ImageView icon = holder.listIcon;
			String billstate = String.valueOf(data.get(PARAM_BillState));
			String wb = String.valueOf(data.get(PARAM_WriteBack));
			// 是否有附件
			if (StringUtil
					.isStringNotEmpty(BusiUtil.getValueFromMap(data, PARAM_BUSIFILEPATH))) {
				holder.insertImage
						.setVisibility(View.VISIBLE);
			}else{
				holder.insertImage
				.setVisibility(View.GONE);
			}


			// A missing WriteBack key becomes the string "null", which is not "0", so such a row
			// is drawn greyed out like a written-back bill.
			if (!"0".equals(wb)) {
				icon.setImageResource(R.drawable.disable_icon);
				icon.setVisibility(View.VISIBLE);
				// Colours are set in both branches so that a recycled view does not keep the grey
				// or normal colours of its previous row.
				holder.clientName.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				holder.saleNo.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				holder.totalAmt.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				holder.saleProduct.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				holder.ioState.setVisibility(View.GONE);
			}else{

				icon.setVisibility(View.GONE);

				holder.clientName
						.setTextColor(activity.getResources().getColor(R.color.text_color_two));
				holder.saleNo.setTextColor(activity.getResources().getColor(R.color.text_color_two));
				holder.totalAmt.setTextColor(activity.getResources().getColor(R.color.text_color_six));
				holder.saleProduct.setTextColor(activity.getResources().getColor(R.color.text_color_one));

				String ioState = "";
				// When the key is absent or the product type is 2, ioState stays empty and the
				// label is hidden in the else branch below.
				if(data.containsKey(PARAM_IOState) && BusiUtil.getProductType() != 2)
					ioState = data.get(PARAM_IOState).toString();

				if("1".equals(ioState) && BusiUtil.getProductType() != 2) {
					holder.ioState.setVisibility(View.VISIBLE);
					holder.ioState.setText("未入库");
				}else if("2".equals(ioState) && BusiUtil.getProductType() != 2) {
					holder.ioState.setVisibility(View.VISIBLE);
					holder.ioState.setText("部分入库");
				}else{
					holder.ioState.setVisibility(View.GONE);
				}

			}

			// Runs after the write-back branch, so a return icon replaces the disable icon, and it
			// makes the icon visible again even when that branch hid it; other states keep
			// whatever the write-back branch set.
			if ("1".equals(billstate)) {//部分退货
				icon.setImageResource(R.drawable.has_return_icon);
				icon.setVisibility(View.VISIBLE);
			}else if ("2".equals(billstate)) {//全部退货
				icon.setImageResource(R.drawable.all_return_icon);
				icon.setVisibility(View.VISIBLE);
			}
			
			// The activity is fixed for the adapter's life, so the amount is hidden on every row
			// of this screen and never needs to be shown again here.
			if(activity instanceof MultiLabelPrintActivity){
				holder.totalAmt.setVisibility(View.GONE);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return convertView;
	}
}
