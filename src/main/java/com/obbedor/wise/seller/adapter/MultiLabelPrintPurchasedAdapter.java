/*
 * Renders purchase bill rows for the multi-label print screen from maps in which a ShowHead entry
 * marks a date header showing StrBuyDate. Regular rows reuse a purchased_list_item view through
 * MultiLabelPurchasedItemHolder and show the supplier, bill number, a money-formatted FAReceAmt
 * and a product summary. The status icon is set in two passes: WriteBack first sets the disabled
 * look, then BillState "1" or "2" replaces the image with a return marker. Stock-in state text
 * appears only on rows that are not written back and only when BusiUtil.getProductType() is not 2.
 */
package com.obbedor.wise.seller.adapter;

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
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.labelprint.MultiLabelPrintActivity;

import java.util.List;
import java.util.Map;

/**
 * 功能：多标签打印采购单据列表数据适配器
 * <br>
 */
public class MultiLabelPrintPurchasedAdapter extends ArrayAdapter<Map<String, Object>> {
	/**
	 * Public keys naming the entries of each row map, read through toString or String.valueOf.
	 */
	public static String PARAM_BuyId = "BuyId";
	public static String PARAM_SupplierName = "SupplierName";
	public static String PARAM_BuyNo = "BuyNo";
	public static String PARAM_TotalAmt = "TotalAmt";
	public static String PARAM_FAReceAmt = "FAReceAmt";
	public static String PARAM_WriteBack = "WriteBack";
	public static String PARAM_BuyDate = "BuyDate";
	public static String PARAM_StrBuyDate = "StrBuyDate";
	public static String PARAM_StrProductName = "StrProductName";
	public static String PARAM_CreateUserName = "CreateUserName";
	public static String PARAM_BuyUserName = "BuyUserName";
	public static String PARAM_RealPayAmtStr = "RealPayAmtStr";
	public static String PARAM_SupplierId = "SupplierId";
	public static String PARAM_SOBId = "SOBId";
	public static String PARAM_ContactId = "ContactId";
	public static String PARAM_OtherFee = "OtherFee";
	public static String PARAM_StrStatrDate = "StrStatrDate";
	public static String PARAM_BuyUser = "BuyUser";
	public static String PARAM_BuyAmt = "BuyAmt";
	public static String PARAM_DisCountAmtStr = "DisCountAmtStr";
	public static String PARAM_BillState = "BillState";
	public static String PARAM_BuyAmtStr = "BuyAmtStr";
	public static String PARAM_DiscountRateStr = "DiscountRateStr";
	public static String PARAM_BUSIFILEPATH = "BusiFilePath";
	public static String PARAM_SupplierIsStop = "SupplierIsStop";
	public static String PARAM_IOState = "IOState";

	/**
	 * Supplies colour resources, and through instanceof decides whether amounts are hidden.
	 */
	Activity activity = null;

