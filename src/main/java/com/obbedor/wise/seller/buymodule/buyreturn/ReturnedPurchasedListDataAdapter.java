/*
 * Binds purchase-return list rows from maps keyed by the PARAM_ constants, as either a date header
 * or a return row. getView returns a new common_header titled with ReturnDate when the map has
 * BusinessData.PARAM_ShowHead. Otherwise it reuses a recycled view via the
 * ReturnedPurchasedViewHolder kept in its tag, and fills in the supplier, return number, FAReceAmt
 * and product text. WriteBack "0" gives normal colours and a stock-out label taken from IOState,
 * while any other WriteBack greys the row under the disabled icon. Exceptions are printed, and the
 * row view is returned as it stands.
 */
package com.obbedor.wise.seller.buymodule.buyreturn;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.bill.R;

import java.util.List;
import java.util.Map;

public class ReturnedPurchasedListDataAdapter extends ArrayAdapter<Map<String, Object>> {

	/**
	 * Used only for colour lookups in getView; set once by the constructor.
	 */
	Activity activity = null;
	/**
	 * Map keys read from each row; note that PARAM_OtherAmt maps to the key "OtherFee", not
	 * "OtherAmt".
	 */
	public static String PARAM_ReturnId="ReturnId";
	public static String PARAM_ReturnNo="ReturnNo";
	public static String PARAM_BuyUser="BuyUser";
	public static String PARAM_SaleAmt="SaleAmt";
	public static String PARAM_FAReceAmt="FAReceAmt";
	public static String PARAM_ReceAmt="ReceAmt";
	public static String PARAM_RealReceAmt="RealReceAmt";
	public static String PARAM_WriteBack="WriteBack";
	public static String PARAM_IOState="IOState";
	public static String PARAM_BuyNo="BuyNo";
	public static String PARAM_BuyUserName="BuyUserName";	
	public static String PARAM_SaleRemark="SaleRemark";
	public static String PARAM_BUSIFILEPATH="BusiFilePath";
	public static String PARAM_BuyReturnDetails="BuyReturnDetails";//退货商品	
	public static String PARAM_CreateUserName ="CreateUserName";
	public static String PARAM_StrProductName ="StrProductName";
	public static String PARAM_SupplierId ="SupplierId";
	public static String PARAM_SupplierName ="SupplierName";
	public static String PARAM_RealReceAmtStr ="RealReceAmtStr";//实收金额
	public static String PARAM_AccountId ="AccountId";//收款账户
	public static String PARAM_OtherAmt ="OtherFee";//其他金额
	public static String PARAM_SaleAmtStr ="SaleAmtStr";//销售总额
	public static String PARAM_ReturnDate ="ReturnDate";
	public static String PARAM_DisCountAmtStr ="DisCountAmtStr";//销售优惠
	public static String PARAM_StrStatrDate ="StrStatrDate";

	public ReturnedPurchasedListDataAdapter(Activity context, List<Map<String, Object>> list){
		// Resource id 0 is passed since getView inflates its own layouts.
		super(context, 0, list);
		activity = context;
	}
	@Override
	public View getView(int position, View contentView, ViewGroup parent)
	{
		View rowView = contentView;
		
		try{
			Map<String, Object> itemData = getItem(position);
	        // Read before the header check; header rows show it as the title.
	        String returnDate = StringUtil.replaceNullStr(String.valueOf(itemData.get(PARAM_ReturnDate)));
	        if(itemData.containsKey(BusinessData.PARAM_ShowHead)){
	        	View headerView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.common_header, null);
				TextView headName = (TextView)headerView.findViewById(R.id.Head_Name);
				headName.setText(returnDate);
				return headerView;
	        }
	        
			ReturnedPurchasedViewHolder viewHolder;
			// Header views carry no tag, so a recycled header is replaced by a new item layout and
			// holder instead of being cast.
			if(rowView == null || rowView.getTag() == null){
				rowView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.purchased_return_list_item, null);
				viewHolder = new ReturnedPurchasedViewHolder(rowView);
				rowView.setTag(viewHolder);
			}else{
				viewHolder = (ReturnedPurchasedViewHolder) rowView.getTag();
			}			
			
			TextView clientName = viewHolder.clientName;
			clientName.setText(StringUtil.replaceNullStr(String.valueOf(itemData.get(PARAM_SupplierName))));
			