	public MultiLabelPrintPurchasedAdapter(Activity activity, List<Map<String, Object>> objects) {
		super(activity, 0, objects);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		MultiLabelPurchasedItemHolder holder;
		try {
			Map<String, Object> dataMap = getItem(position);
			// StrBuyDate is read before the header test, so every row needs it. toString on a
			// missing value throws and jumps to the catch block.
			String date = dataMap.get(PARAM_StrBuyDate).toString();

			if(dataMap.containsKey(BusinessData.PARAM_ShowHead))
			{
				LayoutInflater _LayoutInflater = ((Activity) getContext())
						.getLayoutInflater();
				View headerView = _LayoutInflater.inflate(R.layout.common_header, null);
				TextView dateText = (TextView)headerView.findViewById(R.id.Head_Name);
				dateText.setText(date);
				return headerView;
			}
			// init new ListItem
			if (itemView==null||itemView.getTag()==null) {
				// 取得ListItem容器
				LayoutInflater _LayoutInflater = ((Activity) getContext())
						.getLayoutInflater();
				// A null or untagged convertView, such as a header returned earlier, gets a fresh
				// tagged row so the cast below is always valid.
				itemView = _LayoutInflater.inflate(R.layout.purchased_list_item, null);

				holder = new MultiLabelPurchasedItemHolder(itemView);

				itemView.setTag(holder);
			}else
			{
				holder = (MultiLabelPurchasedItemHolder) itemView.getTag();
			}

			TextView clientNameText = holder.clientNameText;
			// Fields here go through String.valueOf, so a missing key produces text instead of an
			// exception.
			clientNameText.setText(StringUtil.replaceNullStr(String.valueOf(dataMap.get(PARAM_SupplierName))));

			TextView saleNo = holder.saleNoText;
			saleNo.setText(StringUtil.replaceNullStr(String.valueOf(dataMap.get(PARAM_BuyNo))));

			// The amount shown in totalAmtText is FAReceAmt, not TotalAmt.
			String payAmt = String.valueOf(dataMap.get(PARAM_FAReceAmt));

			TextView totalAmtText = holder.totalAmtText;
			totalAmtText.setText(StringUtil.parseMoneySplitView(payAmt,BaseActivity.MoneyDecimalDigits));

			TextView saleProduct = holder.saleProductText;
			saleProduct.setText(String.valueOf(dataMap.get(PARAM_StrProductName)));

			// 单据状态
			ImageView listIcon = holder.listIcon;
			String billState =String.valueOf(dataMap.get(PARAM_BillState));
			String writeBack =String.valueOf(dataMap.get(PARAM_WriteBack));

			// The attachment marker is visible only when BusiUtil.getValueFromMap returns a
			// non-empty BusiFilePath. Both branches are set because the holder is recycled.
			if(StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(dataMap, PARAM_BUSIFILEPATH))){
				holder.insertImage.setVisibility(View.VISIBLE);
			}else{
				holder.insertImage.setVisibility(View.GONE);
			}



			// Written-back rows hide the stock-in text completely. Active rows give each field its
			// own colour: text_color_two for name and number, text_color_six for the amount and
			// text_color_one for the product.
			if(!"0".equals(writeBack))
			{
				listIcon.setImageResource(R.drawable.disable_icon);
				listIcon.setVisibility(View.VISIBLE);
				clientNameText.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				saleNo.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				totalAmtText.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				saleProduct.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				holder.ioStateText.setVisibility(View.GONE);

			}else{
				listIcon.setVisibility(View.GONE);
				clientNameText.setTextColor(activity.getResources().getColor(R.color.text_color_two));
				saleNo.setTextColor(activity.getResources().getColor(R.color.text_color_two));
				totalAmtText.setTextColor(activity.getResources().getColor(R.color.text_color_six));
				saleProduct.setTextColor(activity.getResources().getColor(R.color.text_color_one));
				//显示入库状态
				String ioState = "";
				// IOState is read only when the key exists and the product type is not 2.
				// Otherwise ioState stays "" and falls to the hidden branch. For example, IOState
				// "2" with product type 1 shows 部分入库, while with product type 2 it stays hidden.
				if(dataMap.containsKey(PARAM_IOState)&&BusiUtil.getProductType()!=2){
					ioState = dataMap.get(PARAM_IOState).toString();
				}
				if("1".equals(ioState)&&BusiUtil.getProductType()!=2)//未入库
				{
					holder.ioStateText.setVisibility(View.VISIBLE);
					holder.ioStateText.setText("未入库");
				}else if("2".equals(ioState)&&BusiUtil.getProductType()!=2)//部分入库
				{
					holder.ioStateText.setVisibility(View.VISIBLE);
					holder.ioStateText.setText("部分入库");
				}else{
					holder.ioStateText.setVisibility(View.GONE);
				}
			}

			// 多标签打印时不显示金额
			if(activity instanceof MultiLabelPrintActivity){
				// The activity is fixed for the adapter's life, so this hides the amount alike on
				// every row it produces.
				holder.totalAmtText.setVisibility(View.GONE);
			}

			// This runs after the WriteBack branch, so BillState overrides its icon. With
			// WriteBack "0" and BillState "2" the row keeps its normal colours but shows
			// all_return_icon. Any other BillState leaves the icon as WriteBack set it.
			if("1".equals(billState)){
				listIcon.setImageResource(R.drawable.has_return_icon);
				listIcon.setVisibility(View.VISIBLE);
			}else if("2".equals(billState)){
				listIcon.setImageResource(R.drawable.all_return_icon);
				listIcon.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			// After an exception the row returns partly filled, possibly with values left from an
			// earlier item.
			e.printStackTrace();
		}
		return itemView;
	}

	/**
	 * Caches the child lookups of one purchased_list_item row, created once per inflation and
	 * stored as the view's tag.
	 */
	static class MultiLabelPurchasedItemHolder {
		View itemView;
		TextView clientNameText;
		TextView saleNoText;
		ImageView insertImage;
		ImageView internetShopIcon;
		TextView ioStateText;
		TextView printStateText;
		TextView totalAmtText;
		TextView saleProductText;
		TextView productCountText;
		LinearLayout productCountLayout;
		TextView noReturnCountLabelText;
		TextView noReturnCountText;
		LinearLayout noReturnCountLayout;
		ImageView selectIcon;
		ImageView listIcon;
		RelativeLayout listInfoLayout;


		MultiLabelPurchasedItemHolder(View itemView){
			this.itemView = itemView;
			clientNameText = (TextView)itemView.findViewById(R.id.clientName);
			saleNoText = (TextView)itemView.findViewById(R.id.saleNo);
			insertImage = (ImageView)itemView.findViewById(R.id.insert_img);
			internetShopIcon = (ImageView)itemView.findViewById(R.id.internet_shop);
			ioStateText = (TextView)itemView.findViewById(R.id.io_state);
			printStateText = (TextView)itemView.findViewById(R.id.print_state);
			totalAmtText = (TextView)itemView.findViewById(R.id.total_amt);
			saleProductText = (TextView)itemView.findViewById(R.id.saleProduct);
			productCountText = (TextView)itemView.findViewById(R.id.tv_productCount);
			productCountLayout = (LinearLayout)itemView.findViewById(R.id.ll_productCount);
			noReturnCountLabelText = (TextView)itemView.findViewById(R.id.tv_noReturnCount_tx);
			noReturnCountText = (TextView)itemView.findViewById(R.id.tv_noReturnCount);
			noReturnCountLayout = (LinearLayout)itemView.findViewById(R.id.ll_noReturnCount);
			selectIcon = (ImageView)itemView.findViewById(R.id.select_icon);
			listIcon = (ImageView)itemView.findViewById(R.id.list_icon);
			listInfoLayout = (RelativeLayout)itemView.findViewById(R.id.list_info);

		}

	}
}