			TextView saleNo = viewHolder.saleNo;
			saleNo.setText(StringUtil.replaceNullStr(String.valueOf(itemData.get(PARAM_ReturnNo))));
			
			String faReAmt = String.valueOf(itemData.get(PARAM_FAReceAmt));
			TextView totalAmt = viewHolder.totalAmt;
			totalAmt.setText(StringUtil.parseMoneySplitView(faReAmt,BaseActivity.MoneyDecimalDigits));
			
			TextView saleProduct = viewHolder.saleProduct;
			saleProduct.setText(StringUtil.replaceNullStr(String.valueOf(itemData.get(PARAM_StrProductName))));
			
			ImageView listIcon = viewHolder.listIcon;

			String writeback = String.valueOf(itemData.get(PARAM_WriteBack));
			// Only the exact string "0" counts as active; a missing WriteBack becomes "null"
			// through String.valueOf and takes the disabled branch.
			if("0".equals(writeback)){
				listIcon.setVisibility(View.GONE);
				
				clientName.setTextColor(activity.getResources().getColor(R.color.text_color_two));
				saleNo.setTextColor(activity.getResources().getColor(R.color.text_color_two));
				totalAmt.setTextColor(activity.getResources().getColor(R.color.text_color_six));
				saleProduct.setTextColor(activity.getResources().getColor(R.color.text_color_one));
				
				// Defaults to empty when IOState is absent, so the label stays hidden; a key
				// present with a null value becomes "null" and is hidden too.
				String ioState = "";
				if(itemData.containsKey(PARAM_IOState))
					ioState = String.valueOf(itemData.get(PARAM_IOState));
				
				// "1" shows the not-yet-out-of-stock label and "2" the partly-out label. Every
				// other value hides it, which also clears a label left over from a recycled row.
				if("1".equals(ioState)){
					viewHolder.ioState.setVisibility(View.VISIBLE);
					viewHolder.ioState.setText("未出库");
				}else if("2".equals(ioState)){
					viewHolder.ioState.setVisibility(View.VISIBLE);
					viewHolder.ioState.setText("部分出库");
				}else{
					viewHolder.ioState.setVisibility(View.GONE);
				}
			}else{
				// Any WriteBack other than "0" gets this branch; the status label is hidden so
				// that a recycled row does not keep a previous label.
				listIcon.setImageResource(R.drawable.disable_icon);
				listIcon.setVisibility(View.VISIBLE);
				clientName.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				saleNo.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				totalAmt.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				saleProduct.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				viewHolder.ioState.setVisibility(View.GONE);
			}

			// Set after both branches, so the attachment marker depends only on BusiFilePath being
			// non-empty.
			if(StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(itemData,PARAM_BUSIFILEPATH)))
	        	viewHolder.insertImg.setVisibility(View.VISIBLE);
	        else
	        	viewHolder.insertImg.setVisibility(View.GONE);
	        
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Also reached after a caught exception, when the view may be partly bound or still be the
		// incoming contentView.
		return rowView;
	}
	 
	/**
	 * Caches the child lookups for purchased_return_list_item; held as the row's tag.
	 */
	static class ReturnedPurchasedViewHolder{
		View rootView;
		TextView clientName ;
		TextView saleNo ;
		ImageView insertImg;
		ImageView internetShop;
		TextView ioState ;
		TextView totalAmt ;
		TextView saleProduct ;
		RelativeLayout listInfo ;
		ImageView listIcon;
		
		ReturnedPurchasedViewHolder(View row){
			this.rootView = row;
			clientName = (TextView)row.findViewById(R.id.clientName);
			saleNo  = (TextView)row.findViewById(R.id.saleNo);
			insertImg = (ImageView)row.findViewById(R.id.insert_img);
			internetShop = (ImageView)row.findViewById(R.id.internet_shop);
			ioState = (TextView)row.findViewById(R.id.io_state);
			totalAmt = (TextView)row.findViewById(R.id.total_amt);
			saleProduct = (TextView)row.findViewById(R.id.saleProduct);
			listIcon = (ImageView)row.findViewById(R.id.list_icon);
			listInfo = (RelativeLayout)row.findViewById(R.id.list_info);
		}
	}
}
